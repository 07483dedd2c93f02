package com.norbevia.cm.util;

import java.sql.Timestamp;

/**
 * Provide a way to make sure that a timestamp is
 * passed to a query as a local date and not a UTC
 * date converted back to a local date.
 *
 */

public class CMLocalTimestamp extends Timestamp
{
    /**
     * SUID
     */
    private static final long serialVersionUID = 2656688702327308327L;

    /**
     * Millisecond value since the epoch, passed unchanged to Timestamp.
     */
    public CMLocalTimestamp(long ms)
    {
        super(ms);
    }
}
