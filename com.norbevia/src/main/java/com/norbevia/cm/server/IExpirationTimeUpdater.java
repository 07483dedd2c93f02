package com.norbevia.cm.server;

import com.norbevia.cm.properties.CMRetentionRule;

public interface IExpirationTimeUpdater
{
    /**
     * The updateAll flag tells whether an existing expiration time is recomputed.
     */
    void updateExpirationTime( 
        CMRetentionRule rule, 
        String path,
        boolean updateAll
    ) throws CMException;
}
