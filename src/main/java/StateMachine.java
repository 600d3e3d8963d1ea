/**
 * A table-driven state machine: table[state][input] is the next state.
 */
public final class StateMachine {
    public int state;
    private final int[][] table;
    private final Tickable listener;

    public StateMachine(int[][] table, Tickable listener) {
        this.table = table;
        this.listener = listener;
    }

    /**
     * Jumps straight to s without consulting the table and without onSuspend, telling the listener
     * only of the state entered.
     */
    public final void enter(int s) {
        state = s;
        if (listener != null) {
            listener.buildMenu(s);
        }
    }

    /**
     * input selects a column of the current state's row; an entry equal to the current state
     * changes nothing and calls no listener.
     */
    public final void setState(int input) {
        int next = table[state][input];
        if (next != state) {
            if (listener != null) {
                listener.onSuspend(state);
            }
            state = next;
            if (listener != null) {
                listener.buildMenu(next);
            }
        }
    }
}
