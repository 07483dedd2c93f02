/*
 * Reads one property's value from the current row of a result set. When the column is null and the
 * property is inheritable but not cached, it asks the shared acquired-properties handler for an
 * inherited value, yet still returns null.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Handles fetching a regular property.
 */
public class CMPropertyHandler
{
    public CMPropertyHandler(int objectID, CMDbStore store, CMDbStoreAcquiredPropertiesHandler acquiredPropHandler, CMProperty prop)
    {
        objectID_ = new Integer(objectID);
        store_    = store;
        acquiredPropHandler_ = acquiredPropHandler;
        prop_     = prop;
        isAcquired_ = false;
    }

    public Object getValue(int propPos, ResultSet rs) throws CMException, SQLException
    {
        Object value = CMDbStorePropertySerialization.getColumnByProperty(rs, propPos, prop_);;

        if (value == null)
        {
            // check for inheritable properties only when the cache is not enabled because otherwise we should already have it.
            //
            if (prop_.isInheritable() && !prop_.isCached())
            {
                // This only registers that an inherited value is needed; the caller still gets
                // null from this call.
                acquiredPropHandler_.requiresAcquiredValue(prop_);
            }
        }

        return value;
    }

    /**
     * The constructor sets this flag to false and nothing in this class sets it to true.
     */
    public boolean isValueAcquired() { return isAcquired_; }

    protected Integer objectID_;
    protected CMDbStore store_;
    protected CMDbStoreAcquiredPropertiesHandler acquiredPropHandler_;
    protected CMProperty prop_;
    protected boolean isAcquired_;
}
