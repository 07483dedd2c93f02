/*
 * Implements the ID path function, which selects one object by its numeric ID. execute takes the
 * integer literal from the first argument of the call and wraps it in a one-element array. It then
 * builds cache-backed results for that single object with the caller's path, properties, order,
 * operation and permissions and the current passport. Cache failures are turned into store
 * exceptions.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreSecurityUtil;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateInteger;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class ID extends NodeSetFunctionBaseImpl {

    public ID(CMStoreMetadata metadata)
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

        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction) firstStep.Predicates.get(0);
        CMStorePathFunctionArgument idArg = (CMStorePathFunctionArgument) parsedFunc.args.get(0);

        // Only the first predicate expression of the argument is used, and the cast requires it to
        // be an integer literal. Example: ID(42) gives objectID {42}.
        CMStorePredicateInteger idExpr = (CMStorePredicateInteger) idArg.PredicateExpressions.get(0);
        int[] objectID= { idExpr.digit };

        try  
        {
            return new CMDbStoreCacheQueryResults(
                    dbStore,
                    objectID,
                    path,
                    properties,
                    orderBy,
                    operation,
                    permissions,
                    CMExecutionContext.get().getAccManPassportID(),
                    extraPermission);
        } 
        catch (CMCacheAccessDenied ex) 
        {
            // Converts the denial through the security utility using the store's cache; if that
            // call returns, no results are produced.
            CMDbStoreSecurityUtil.convertAccessDeniedException(dbStore.getCache(), ex);
            return null;
        } 
        catch (CMCacheException ex) 
        {
            // Any other cache failure is wrapped under the cmStoreUnexpected message key.
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    public int[] getArgTypes()
    {
        return new int[] { 4 };
    }

    public int getId()
    {
        return 25;
    }

    public String getName()
    {
        return "ID";
    }
}
