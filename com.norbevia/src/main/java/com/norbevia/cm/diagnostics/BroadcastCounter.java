package com.norbevia.cm.diagnostics;

/**
 * Broadcast counter
 */
public class BroadcastCounter implements Counter {
    /**
     * Create broadcast counter
     *
     * @param targets counters to broadcast to
     */
    public BroadcastCounter(Counter... targets) {
        // The targets array is copied, so later changes to the caller's array do not affect which
        // counters receive updates.
        this.targets = new Counter[targets.length];
        System.arraycopy(targets, 0, this.targets, 0, targets.length);
    }

    /**
     * Not implemented.
     *
     * @return never returns
     */
    public Counter getState() {
        throw new UnsupportedOperationException();
    }

    /**
     * Increment this counter by given amount
     *
     * @param delta amount to increment
     * @param data  corresponding data
     */
    public void increment(long delta, Object data) {
        // Fans out to each target in order; if one throws, the later targets are skipped.
        for (int i = 0; i < targets.length; i++)
            targets[i].increment(delta, data);
    }

    /**
     * Increment this counter by given amount
     *
     * @param delta amount to increment
     */
    public void increment(long delta) {
        for (int i = 0; i < targets.length; i++)
            targets[i].increment(delta);
    }

    /**
     * Not implemented.
     *
     * @return never returns
     */
    public Counter newInstance() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reset this counter
     */
    public void reset() {
        for (int i = 0; i < targets.length; i++)
            targets[i].reset();
    }

    /**
     * Not implemented.
     */
    public void update(Counter state) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     *
     * @return never returns
     */
    public Class<? extends Counter> getType() {
        throw new UnsupportedOperationException();
    }

    Counter[] targets;
}
