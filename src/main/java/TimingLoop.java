/**
 * Steps through a repeating list of frame durations. start sets the base position and times,
 * advance adds elapsed time and moves index to the frame that time falls in, and currentPosition
 * returns base plus index. A limit of -1 runs forever; otherwise advance stops once cycles reaches
 * limit, as hasRemaining reports. start sets limit to -1, so any other limit must be set after it.
 */
public final class TimingLoop {
    private int base;
    private int index;
    private long[] times;
    private long remaining;
    private int cycles;
    public int limit;

    public final boolean hasRemaining() {
        return limit == -1 || cycles < limit;
    }

    public final int currentPosition() {
        return base + index;
    }

    public final void reset() {
        cycles = index = 0;
        remaining = 0L;
    }

    public final void start(int base, long[] times) {
        this.times = times;
        this.base = base;
        this.index = this.cycles = 0;
        this.remaining = 0L;
        this.limit = -1;
    }

    /**
     * With times {100, 200} and 350 accumulated, the walk passes both frames, wraps with 50 left,
     * counts one cycle and ends at index 0.
     */
    public final void advance(long deltaTime) {
        if (limit == -1 || cycles < limit) {
            remaining += deltaTime;
            int i = 0;
            long total = 0L;

            // Walk past every frame that the elapsed time fully covers, wrapping and counting full cycles.
            while (total + times[i] <= remaining) {
                total += times[i++];
                if (i >= times.length) {
                    i = 0;
                    remaining -= total;
                    total = 0L;
                    cycles++;
                }
            }

            index = i;
        }
    }
}
