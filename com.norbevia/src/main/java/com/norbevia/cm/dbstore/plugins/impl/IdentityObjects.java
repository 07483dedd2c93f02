/*
 * Implements the identityObjects path function by returning security query results for the given
 * path. The results are built with the caller's properties, order, permissions and extra
 * permissions, plus the current request's passport.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreSecurityQueryResults;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class IdentityObjects extends NodeSetFunctionBaseImpl
{
    public IdentityObjects(CMStoreMetadata metadata)
    {
        super(metadata);
    }

    public CMStoreQueryResults execute(
                              CMStore store,
                              CMStorePathStep firstStep,
                              ICMStorePath path,
                              CMProperty [] properties,
                              OrderByField [] orderBy,
                              int operation,
                              int permissions,
                              List<String> extraPermission,
                              int skipObjects,
                              int maxObjects)
                        throws CMException
    {
        CMDbStore dbStore = (CMDbStore)store;

        // The result object is built straight from the arguments; nothing is caught here, so any
        // CMException it raises reaches the caller unchanged.
        return new CMDbStoreSecurityQueryResults(
                dbStore,
                path,
                properties,
                orderBy,
                permissions,
                CMExecutionContext.get().getAccManPassportID(),
                extraPermission);
    }

    public int[] getArgTypes()
    {
        return new int [] { 1 };
    }

    public int getId()
    {
        return 29;
    }

    public String getName()
    {
        return "identityObjects";
    }
}
