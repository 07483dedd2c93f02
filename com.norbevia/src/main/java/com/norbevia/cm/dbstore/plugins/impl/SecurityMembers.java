/*
 * Configures the same filter base class as its distribution counterpart, but passes the
 * security-members property ahead of the general members property.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMStoreMetadata;

public class SecurityMembers extends FilterBCArrayBaseImpl
{
    public SecurityMembers(CMStoreMetadata metadata)
    {
        super(metadata,
            metadata.getPropertyMap().securityMembers(),
            metadata.getPropertyMap().members());
    }
}
