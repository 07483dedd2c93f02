/*
 * Runs cache queries and related lookups for a store, with all low-level work delegated to CMCache
 * calls and to a CMStore. Each executeQuery overload reads the passport and permissions from an
 * access manager, traces the request when tracing is on, and refuses exclusive lock types unless
 * locks were already taken. It then calls CMCacheQuery in a loop that retries after the lock
 * manager handles each denial, and hands the resulting handle to the subclass's
 * getCacheQueryInstance. The admin variants substitute newAdminAccessMan. Helper methods resolve
 * their store through getDatastore, which prefers the current execution context's store over the
 * one given to the constructor.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.dbstore.CMDbStoreLockUtil;
import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.CMLockHandlerDenied;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIPFData;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
    The abstract base implementation for the object cache.
*/
public abstract class AbstractCache implements CMCache
{
    /**
     * Fallback store, used by getDatastore when no execution context is available or reading it
     * fails.
     */
    private final CMStore store_;

    public AbstractCache(CMStore store)
    {
        store_ = store;
    }

    /**
     * Subclasses turn the integer handle returned by CMCacheQuery into a query instance; every
     * executeQuery overload ends here.
     */
    protected abstract CMCacheQueryInstance getCacheQueryInstance(int queryHandle);

    /**
     * A cache failure is logged and reported as "no children" rather than propagated, so callers
     * cannot tell an error from a leaf object.
     */
    public boolean ObjectHasChildren(int obj_id)
    {
        try
        {
            return CMCacheGetHasChildren(obj_id);
        }
        catch (CMCacheException e)
        {
            CMIndications.logException(e);
            return false;
        }
    }

    public CMCacheQueryInstance executeAdminQuery(ICMStorePath qPath, int for_action)
        throws CMCacheException, CMCacheAccessDenied, CMException
    {
        return executeQuery(qPath, for_action, newAdminAccessMan());
    }

    public CMCacheQueryInstance
        executeAdminQuery(int[] start_objects, int numStartObjects, ICMStorePath queryPath, int for_action)
            throws CMCacheException, CMCacheAccessDenied, CMException
    {
        return executeQuery(start_objects, numStartObjects, queryPath, for_action, newAdminAccessMan());
    }

    public CMCacheQueryInstance executeAdminQuery(int[] start_objects, int numStartObjects, String queryPath,
        int for_action, int usage, boolean locksHaveBeenAcquired) throws CMCacheException, CMCacheAccessDenied,
        CMException
    {
        return executeQuery(start_objects, numStartObjects, queryPath, for_action, usage, locksHaveBeenAcquired,
            newAdminAccessMan());
    }

    public CMCacheQueryInstance executeQuery(ICMStorePath qPath, int for_action)
        throws CMCacheException, CMCacheAccessDenied, CMException
    {
        // The passport comes from the current execution context, so this overload checks access as
        // the calling user, unlike executeAdminQuery.
        String passportId = CMExecutionContext.get().getAccManPassportID();
        ICacheAccessMan accMan = newAccessMan(passportId);
        return executeQuery(qPath, for_action, accMan);
    }

    public CMCacheQueryInstance executeQuery(ICMStorePath queryPath, int for_action, ICacheAccessMan accMan)
        throws CMCacheException, CMCacheAccessDenied, CMException
    {
        int queryHandle;
        String accmanPassportID = accMan.getPassportId();
        // Arrays.asList gives a fixed-size list view over the permission array, used both for the
        // trace text and for CMCacheQuery.
        List<String> appActions = Arrays.asList(accMan.getPermissions());
        if (CMIndicationGlobals.bTCH_Error_isEnabled)
        {
            CMIndications.CMTrace("cmExecuteQuery", new CMException.Parm("SearchPath", queryPath.getOriginalPath()),
                new CMException.Parm("Options", new CMCacheOptionString(for_action, accmanPassportID, appActions)));
        }
        queryHandle = -1;
        boolean locksDenied = true;
        // The lock type is derived from the search path itself; an exclusive type is accepted only
        // when the path is already marked as having its locks, otherwise the IllegalStateException
        // below is thrown before any query runs.
        int lockType = CMLockManager.LockHandlerTypeFromSearchPath(queryPath);
        if (!queryPath.getLocksHaveBeenObtained() && CMLockManager.lockTypeIsExclusive(lockType))
        {
            throw new IllegalStateException("Cannot acquire exclusive locks in a query. They must be acquired using CMLockManager.acquireLocks");
        }
        // The loop repeats only when CMCacheQuery throws CMLockHandlerDenied; after the lock
        // manager handles the denial the query is tried again, and any other exception leaves the
        // method.
        while (locksDenied)
        {
            try
            {
                // Checked on every attempt so that a cancelled or timed-out request stops retrying
                // instead of waiting on locks indefinitely.
                CMExecutionContext.checkCancelOrTimeOut();

                // A null start array with a count of 0 makes the query run from the path alone.
                queryHandle = CMCacheQuery(null,
                                            0,
                                            queryPath.getCacheQueryPath(),
                                            for_action,
                                            accmanPassportID,
                                            CMExecutionContext.get().getCAMAdditionalInfo(),
                                            appActions,
                                            CMExecutionContext.get().getTrustedService(),
                                            lockType);
                // Marks the path as locked only after a successful query, so a later query with
                // the same path passes the exclusive-lock check above.
                queryPath.setLocksHaveBeenObtained();
                locksDenied = false;
            }
            catch (CMLockHandlerDenied e)
            {
                getLockManager().handleLocksDenied(e);
            }
        }
        return getCacheQueryInstance(queryHandle);
    }

