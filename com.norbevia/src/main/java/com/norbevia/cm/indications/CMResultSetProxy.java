package com.norbevia.cm.indications;

/**
 * CMResultSetProxy - measures performance of the ResultSet
 * returned as a result of a db query.
 */
public class CMResultSetProxy extends CMPerfProxy
{
    public CMResultSetProxy(Object o, String key)
    {
        // Result-set timing is only recorded in detailed benchmarking mode.
        super(o, key, true); // always detailed benchmark metric
    }
}
