/**
 * Listener of a StateMachine: told of the state it leaves and the state it enters.
 */
public interface Tickable {
    void buildMenu(int state);

    void onSuspend(int state);
}
