/*
 * Exposes expandReferences as a path function by delegating to the static execute of the
 * store-level class with the same simple name; the fully qualified call tells the two apart. Only
 * the path, properties, order, operation, permissions and extra permissions are passed on. Cache
 * exceptions are mapped to store exceptions so that callers see store-level errors.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreSecurityUtil;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class ExpandReferences extends NodeSetFunctionBaseImpl
{
    public ExpandReferences(CMStoreMetadata metadata)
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
        
        try {
            return com.norbevia.cm.dbstore.ExpandReferences.execute(
                dbStore,
                path,
                properties, 
                orderBy,
                operation,
                permissions,
                extraPermission);
        } catch (CMCacheException e) {
            // Wraps the cache error under the cmStoreUnexpected message key.
            throw new CMStoreUnexpected(e, "cmStoreUnexpected");
        } catch (CMCacheAccessDenied e) {
            // Hands the access denial and the store's cache to the security utility for
            // conversion; if that call returns, the method ends with null.
            CMDbStoreSecurityUtil.convertAccessDeniedException(
                dbStore.getCache(), e);
        }
        return null;
    }

    public int[] getArgTypes()
    {
        return new int [] { 1, 8 };
    }

    public int getId()
    {
        return 30;
    }

    public String getName()
    {
        return "expandReferences";
    }
}