    public CMCacheQueryInstance executeQuery(int[] start_objects,
                                              int numStartObjects,
                                              ICMStorePath queryPath,
                                              int for_action,
                                              ICacheAccessMan accMan)
        throws CMCacheException, CMCacheAccessDenied, CMException
    {
        // Converts the path to its cache query string and derives the lock usage from the action,
        // then passes the path's current locked flag through.
        return executeQuery(start_objects,
                            numStartObjects,
                            queryPath.getCacheQueryPath(),
                            for_action,
                            CMDbStoreLockUtil.getLockUsageFromAction(for_action),
                            queryPath.getLocksHaveBeenObtained(),
                            accMan);
    }

    public CMCacheQueryInstance executeQuery(int[] start_objects,
                                              int numStartObjects,
                                              String queryPath,
                                              int for_action,
                                              int usage,
                                              boolean locksHaveBeenAcquired,
                                              ICacheAccessMan accMan)
        throws CMCacheException, CMCacheAccessDenied, CMException
    {
        int queryHandle;
        String accmanPassportID = accMan.getPassportId();
        List<String> appActions = Arrays.asList(accMan.getPermissions());
        if (CMIndicationGlobals.bTCH_Error_isEnabled)
        {
            // The initial capacity is only a size estimate; the buffer grows as needed.
            StringBuffer starts = new StringBuffer(numStartObjects * 3);

            for (int i = 0; i < numStartObjects; i++)
            {
                starts.append(Integer.toString(start_objects[i]));
                starts.append(" ");
            }

            // When the array holds more entries than are used, the full length is added in
            // parentheses; for example an array {10, 20, 30, 40, 50} with count 2 traces as "10 20
            // (5)".
            if (null != start_objects && start_objects.length > numStartObjects)
            {
                starts.append("(" + Integer.toString(start_objects.length) + ")");
            }

            // Paths that begin with "/8" get an extra marker in the trace text so they stand out
            // in logs.
            if (queryPath.startsWith("/8"))
            {
                starts.append("!!descendant from root!!");
            }

            CMIndications.CMTrace("cmExecuteQueryWithStartObjects",
                                  new CMException.Parm[]
                {
                    new CMException.Parm("SearchPath", queryPath),
                    new CMException.Parm("StartObjects", starts.toString()),
                    new CMException.Parm("Options", new CMCacheOptionString(for_action, accmanPassportID, appActions))
                });
        }
        queryHandle = -1;
        boolean locksDenied = true;
        // Unlike the path-based overload, the lock type here comes from the usage value, and the
        // locked flag is supplied by the caller and not updated afterwards.
        int lockType = CMLockManager.LockHandlerTypeFromPathUsage(usage);
        if (!locksHaveBeenAcquired && CMLockManager.lockTypeIsExclusive(lockType))
        {
            throw new IllegalStateException("Cannot acquire exclusive locks in a query. They must be acquired using CMLockManager.acquireLocks");
        }
        while (locksDenied)
        {
            try
            {
                CMExecutionContext.checkCancelOrTimeOut();
                queryHandle = CMCacheQuery(start_objects,
                                            numStartObjects,
                                            queryPath,
                                            for_action,
                                            accmanPassportID,
                                            CMExecutionContext.get().getCAMAdditionalInfo(),
                                            appActions,
                                            CMExecutionContext.get().getTrustedService(),
                                            lockType);
                locksDenied = false;
            }
            catch (CMLockHandlerDenied e)
            {
                getLockManager().handleLocksDenied(e);
            }
        }
        return getCacheQueryInstance(queryHandle);
    }

