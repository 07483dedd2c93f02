/*
 * Reads a policies property as raw bytes, checking the shared policy cache in CMDbStoreFactory,
 * keyed by object ID, before reading the column from the result set.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CMPoliciesHandler extends CMPropertyHandler
{
    public CMPoliciesHandler(
        int objectID,
        CMDbStore store,
        CMDbStoreAcquiredPropertiesHandler acquiredPropHandler,
        CMProperty prop)
    {
        super(objectID, store, acquiredPropHandler, prop);
    }

    @Override
    public Object getValue(int propPosition, ResultSet rs)
        throws CMException, SQLException
    {
        byte[] policies = CMDbStoreFactory.policyCache_.get(objectID_);
        if (policies == null) {
            policies =
                (byte[]) CMDbStorePropertySerialization.getColumnByProperty(rs, propPosition, prop_);
            // Null results are not cached, so an object with no policies reads the column again on
            // every call.
            if (policies != null) {
                CMDbStoreFactory.policyCache_.add(objectID_, policies);
            }
        }
        return policies;
    }
}
