package com.norbevia.perfMonitor.jmx;

import java.util.Date;

/**
 * Management interface for session metrics; watermark values cover the period since the last
 * reset.
 */
public interface SessionMetricsMBean
{
    /**
     * Starts a new period: clears watermarks and sets the last reset time to now.
     */
    void reset();

    /**
     * @return the lastSessionResetTime
     */
    Date getLastSessionResetTime();

    /**
     * Total session count; reset does not change it.
     */
    long getNumberOfSessions();

    /**
     * @return the numberOfSessionsLastUpdateTime
     */
    Date getNumberOfSessionsLastUpdateTime();

    /**
     * @return the highWaterMark
     */
    long getNumberOfSessionsHighWaterMark();

    /**
     * @return the highWaterMarkLastUpdateTime
     */
    Date getNumberOfSessionsHighWaterMarkLastUpdateTime();

    /**
     * @return the lowWaterMark
     */
    long getNumberOfSessionsLowWaterMark();

    /**
     * @return the lowWaterMarkLastUpdateTime
     */
    Date getNumberOfSessionsLowWaterMarkLastUpdateTime();
}