    public CMAncestors getAncestors(int obj_id) throws CMException
    {
        // Uses the cache's configured search locales as the preferred locales.
        return getAncestors(obj_id, CMDbStoreCacheUtil.getCacheSearchLocales());
    }

    /*
     * Takes an object id, and gets all the parents for that id.
     * Their titles, search paths, classes and store ids are
     * collected into the returned ancestors object; store ids
     * are normalized.
     */
    public CMAncestors getAncestors(int obj_id, int[] prefered_locales) throws CMException
    {
        CMDbStoreAncestors ancestors = new CMDbStoreAncestors();

        // The cache call fills the four parallel lists of the ancestors object, so entries at the
        // same index describe the same ancestor.
        CMCacheGetAncestors(obj_id,
                             prefered_locales,
                             ancestors.titles_,
                             ancestors.searchPaths_,
                             ancestors.classes_,
                             ancestors.storeIDs_);

        // Rewrites each store id in place through ListIterator.set; null entries are left
        // untouched so the lists keep their lengths and index alignment.
        ListIterator<String> it = ancestors.storeIDs_.listIterator();
        while (it.hasNext())
        {
            String storeID = it.next();
            if (null != storeID)
            {
                it.set(CMCAMIDHelper.normalizeStoreID(storeID));
            }
        }

        return ancestors;
    }

    /**
     * Returns null instead of throwing when no store can be resolved.
     */
    public ResultSet getChildObjects(int obj_idParent) throws CMStoreNotAvailable, CMException, CMConfigurationException
    {
        CMStore store = getDatastore();
        if (store != null)
        {
            return store.getCacheObjectChildren(obj_idParent);
        }
        else
        {
            return null;
        }
    }

    public CMIPFData getIPFDataFromSearchPath(CMStorePath qPath, int[] prefered_locales)
        throws CMCacheException, CMCacheAccessDenied, CMException
    {
        // A null path yields null rather than an exception.
        if (qPath == null)
        {
            return null;
        }
        CMCacheQueryInstance qResults = null;
        try
        {
            // Only the first step is examined; if it carries a node-set function, that function
            // rewrites the path into a plain cache query, and a null rewrite ends the lookup with
            // null.
            CMStorePathStep firstStep = qPath.size() > 0 ? qPath.stepAt(0) : null;
            CMConstants.FunctionDef function = null;
            if (firstStep != null && (function = firstStep.getNodeSetFunction()) != null)
            {
                qPath = function.getCacheQueryForIPF(qPath);
                if (qPath == null)
                {
                    return null;
                }
            }

            // Runs as an admin query with action 0, which CACHE_ACTIONS traces as "Query", so the
            // caller's access rights do not limit the result.
            qResults = executeAdminQuery(qPath, 0);

            int numObjects = qResults.count();

            if (numObjects < 1)
            {
                return null;
            }

            // Only the first matching object is used; the result holds its name-only path in the
            // preferred locales and the name of its object class.
            int id = qResults.resultObjects()[0];
            CMObjectClass objectClass = getDatastore().getObjectClass(id);
            return new CMIPFData(CMCacheGetNameOnlyPath(id, prefered_locales), objectClass.getName());
        }
        catch (CMCacheException e)
        {
            CMIndications.logException(e);
            return null;
        }
        catch (CMCacheAccessDenied e)
        {
            CMIndications.logException(e);
            return null;
        }
        finally
        {
            // Releases the query instance on every exit path; a failure during release is ignored
            // so it cannot replace the method's result or exception.
            try
            {
                if (qResults != null)
                {
                    qResults.release();
                }
            }
            catch (CMCacheException e)
            {
            }
        }
    }

    private CMStore getDatastore()
    {
        // Starts from the constructor's store and switches to the execution context's store when a
        // context exists. That store is returned as is, even if null. Any exception while reading
        // the context is logged, and the fallback is kept.
        CMStore store = store_;
        try
        {
            CMExecutionContext ctx = CMExecutionContext.get();
            if (ctx != null)
            {
                store = ctx.getStore();
            }
        }
        catch (Exception ex)
        {
            CMIndications.logException(ex);
        }
         return store;
     }

