package com.norbevia.cm.diagnostics;

import java.util.HashMap;
import java.util.Map;

/**
 * Counter that can track everything
 */
public class AllInOneCounter extends AbstractCounter {

    /**
     * Create All In One Counter
     */
    public AllInOneCounter() {
        map = new HashMap<String, Data>();
    }

    /**
     * Create copy of given counter
     *
     * @param src counter to copy
     */
    protected AllInOneCounter(AllInOneCounter src) {
        map = new HashMap<String, Data>(src.map.size());

        for (Map.Entry<String, Data> entry : src.map.entrySet())
            map.put(entry.getKey(), new Data(entry.getValue()));
    }

    /**
     * Returns copy of this counter
     *
     * @return new instance of AllInOneCounter containing copy of values of this counter
     */
    public Counter getState() {
        return new AllInOneCounter(this);
    }

    /**
     * Increment this counter by given amount and metadata
     *
     * @param delta amount to increment
     * @param value metadata, its string form is used as entry key
     */
    public void increment(long delta, Object value) {
        // Entries are keyed by data.toString(), so a null data throws NullPointerException and
        // equal strings share one entry.
        String key = value.toString();
        Data data = map.get(key);
        if (data == null) {
            data = new Data();
            map.put(key, data);
        }
        data.increment(delta);
    }

    /**
     * Increment this counter by given amount
     *
     * @param delta amount to increment
     */
    public void increment(long delta) {
        // A call without data is counted under the empty-string key.
        String key = new String("");
        Data data = map.get(key);
        if (data == null) {
            data = new Data();
            map.put(key, data);
        }
        data.increment(delta);
    }

    /**
     * Returns new instance of AllInOneCounter
     *
     * @return new instance of AllInOneCounter
     */
    public Counter newInstance() {
        return new AllInOneCounter();
    }

    /**
     * Reset this counter
     */
    public void reset() {
        map.clear();
    }

    /**
     * Update this counter
     *
     * @param state object containing updates for this counter
     */
    public void update(Counter state) {
        if (!(state instanceof AllInOneCounter))
            throw new IllegalArgumentException("state is not instance of AllInOneCounter");

        for (Map.Entry<String, Data> entry : ((AllInOneCounter) state).map.entrySet()) {
            String key = entry.getKey();
            Data source = entry.getValue();
            Data target = map.get(key);

            if (target == null) {
                target = new Data();
                map.put(key, target);
            }

            target.update(source);
        }
    }

    private static class Data {
        long count;
        long value;
        long minValue;
        long maxValue;
        long valueSquared;

        public Data() {
            // The start values make the first increment set both min and max; an entry that is
            // never incremented keeps these extremes.
            minValue = Long.MAX_VALUE;
            maxValue = Long.MIN_VALUE;
        }

        public Data(Data src) {
            count = src.count;
            value = src.value;
            minValue = src.minValue;
            maxValue = src.maxValue;
            valueSquared = src.valueSquared;
        }

        public void increment(long delta) {
            this.count++;
            this.value += delta;
            // The squares are summed so the standard deviation can be derived later; a large delta
            // can overflow the long silently.
            this.valueSquared += delta * delta;
            if (minValue > delta)
                minValue = delta;
            if (maxValue < delta)
                maxValue = delta;
        }

        public void update(Data src) {
            count += src.count;
            value += src.value;
            valueSquared += src.valueSquared;

            // Merging takes the wider range and adds the sums, so the mean and deviation over the
            // combined samples stay derivable.
            if (maxValue < src.maxValue)
                maxValue = src.maxValue;

            if (minValue > src.minValue)
                minValue = src.minValue;
        }
    }

    /**
     * Returns number of unique entries
     *
     * @return number of unique entries
     */
    public int size() {
        return map.size();
    }

    /**
     * Iterator
     */
    public static class Iterator {
        private Iterator(java.util.Iterator<Map.Entry<String, Data>> i) {
            it = i;
            entry = null;
        }

        /**
         * Iterate to the next position
         *
         * @return true if there is a next entry
         */
        public boolean next() {
            // next must be called and return true before any getter; otherwise checkState throws.
            if (it.hasNext()) {
                entry = it.next();
                return true;
            }
            return false;
        }

        /**
         * Returns counter value
         *
         * @return counter value
         */
        public long getValue() {
            checkState();
            return entry.getValue().value;
        }

        /**
         * Returns data
         *
         * @return data
         */
        public String getData() {
            checkState();
            return entry.getKey();
        }

        /**
         * Returns call count
         *
         * @return call count
         */
        public long getCallCount() {
            checkState();
            return entry.getValue().count;
        }

        /**
         * Returns min value
         *
         * @return min value
         */
        public long getMinValue() {
            checkState();
            return entry.getValue().minValue;
        }

        /**
         * Returns max value
         *
         * @return max value
         */
        public long getMaxValue() {
            checkState();
            return entry.getValue().maxValue;
        }

        /**
         * Returns standard deviation
         *
         * @return standard deviation
         */
        public long getStdDev() {
            checkState();
            Data data = entry.getValue();

            double count = data.count;
            // Population deviation: sqrt(E[x²] − mean²). For the samples 2 and 4, that is sqrt(10
            // − 9) = 1.
            double avg = data.value / count;
            double stddev = Math.sqrt(data.valueSquared / count - avg * avg);
            return (long) stddev;
        }

        private void checkState() {
            if (entry == null)
                throw new IllegalStateException();
        }

        private java.util.Iterator<Map.Entry<String, Data>> it;
        private Map.Entry<String, Data> entry;
    }

    /**
     * Returns iterator
     *
     * @return iterator
     */
    public Iterator entries() {
        return new Iterator(map.entrySet().iterator());
    }

    private HashMap<String, Data> map;
}
