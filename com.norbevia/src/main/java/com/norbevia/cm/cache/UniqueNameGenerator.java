package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.util.CMDateUtils;

/**
 * Generates ascending timestamps used to name new cache entries.
 */
public class UniqueNameGenerator
{
    public static final int UNKNOWN_EPOCH_TIME = -1;

    private final CMDateUtils.Clock clock;
    private long lastTimestamp;

    /**
     * @see #UniqueNameGenerator(long lastEpochTime)
     */
    public UniqueNameGenerator() {
    	this(CMDateUtils.getClock(), UNKNOWN_EPOCH_TIME);
    }

    /**
     * @param lastEpochTime -1 for unknown (unspecified) last epoch time.
     */
    public UniqueNameGenerator(long lastEpochTime) {
        this(CMDateUtils.getClock(), lastEpochTime);
    }

    protected UniqueNameGenerator(CMDateUtils.Clock clock, long lastEpochTime) {
        this.clock = clock;
        lastTimestamp = lastEpochTime;
    }

    public long nextTimestamp()
    {
        long currentTime = clock.getTimeMillis();
        return advanceTimestamp(currentTime);
    }

    /**
     * Gives each child a timestamp greater than the parent's latest child, even when the clock
     * runs behind.
     */
    public MLEntryTimestampValue getTimestampValue(CacheEntry parentEntry) {

        // We have to produce timestamp
        // that would keep ascending ordering
        //

        // What was the last that parent child was given?

        MLEntryTimestampValue lastChildName = parentEntry.getLatestChildTimestamp();
        long lastChildTimestamp = getLastChildTimestamp(lastChildName);

        long timestamp = nextTimestamp(); 
        // On a tie, draw again; advanceTimestamp makes the second value larger than the first.
        if ( timestamp == lastChildTimestamp ) {

            // Collided with the last child; try once more.

            timestamp = nextTimestamp();
        }

        // Example: last child 1000 and timestamp 990 give a skew of 10, so the result is 1011,
        // which is later than the sibling by more than the skew.
        long clockSkew = lastChildTimestamp - timestamp;
        if ( clockSkew > 0L ) {

            // A child (sibling) was given a later timestamp.
            // Make sure this new entry would be given timestamp after that
            // last sibling. Add 1 and the clock skew again.

            timestamp = lastChildTimestamp + 1L +  clockSkew; 
        }

        return new MLEntryTimestampValue(timestamp);
    }

    private long getLastChildTimestamp(MLEntryTimestampValue lastChildName) {
        return lastChildName != null ? lastChildName.getTimestampValue() : UNKNOWN_EPOCH_TIME;
    }
    
    /**
     * Synchronized so concurrent callers never get the same value. When the clock stalls or goes
     * back, the last value is increased by one, so results strictly increase within one instance.
     */
    private synchronized long advanceTimestamp(long currentTime) {
        // -1 means no earlier value is known; the first call then takes the clock time as it is.
        if (lastTimestamp != UNKNOWN_EPOCH_TIME && currentTime <= lastTimestamp) {
            lastTimestamp++;
        } else {
            lastTimestamp = currentTime;
        }
        return lastTimestamp;
    }
    
}