    public ResultSet getObjects(int obj_idFirst, int obj_idLast) throws CMStoreNotAvailable, CMException,
        CMConfigurationException
    {
        // Returns null instead of throwing when no store can be resolved.
        CMStore store = getDatastore();
        if (store != null)
        {
            return store.getCacheObjects(obj_idFirst, obj_idLast);
        }
        else
        {
            return null;
        }
    }

    /*
     * Checks the type of the children of each of these object id's.
     * Returns true as soon as one of them is not of type 4,
     * false if all of them are.
     */
    public boolean useDBFiltering(int[] objIds) throws CMCacheException
    {
        // An empty array returns false. Otherwise the method stops at the first id whose child
        // type differs from 4; for example ids {a, b} with child types 4 and 7 return true after
        // checking b.
        for (int i = 0; i < objIds.length; i++)
        {
            int type = CMCacheGetTypeOfChildren(objIds[i]);
            if (type != 4)
            {
                return true;
            }
        }

        return false;
    }

    /*
     * Return true if this person is the owner of this object, or is in
     * the identity of the owner.
     */
    public boolean CurrentUserIsObjectOwner(int object_id) throws CMException
    {
        if (CMIndicationGlobals.bTCH_Error_isEnabled)
        {
            CMIndications.CMTrace("cmIsCurrentUserOwner", new CMException.Parm("ID", Integer.toString(object_id)));

        }
        // Takes the store from the execution context directly rather than through getDatastore, so
        // there is no fallback to the constructor's store.
        CMExecutionContext curContext = CMExecutionContext.get();
        CMStore store = curContext.getStore();

        int ownerID = store.getOwnerObjectID(object_id);
        // Compares against the current user's whole identity, so membership in the owning identity
        // also counts as ownership.
        return curContext.getCurrentUserIdentityIncludesObject(ownerID);
    }

    public void DebugTrace(String message)
    {
        CMIndications.CMDebugTrace(message);
    }

    public void Log(String code, List<String> paramNames, List<String> paramValues)
    {
        CMException.Parm[] parms = null;
        // When either list is null, the trace is written with no parameters.
        if (paramNames != null && paramValues != null)
        {
            // The count comes from paramNames, and values are read at the same indexes, so
            // paramValues must have at least as many entries.
            int numParms = paramNames.size();
            parms = new CMException.Parm[numParms];

            for (int ip = 0; ip < numParms; ip++)
            {
                String paramValue = null;
                if (paramValues.get(ip) != null)
                {
                    // A null value stays null in the parameter instead of being converted to text.
                    paramValue = paramValues.get(ip).toString();
                }

                parms[ip] = new CMException.Parm(paramNames.get(ip), paramValue);
            }
        }
        CMIndications.CMTrace(code, parms);
    }

