package com.norbevia.cm.diagnostics;

/**
 * Accumulating counter
 */
public class AccumulatingCounter extends AbstractCounter {

    /**
     * Returns copy of this counter
     *
     * @return new accumulating counter containing copy of values of this counter
     */
    public Counter getState() {
        AccumulatingCounter result = new AccumulatingCounter();
        result.value = value;
        result.callCount = callCount;
        return result;
    }

    /**
     * Increment this counter by given amount
     *
     * @param delta amount to increment
     * @param data ignored
     */
    public void increment(long delta, Object data) {
        // The data is ignored; each call adds delta and counts one call.
        value += delta;
        callCount++;
    }

    /**
     * Increment this counter by given amount
     *
     * @param delta amount to increment
     */
    public void increment(long delta) {
        value += delta;
        callCount++;
    }

    /**
     * Returns new instance of AccumulatingCounter
     *
     * @return new instance of AccumulatingCounter
     */
    public Counter newInstance() {
        return new AccumulatingCounter();
    }

    /**
     * Reset this counter
     */
    public void reset() {
        value = 0;
        callCount = 0;
    }

    /**
     * Update this counter
     *
     * @param state object containing updates for this counter
     */
    public void update(Counter state) {
        // Merging works only with another AccumulatingCounter, so both the value and the call
        // count add up.
        if (!(state instanceof AccumulatingCounter))
            throw new IllegalArgumentException();

        value += ((AccumulatingCounter) state).value;
        callCount += ((AccumulatingCounter) state).callCount;
    }

    /**
     * Returns accumulated counter value
     *
     * @return accumulated counter value
     */
    public long getValue() {
        return value;
    }

    /**
     * Returns call count
     *
     * @return call count
     */
    public int getCallCount() {
        return callCount;
    }

    protected long value;
    /**
     * The call count is an int and can overflow after about 2.1 billion calls, while the value is
     * a long.
     */
    protected int callCount;
}
