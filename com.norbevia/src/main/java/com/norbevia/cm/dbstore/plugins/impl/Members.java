/*
 * Property plugin that reads an object's members array straight from the database. getArrayValue
 * maps the metadata's members property to its database property, takes a connection from the store
 * and loads the array for the given object ID. The store passed in must be a CMDbStore, or the
 * cast fails.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.PropertyPlugin;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

// Returns the unfiltered members property of an object.
public class Members implements PropertyPlugin
{
    /**
     * Resolved once in the constructor from the metadata's property map.
     */
    protected CMProperty prop;

    public Members(CMStoreMetadata metadata)
    {
        prop = metadata.getPropertyMap().members();
    }

    public Object getArrayValue(CMStore store, int objectID)
                                                    throws CMException
    {
        CMDbStore dbStore = (CMDbStore)store;
        CMDbProperty dbProp = dbStore.getDbProperty(prop);

        CMDbConnection dbConn = dbStore.getConnection();
        CMDbStoreBaseClassArray bcaValue = 
                        (CMDbStoreBaseClassArray)CMDbStoreUtil.getArray(
                                                    dbConn, dbProp, objectID);
        return bcaValue;
    }

    public String getName()
    {
        return "members";
    }
}