    /*
     * Executes last function for parentId for a specific
     * child retention class returning the last child object
     */
    public int executeLastFunction(int parentId, int retentionClassId) throws CMException
    {
        // -1 is returned when no last child is found.
        int lastObjectId = -1;
        CMRetentionRule rule = null;
        Object retention = null;
        CMExecutionContext curContext = CMExecutionContext.get();
        CMStore store = curContext.getStore();

        // execute query to obtain retention rules
        CMProperty[] props = new CMProperty[]
        {
            CMProperty.RETENTIONS
        };
        CMExecutionContext.checkCancelOrTimeOut();
        // Admin query on the parent alone, fetching only its retention rules so the matching rule
        // and the parent's search path can be read from the single row.
        CMStoreQueryResults parentQuery = store.executeQuery(new int[]
            {
                parentId
            }, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
        CMStoreXPath parentPath = null;
        try
        {
            if (parentQuery.next())
            {
                retention = parentQuery.getValue(0);
                parentPath = new CMStoreXPath(parentQuery.getSearchPath());
            }
        }
        catch (Exception e)
        {
            CMIndications.logException(e);
        }
        finally
        {
            parentQuery.release();
        }

        if (retention != null)
        {
            // The retention property value is expected to be a CMRetentionRuleArray; the rule is
            // chosen by the object class whose id was passed in.
            CMRetentionRuleArray rules = (CMRetentionRuleArray) retention;
            rule = rules.getRule(store.getObjectClasses().getClassByID(retentionClassId));
        }
        // A matching rule supplies both the class and the ordering property; without one, the
        // class from the id and creation time are used.
        if (rule != null)
        {
            lastObjectId = findLastObject(store, rule.getObjectClass(), rule.getProperty(), parentPath);
        }
        else
        {
            // use creationTime by default
            lastObjectId =
                findLastObject(store,
                               store.getObjectClasses().getClassByID(retentionClassId),
                               CMProperty.CREATIONTIME,
                               parentPath);
        }
        return lastObjectId;
    }

    public void getAccmanInfo(List<String> passportAndAdditionalInfo)
    {
        // Adds exactly two entries, the passport first and the additional info second, so callers
        // can read them by position.
        if (CMIndicationGlobals.bTCH_Error_isEnabled)
        {
            CMIndications.CMTrace("cmGetAccmanInfo");
        }
        passportAndAdditionalInfo.add(CMExecutionContext.get().getAccManPassportID());
        passportAndAdditionalInfo.add(CMExecutionContext.get().getCAMAdditionalInfo());
    }

    public CMStoreQueryResults executeQuery(int[] object_ids, CMProperty[] properties, OrderByField[] orderBy,
        int operation, int permissions, List<String> extraPermission) throws CMException
    {
        // Always goes to the execution context's store, bypassing getDatastore and its fallback.
        return CMExecutionContext.get().getStore().executeQuery(object_ids, properties, orderBy, operation, permissions,
            extraPermission);
    }

    public ResultSet getPolicies(int[] obj_ids) throws Exception
    {
        String ids = "";
        int i;
        // The space-separated id list is built only for the trace text below.
        for (i = 0; i < obj_ids.length; i++)
        {
            ids += Integer.toString(obj_ids[i]) + " ";
        }

        if (CMIndicationGlobals.bTCH_Error_isEnabled)
        {
            CMIndications.CMTrace("cmGetPolicies", new CMException.Parm("IDs", ids));
        }

        CMStore store = getDatastore();
        if (store != null)
        {
            return store.getPolicies(obj_ids);
        }
        else
        {
            return null;
        }
    }

    private int findLastObject(CMStore store, CMObjectClass classRestriction, CMProperty orderingProperty,
                               CMStoreXPath path) throws CMException
    {
        int obj_last = -1;

        CMStorePath affectedObjectsPath =
            new CMStoreXPath(path + "/*[@objectClass='" + classRestriction.getName() + "']");
        CMStoreQueryResults results = null;
        try
        {
            CMExecutionContext.checkCancelOrTimeOut();
            // The query both returns and sorts on the ordering property; the first row of that
            // order is taken as the last object.
            results =
                store.executeQuery(affectedObjectsPath, new CMProperty[]
                    {
                        orderingProperty
                    }, new OrderByField[]
                    {
                        new OrderByField(true, orderingProperty)
                    }, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            if (results.next())
            {
                obj_last = results.getObjectID();
            }
        }
        catch (Exception e)
        {
            CMIndications.logException(e);
        }
        finally
        {
            if (results != null)
            {
                results.release();
            }
        }
        return obj_last;
    }

    /**
     * Builds the "Options" text for query traces only when it is formatted, which is cheaper than
     * composing it on every call.
     */
    private static class CMCacheOptionString
    {
        private final int action_;
        private final boolean accessChecking_;
        private final List<String> permissions_;

        CMCacheOptionString(int for_action, String accmanPassportID, List<String> appActions)
        {
            action_ = for_action;
            // Access checking is reported whenever a passport id is present, regardless of its
            // value.
            accessChecking_ = (accmanPassportID != null);
            permissions_ = appActions;
        }

        public String toString()
        {
            StringBuffer x = new StringBuffer(200);
            // Action codes inside the table are shown by name, for example 7 as "Update"; codes
            // outside it, such as 12, are printed as numbers.
            if (action_ >= 0 && action_ < CACHE_ACTIONS.length)
            {
                x.append(CACHE_ACTIONS[action_]);
            }
            else
            {
                x.append(String.valueOf(action_));
            }
            x.append(" ");
            x.append(accessChecking_ ? "AccessChecking" : "NoAccessChecking");
            // Permissions appear only when present; for example action 0 with a passport and
            // permissions [read] gives "Query AccessChecking perms: [read]".
            if (permissions_ != null && permissions_.size() > 0)
            {
                x.append(" perms: ");
                x.append(permissions_.toString());
            }
            return x.toString();
        }
    }

    /**
     * Indexed by action code from 0 to 8; used only to name actions in trace output.
     */
    private static String[] CACHE_ACTIONS =
        new String[]{"Query", "Add", "Delete", "CopySrc", "MoveSrc", "CopyTarget", "MoveTarget", "Update", "DeleteForce"};
}
