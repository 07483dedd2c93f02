/*
 * Implements the tenantRoots path function for callers with admin-query permission. It reads an
 * object id and a list of tenant ids from the function's two arguments. It then asks the cache for
 * the tenant roots under that object and wraps the returned ids as cache query results.
 * createResults is the one place where the ids become results, and it can be overridden.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheQueryResults;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateInteger;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class TenantRoots extends NodeSetFunctionBaseImpl {
    public TenantRoots(CMStoreMetadata metadata) {
        super(metadata);
    }

    @Override
    public int getId() {
        return 35;
    }

    @Override
    public int[] getArgTypes() {
        return new int[] {5, 5};
    }

    @Override
    public CMStoreQueryResults execute(CMStore store, CMStorePathStep firstStep, ICMStorePath path, CMProperty[] properties,
            OrderByField[] orderBy, int operation, int permissions, List<String> extraPermission, int skipObjects,
            int maxObjects) throws CMException {
        // Only callers holding the PERM_ADMINQUERY permission bit may use this function; others get an
        // invalid-search-path error.
        if ((permissions & CMStore.PERM_ADMINQUERY) == 0) {
            throw new CMException("cmInvalidSearchPath", new CMException.Parm("Path", path.toString()));
        }
        // Expects the first predicate to be this function call, with an integer literal as its
        // first argument; other shapes raise ClassCastException.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
        int objectId = ((CMStorePredicateInteger)arg.PredicateExpressions.get(0)).digit;
        // The second argument is taken in its string form and parsed into integers below.
        String tenantIdsArray = parsedFunc.args.get(1).toString();

        Set<Integer> tenantIds = parseInts(tenantIdsArray);

        CMDbStore dbStore = (CMDbStore)store;
        int[] ids = store.getCache().getTenantRootsUnder(objectId, tenantIds);
        return createResults(path, properties, orderBy, operation, permissions, extraPermission, dbStore, ids);
    }

    protected CMDbStoreCacheQueryResults createResults(ICMStorePath path, CMProperty[] properties, OrderByField[] orderBy,
            int operation, int permissions, List<String> extraPermission, CMDbStore dbStore, int[] ids)
            throws CMCacheException, CMException {
        // The passport id comes from the current execution context, so the results are checked
        // against the calling user.
        return new CMDbStoreCacheQueryResults(dbStore, ids, path, properties, orderBy, operation, permissions,
                CMExecutionContext.get().getAccManPassportID(), extraPermission);
    }

    private Set<Integer> parseInts(String tenantIdsArray) {
        // Quotes, spaces and commas are all delimiters and are dropped. Example: "'1, 2,2'" yields
        // {1, 2}, since duplicates collapse. A token that is not an integer throws
        // NumberFormatException.
        StringTokenizer tokenizer = new StringTokenizer(tenantIdsArray, "' ,", false);
        Set<Integer> result = new HashSet<Integer>(tokenizer.countTokens());
        while (tokenizer.hasMoreTokens()) {
            result.add(Integer.parseInt(tokenizer.nextToken()));
        }
        return result;
    }

    @Override
    public String getName() {
        return "tenantRoots";
    }
}
