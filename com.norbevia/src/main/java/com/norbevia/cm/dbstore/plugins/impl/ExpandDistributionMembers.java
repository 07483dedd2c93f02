package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMStoreMetadata;

// Implementation of the Expand() search path function that
// is used on 'distributionLists'
public class ExpandDistributionMembers extends ExpandMembers
{
    public ExpandDistributionMembers(CMStoreMetadata metadata)
    {
        super(metadata);
    }

    @Override
    public String getName()
    {
        return "expandDistributionMembers";
    }
}
