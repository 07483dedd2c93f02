/*
 * Configures the shared filter base class with the distribution-members property followed by the
 * general members property, both read from the metadata's property map.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMStoreMetadata;

public class DistributionMembers extends FilterBCArrayBaseImpl
{
    public DistributionMembers(CMStoreMetadata metadata)
    {
        super(metadata,
            metadata.getPropertyMap().distributionMembers(),
            metadata.getPropertyMap().members());
    }
}
