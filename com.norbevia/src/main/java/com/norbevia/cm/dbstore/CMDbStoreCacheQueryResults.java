/*
 * Runs a store path query by combining SQL selects on the database with path evaluation in the
 * object cache, then wraps the resulting object IDs in an iterator held in objects_. Each
 * constructor first turns permission flag bits and the caller's permission names into name lists
 * and option bits for a cache access manager. It then lets processDbSteps resolve the intermediate
 * steps that need the database, and runs one final cache query, or a burst-filtered one through
 * performBurstOptimizedQuery, from the IDs reached so far. The result IDs feed a
 * CMDbStoreSelectDef, and that select decides between a cache-only wrapper and a wrapper that also
 * receives the permission lists and option bits; next, rewind and the setters delegate to that
 * wrapper.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIntList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * next and rewind check objects_ for null, which covers the constructor paths that return before
 * building a wrapper.
 */
public class CMDbStoreCacheQueryResults extends ObjectsWrapperQueryResults  {
	/**
	 * Built on first use by performBurstOptimizedQuery and shared by all instances; only its first
	 * predicate is used, appended to the caller's step for one DB select.
	 */
	private static CMStorePathStep burstOnlyStep_;
	/**
	 * Built and used the same way as burstOnlyStep_; it is chosen instead when the strict
	 * recipients setting is off and some parent has children of type 2 or 4.
	 */
	private static CMStorePathStep burstMixedStep_;

	private CMDbStore store_;

	protected CMDbStoreCacheQueryResults() {
	}
	
	/**
	 * Hands state between a constructor and processDbSteps: initialObjects is valid only up to
	 * objectCount, firstStepAsString is the cache path prefix to evaluate from those IDs, and
	 * initialObjectsStepIndex is the last query step already consumed, with -1 meaning none.
	 */
	private class CacheQueryInitialObjects {
		int [] initialObjects;
		int objectCount;
		String firstStepAsString;
		int initialObjectsStepIndex;
		boolean lastStepHasBurstChildren;
	}
	
	/**
	 * Calls CMStore#getCache()#executeQuery(query, action, accMan) and wraps up the resulting query instance.
	 * @param CMDbStore store The DB Store
	 * @param query The query string. If you pass null, no objects are selected.
	 * @param properties Properties to retrieve. If this is not passed, ALL properties are retrieved, even if they are not set on the object.
	 * @param orderBy An array of OrderBy objects. This array may be null or empty.
	 * @param action The action to use during permission checks.
	 * @param permissionFlags permissions requested for magic
	 * @param AccManPassportID passport ID for the cache access manager
	 * @param appPerms list of permissions requested for application
	 */
	public CMDbStoreCacheQueryResults(CMDbStore store, ICMStorePath query, CMProperty[] properties, OrderByField[] orderBy,
	                                  int action, int permissionFlags, String AccManPassportID, List<String> appPerms) throws CMCacheException, CMCacheAccessDenied, CMException
	{
		// A null query, an empty descendant pre-query or an empty DB step returns before objects_
		// is set. A non-null appPerms list from the caller is extended in place by
		// addPermissionToList.
		List<String> permissions = null;
		List<String> otherPermissions = null;
		int[]   filterPermissions = null;
		int     queryOpts = 0;
		
		int [] initialObjects = null;
		int objectCount = 0;
		String firstStepAsString = null; 
		// The later cache path resumes at initialObjectsStepIndex + 1, so -1 makes it start at
		// step 0.
		int     initialObjectsStepIndex = -1;
		boolean bLastStepHasBurstChildren = false;
		
		store_ = store;
		CMCache cache = null;
		cache = store.getCache();

		if (query == null)
			return;

		CMStorePathStep firstStep = null;
		if (query.size() > 0)
			firstStep = query.stepAt(0);

		// Query DB and obtain initial object list 
		if (firstStep != null && firstStep.isDescendant() && query.getCacheResults() == null 
		 && firstStep.searchingByGloballyUniqueString() == false)
		{
			// The descendant first step is resolved in SQL only when the path carries no
			// precomputed cache results and the step isn't a globally unique string lookup; the
			// IDs read here become the start set of the cache query.
			ResultSet rs = null;
			try {
				CMExecutionContext.checkCancelOrTimeOut();
				// Only column 1 of this select is read below, as an object ID.
				CMDbStoreSelectDef descendantQuery = newSelectDef(store.getConnection(), firstStep, null, null, false, false, null, true, action);

				rs = descendantQuery.execute(store.getConnection());
				initialObjects = new int[1024];
				
				while (rs.next())
				{
					// The array grows by half when full, 1024 to 1536 to 2304, so its length can
					// exceed objectCount and objectCount alone bounds the valid entries.
					if (objectCount == initialObjects.length)
					{
						int [] newArray = new int[initialObjects.length + (initialObjects.length/2)];
						System.arraycopy(initialObjects, 0, newArray, 0, initialObjects.length);
						initialObjects = newArray;
					}
					initialObjects[objectCount++] = rs.getInt(1);
				}
			
				// No descendant matched, so no later step can match either.
				if (objectCount == 0)
				{
					return;
				}
				
				// Index 0 marks the first step as consumed, so the remaining path is appended from
				// step 1 onward.
				firstStepAsString = "/" + firstStep.getCacheQuery();
				initialObjectsStepIndex = 0;
			}
			catch (SQLException ex) {
				// SQL failures go to handleSQLException with the connection and a message key; the
				// finally closes the statement through its result set whether or not reading
				// finished.
				CMDbStoreExceptionUtil.handleSQLException(store.getConnection(), ex, "cmUnexpectedResultProcessingFailure");
			}
			finally {
				CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
			}
		}

		// Permission lists and option bits are built only when bit 0x200 (the bit the other
		// constructor calls bAdminQuery) is clear; otherwise permissions and otherPermissions stay
		// null and queryOpts stays 0 until the bits added after the access manager exists.
		if((permissionFlags & 0x200) == 0)
		{
			// Bits 2, 1 or 0x400, and 4 request write, read and setPolicy in appPerms, and bits
			// 0x400 and 0x10 also set option bits 0x10 and 4. Example: flags 0x403 with a null
			// appPerms give appPerms [write, read] and queryOpts 0x10.
			if(permissionFlags != 0)
			{
				if((permissionFlags & 2) != 0)
				{
					if(appPerms == null)
					{
						appPerms = new ArrayList<String>();
					}
					addPermissionToList(appPerms, "write");
				}
				if(((permissionFlags & 1) != 0) ||
                        ((permissionFlags & 0x400) != 0))
				{
					if(appPerms == null)
					{
						appPerms = new ArrayList<String>();
					}
					addPermissionToList(appPerms, "read");
				}
				if((permissionFlags & 0x400) != 0)
                {
					queryOpts |= 0x10;
				}
				if((permissionFlags & 4) != 0)
				{
					if(appPerms == null)
					{
						appPerms = new ArrayList<String>();
					}
					addPermissionToList(appPerms, "setPolicy");
				}
				if((permissionFlags & 0x10) != 0)
				{
					queryOpts |= 4;
				}
			}
			if(query.size() > 0)
			{
				CMStorePathStep step = query.stepAt(query.size() - 1);
				// Read is requested whenever the last step says it needs read access, whatever the
				// flags.
				if(step.requiresReadAccess())
				{
					if(appPerms == null)
					{
						appPerms = new ArrayList<String>();
					}
					addPermissionToList(appPerms, "read");
				}
				
				// filterPermissions[i] stores where the last step's i-th filter permission sits in
				// otherPermissions; duplicates share one index, so names [a, b, a] map to {0, 1,
				// 0}. This runs before any other name enters otherPermissions, so the filter names
				// take its first indexes.
				if ((permissionFlags & 0x4000) != 0)
				{
					List<String> filterPerms = step.getFilterPermissions();
					if (filterPerms != null && filterPerms.size() > 0)
					{
						otherPermissions = new ArrayList<String>();
						filterPermissions = new int[filterPerms.size()];
						
						for (int i=0; i<filterPerms.size(); ++i)
							filterPermissions[i] = addPermissionToList(otherPermissions, filterPerms.get(i));
					}
				}

			}
			// permissions is the same list object as appPerms, not a copy.
			permissions = appPerms;
			// Every block from here to the service id check adds a name to otherPermissions only
			// after a hasPermission check on appPerms, and addPermissionToList keeps
			// otherPermissions free of duplicates; write and setPolicy are considered for every
			// query, the rest only under their flag bits.
			if(!hasPermission(appPerms, "write"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "write");
			}
			if(!hasPermission(appPerms, "setPolicy"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "setPolicy");
			}
			if((permissionFlags & 0x20) != 0)
			{
				if(!hasPermission(appPerms, "read"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "read");
				}
				if(!hasPermission(appPerms, "write"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "read");
				}
				if(!hasPermission(appPerms, "setPolicy"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "setPolicy");
				}
				if(!hasPermission(appPerms, "execute"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "execute");
				}
				if(!hasPermission(appPerms, "traverse"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "traverse");
				}
			}
			if((permissionFlags & 0x40) != 0)
			{
				if(!hasPermission(appPerms, "execute"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "execute");
				}
			}
			if((permissionFlags & 0x80) != 0)
			{
				if(!hasPermission(appPerms, "traverse"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "traverse");
				}

				// Example: with bit 0x80 set, action 2 or 8 sets option bit 0x80 and any other
				// action sets option bit 8.
				if(2 == action || 8 == action)
				{
					queryOpts |= 0x80;
				}
				else
				{
					queryOpts |= 8;
				}
			}
			if((permissionFlags & 0x800) != 0)
			{
				if(!hasPermission(appPerms, "execute"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "execute");
				}
				queryOpts |= 0x20;
			}
			if((permissionFlags & 8) != 0)
			{
				if(!hasPermission(appPerms, "setPolicy"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "setPolicy");
				}
				queryOpts |= 1;
			}
			// A service id on the current execution context adds execute to otherPermissions when
			// appPerms lacks it.
			String serviceId = CMExecutionContext.get().getServiceId();
			if(null != serviceId)
			{
				if(!hasPermission(appPerms, "execute"))
				{
					if(otherPermissions == null) 
					{
						otherPermissions = new ArrayList<String>();
					}
					addPermissionToList(otherPermissions, "execute");
				}					
			}
		} 
		// The access manager takes queryOpts as it stands here; bits 0x40 and 2 are added
		// afterwards, so only the complex objects wrapper receives them.
		ICacheAccessMan accMan = cache.newCacheAccessMan(AccManPassportID, 
														 queryOpts,
														 permissions,
														 otherPermissions,
														 permissionFlags);
		CMCacheQueryInstance cacheQuery = null;
		try {
		
		if((permissionFlags & 0x1000) != 0)
		{
			queryOpts |= 0x40;
		}
		if(action == CMStore.OP_MOVE_SRC || action == CMStore.OP_DELETE || action == CMStore.OP_DELETE_FORCE)
		{
			
			queryOpts |= 2;
		}
			
		// processDbSteps returns null when no step needed the database, leaving the locals as set
		// above.
		CacheQueryInitialObjects queryInitialObjects = new CacheQueryInitialObjects();
		queryInitialObjects.firstStepAsString = firstStepAsString;
		queryInitialObjects.initialObjects = initialObjects;
		queryInitialObjects.initialObjectsStepIndex = initialObjectsStepIndex;
		queryInitialObjects.objectCount = objectCount;
		
		// Query in sql to leverage client properties, prepare for the return in iterator
		CMExecutionContext.checkCancelOrTimeOut();
		queryInitialObjects = processDbSteps(store, queryInitialObjects, query, action, permissionFlags, AccManPassportID);
		if (queryInitialObjects != null)
		{
			// A zero count means a DB or cache step matched nothing; cacheQuery is still null, so
			// the finally releases nothing.
			if (queryInitialObjects.objectCount == 0)
			{
				return;
			}
			firstStepAsString = queryInitialObjects.firstStepAsString; 
			initialObjects = queryInitialObjects.initialObjects;
			initialObjectsStepIndex = queryInitialObjects.initialObjectsStepIndex;
			objectCount = queryInitialObjects.objectCount;
			bLastStepHasBurstChildren = queryInitialObjects.lastStepHasBurstChildren;
		}


		CMExecutionContext.checkCancelOrTimeOut();
		
		// processDbSteps sets the burst flag only on the penultimate step, so
		// initialObjectsStepIndex + 1 is the last step of the path. With a prefix from step 0, the
		// non-burst branch runs that prefix followed by getCacheQueryPath(1) from the collected
		// IDs.
		if (bLastStepHasBurstChildren)
		{
			// Perform burst optimized query on the norbevia store so only burst
			// parents we are allowed to see are returned.
			CMStorePathStep lastStep = query.stepAt(initialObjectsStepIndex + 1);
			cacheQuery = performBurstOptimizedQuery(store, initialObjects, objectCount, lastStep, action, accMan);
			if (cacheQuery == null)
			{
				return;
			}
		}
		else if (initialObjects != null)
		{
			// Perform complete query on initial datapoints in the norbevia store
			cacheQuery = store.getCache().executeQuery(initialObjects, 
					                                   objectCount,
					                                   firstStepAsString + query.getCacheQueryPath(initialObjectsStepIndex + 1),
													   action, 
													   CMDbStoreLockUtil.getLockUsageFromAction(action), 
													   query.getLocksHaveBeenObtained(), 
													   accMan);
		}
		else if (query.getCacheResults() == null) 
			cacheQuery = store.getCache().executeQuery(query, action, accMan);
		else
		{
			// Perform query on the norbevia store with the results from the DB query
			int [] resultsObjs = query.getCacheResults();
			// Clearing the precomputed IDs consumes them, so a later run of the same path object
			// doesn't reuse them; here they are the input set for the last step only.
			query.setCacheResults(null);
			String queryString = null;
			
			CMStorePathStep lastStep = query.stepAt(query.size()-1);
			if(lastStep.getNodeSetFunction() == CMConstants.FUNC_STOREID_DEF)
			{
				queryString = "/*";
			}
			else
			{
				queryString = "/" + lastStep.getCacheQuery();
			}
			cacheQuery = store.getCache().executeQuery(resultsObjs, 
					                                   resultsObjs.length,
					                                   queryString,
													   action, 
													   CMDbStoreLockUtil.getLockUsageFromAction(action), 
													   query.getLocksHaveBeenObtained(), 
													   accMan);
		}
		
		boolean filterBurstOutput = false;
		 

		if (bLastStepHasBurstChildren)
		{
			// Query on burst parents has already been performed, do not do any further burst filtering.
			filterBurstOutput = false;
		}
		else
		{
			// Check if any of the output objects we selected are burst parents
			try {
				// Output filtering is skipped for deletes, for bit 0x200 and when the context
				// needs no access check; an exception from the check is swallowed and leaves the
				// flag false.
				if (   action != CMStore.OP_DELETE
					&& action != CMStore.OP_DELETE_FORCE
					&& ((permissionFlags & 0x200) == 0)
					&& CMExecutionContext.get().requireAccessCheck() )
				{
					filterBurstOutput = CMDbStoreUtil.mightSelectBurstOutput(store, cacheQuery);
				}
			}
			catch (Exception e) {
			}
		}

		// Add permission specific properties POLICIES and OWNER in order to perform permission checks
		if ((permissions!=null || otherPermissions!=null) && !CMExecutionContext.get().getCurrentUserIsAdministrator())
		{
			// POLICIES and OWNER are added only for non-administrators with permission lists, and
			// only when the selection has policies or an ordering is requested.
			if (cacheQuery.getSelectionHasPolicies() || orderBy != null)
			{
				properties = addPermissionProperties(properties);
			}
		}
		
		
		// DB Query, using list of resolved objects
		CMStorePathStep step = null;
		if (query.size() > 0)
			step = query.stepAt(query.size() - 1);

		CMDbStoreSelectDef selectStmt = null;
		int[] objectIDs = cacheQuery.resultObjects(); 
		Object [] ancestorIds = null;
		// Ancestor IDs are fetched only when the last step has an acquirable property predicate.
		if(step != null && step.hasAcquirablePropertyPredicate() == true)
		{
			ancestorIds = CMDbStoreUtil.getAncestorIds(store, objectIDs);
		}
		// The select covers exactly the cache result IDs, with cache predicates suppressed because
		// the cache query already applied them.
		selectStmt = newSelectDef(store.getConnection(), step, properties, orderBy, filterBurstOutput, true, cacheQuery.getDistinctSelectedClasses(), cacheQuery.getSelectionHasPolicies(), ancestorIds, objectIDs, action);
		// The cache-only wrapper is used only when the select can be resolved in the cache and bit
		// 0x200 is set; otherwise the complex wrapper gets the permission lists, filter indexes
		// and final queryOpts.
		if(	selectStmt.resolvableInCache() && ((permissionFlags & 0x200) != 0))
		{
			objects_ = new CMDbStoreCacheObjects(store, selectStmt.getProperties(), cacheQuery);
		}
		else
		{
			objects_ = 
				new CMDbStoreCacheComplexObjects(store, selectStmt, permissions, filterPermissions, otherPermissions, queryOpts, cacheQuery, objectIDs);
		}
		
		// Ownership of the cache query passes to the wrapper, so clearing the local keeps the
		// finally from releasing it.
		cacheQuery = null;
		
		}
		finally
		{
			// Release errors are ignored so they don't replace an exception already leaving the
			// try.
			if (cacheQuery != null)
				try { cacheQuery.release(); } catch (Exception e) { }
		}
	}


	/**
	 * Calls CMStore#getCache()#executeQuery(query, action, accMan) and wraps up the resulting query instance.
	 * @param CMDbStore store The DB Store
	 * @param initialObjects The array of the objects to begin query from.
	 * @param query The query string. If you pass null, all children of the initial objects are queried.
	 * @param properties Properties to retrieve. If this is not passed, ALL properties are retrieved, even if they are not set on the object.
	 * @param orderBy An array of OrderBy objects. This array may be null or empty.
	 * @param action The action to use during permission checks.
	 * @param permissionFlags permissions requested for magic
	 * @param AccManPassportID passport ID for the cache access manager
	 * @param appPerms list of permissions requested for application
	 */
	public CMDbStoreCacheQueryResults(CMDbStore store, int[] initialObjects, ICMStorePath query, CMProperty[] properties, OrderByField[] orderBy,
	                                  int action, int permissionFlags, String AccManPassportID, List<String> appPerms) throws CMCacheException, CMCacheAccessDenied, CMException
	{
		// Same pipeline, but starting from caller-supplied IDs with no descendant pre-query:
		// objectCount is the whole array length, and appPerms grows and permissions is set only
		// when the internal property CMCheckPolicies is "1". Bit 0x200 skips the write, setPolicy
		// and service id names, but the other flag-driven names are still added.
		List<String> permissions = null;
		List<String> otherPermissions = null;
		int[]   filterPermissions = null;
		int     queryOpts = 0;		
		CMCache cache = null;

		int objectCount = initialObjects.length;
		String firstStepAsString = null; 
		int     initialObjectsStepIndex = -1;
		boolean bLastStepHasBurstChildren = false;
		
		String checkPolicies = ConfigurationFactory.getConfig().getInternalProp("CMCheckPolicies");
		boolean bAdminQuery = (permissionFlags & 0x200) != 0;

		// Example: CMCheckPolicies "1" with flags 2 sets permissions to [write]; any other or
		// missing value leaves permissions null, while otherPermissions may still be filled below.
		if(checkPolicies != null && checkPolicies.equals("1")) 
		{
			if (permissionFlags != 0)
			{
				if((permissionFlags & 2) != 0)
				{
					if(appPerms == null)
					{
						appPerms = new ArrayList<String>();
					}
					addPermissionToList(appPerms, "write");
				}
				if(((permissionFlags & 1) != 0) ||
                        ((permissionFlags & 0x400) != 0))
				{
					if(appPerms == null)
					{
						appPerms = new ArrayList<String>();
					}
					addPermissionToList(appPerms, "read");
				}
				if((permissionFlags & 0x400) != 0)
                {
					queryOpts |= 0x10;
				}
				if((permissionFlags & 4) != 0)
				{
					if(appPerms == null)
					{
						appPerms = new ArrayList<String>();
					}
					addPermissionToList(appPerms, "setPolicy");
				}
				if((permissionFlags & 0x10) != 0)
				{
					queryOpts |= 4;
				}
			}
		
			permissions = appPerms;
		}

		if(!bAdminQuery)
		{
			if(!hasPermission(appPerms, "write"))
			{
				// The list is created fresh here, so any earlier value of otherPermissions (always
				// null at this point) isn't kept.
				otherPermissions = new ArrayList<String>();
				addPermissionToList(otherPermissions, "write");
			}
			if(!hasPermission(appPerms, "setPolicy"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "setPolicy");
			}
		}
		if((permissionFlags & 0x20) != 0)
		{
			if(!hasPermission(appPerms, "read"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "read");
			}
			if(!hasPermission(appPerms, "write"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "read");
			}
			if(!hasPermission(appPerms, "setPolicy"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "setPolicy");
			}
			if(!hasPermission(appPerms, "execute"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "execute");
			}
			if(!hasPermission(appPerms, "traverse"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "traverse");
			}
		}
		if((permissionFlags & 0x40) != 0)
		{
			if(!hasPermission(appPerms, "execute"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "execute");
			}
		}
		if((permissionFlags & 0x80) != 0)
		{
			if(!hasPermission(appPerms, "traverse"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "traverse");
			}

			if(2 == action || 8 == action)
			{
				queryOpts |= 0x80;
			}
			else
			{
				queryOpts |= 8;
			}
		}
		if((permissionFlags & 0x800) != 0)
		{
			if(!hasPermission(appPerms, "execute"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "execute");
			}
			queryOpts |= 0x20;
		}
		if((permissionFlags & 8) != 0)
		{
			if(!hasPermission(appPerms, "setPolicy"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "setPolicy");
			}
			queryOpts |= 1;
		} 
		if(!bAdminQuery && null != CMExecutionContext.get().getServiceId())
		{
			if(!hasPermission(appPerms, "execute"))
			{
				if(otherPermissions == null) 
				{
					otherPermissions = new ArrayList<String>();
				}
				addPermissionToList(otherPermissions, "execute");
			}					
		}
		cache = store.getCache();
		ICacheAccessMan accMan = cache.newCacheAccessMan(AccManPassportID, 
														 queryOpts,
														 permissions,
														 otherPermissions,
														 permissionFlags);
		CMCacheQueryInstance cacheQuery = null;
		try {
		
		if((permissionFlags & 0x1000) != 0)
		{
			queryOpts |= 0x40;
		}
		if(action == CMStore.OP_MOVE_SRC || action == CMStore.OP_DELETE || action == CMStore.OP_DELETE_FORCE)
		{
			
			queryOpts |= 2;
		}
			
		CacheQueryInitialObjects queryInitialObjects = new CacheQueryInitialObjects();
		queryInitialObjects.firstStepAsString = firstStepAsString;
		queryInitialObjects.initialObjects = initialObjects;
		queryInitialObjects.initialObjectsStepIndex = initialObjectsStepIndex;
		queryInitialObjects.objectCount = objectCount;
		
		// Query in sql to leverage client properties, prepare for the return in iterator
		queryInitialObjects = processDbSteps(store, queryInitialObjects, query, action, permissionFlags, AccManPassportID);
		if (queryInitialObjects != null)
		{
			if (queryInitialObjects.objectCount == 0)
			{
				return;
			}
			firstStepAsString = queryInitialObjects.firstStepAsString; 
			initialObjects = queryInitialObjects.initialObjects;
			initialObjectsStepIndex = queryInitialObjects.initialObjectsStepIndex;
			objectCount = queryInitialObjects.objectCount;
			bLastStepHasBurstChildren = queryInitialObjects.lastStepHasBurstChildren;
		}


		// Query on initial data points
		CMExecutionContext.checkCancelOrTimeOut();
		
		if (bLastStepHasBurstChildren)
		{
			// Perform burst optimized query on the norbevia store so only burst
			// parents we are allowed to see are returned.
			// The filter predicate is appended to this step, so each query parses its own.
			CMStoreXPath allChildrenPath = new CMStoreXPath( "/*");
			
			cacheQuery = performBurstOptimizedQuery(store, initialObjects, objectCount, allChildrenPath.stepAt(0), action, accMan);
			if (cacheQuery == null)
			{
				return;
			}
		}
		else if (query == null) // Perform complete query on initial datapoints in the norbevia store
			cacheQuery = store.getCache().executeQuery(initialObjects, 
					                                   objectCount,
					                                   "/*",
													   action, 
													   CMDbStoreLockUtil.getLockUsageFromAction(action), 
													   false, 
													   accMan);

		else if (query.getCacheResults() == null) 
		{
			// A null prefix means processDbSteps consumed no step, so the whole path object is run
			// from initialObjects.
			if (firstStepAsString == null)
			{
				cacheQuery = store.getCache().executeQuery(initialObjects, objectCount, query, action, accMan);
			}
			else
			{
				// Perform complete query on initial datapoints in the norbevia store
				cacheQuery = store.getCache().executeQuery(initialObjects,
						                                   objectCount, 
						                                   firstStepAsString + query.getCacheQueryPath(initialObjectsStepIndex + 1), 
						                                   action,
														   CMDbStoreLockUtil.getLockUsageFromAction(action),
														   query.getLocksHaveBeenObtained(), 
														   accMan);
			}
		}
		else
		{
			// Perform query on the norbevia store with the results from the DB query
			int [] resultsObjs = query.getCacheResults();
			query.setCacheResults(null);
			String queryString = null;
			
			CMStorePathStep lastStep = query.stepAt(query.size()-1);
			if(lastStep.getNodeSetFunction() == CMConstants.FUNC_STOREID_DEF)
			{
				queryString = "/*";
			}
			else
			{
				queryString = "/" + lastStep.getCacheQuery();
			}
			cacheQuery = store.getCache().executeQuery(resultsObjs, 
					                                   resultsObjs.length,
					                                   queryString,
													   action, 
													   CMDbStoreLockUtil.getLockUsageFromAction(action), 
													   query.getLocksHaveBeenObtained(), 
													   accMan);
		}
		
		boolean filterBurstOutput = false;
		 

		if (bLastStepHasBurstChildren)
		{
			// Query on burst parents has already been performed, do not do any further burst filtering.
			filterBurstOutput = false;
		}
		else
		{
			// Check if any of the output objects we selected are burst parents
			try {
				// Same conditions as the other constructor, with bAdminQuery standing for bit
				// 0x200.
				if (   action != CMStore.OP_DELETE
					&& action != CMStore.OP_DELETE_FORCE
					&& !bAdminQuery
					&& CMExecutionContext.get().requireAccessCheck() )
				{
					filterBurstOutput = CMDbStoreUtil.mightSelectBurstOutput(store, cacheQuery);
				}
			}
			catch (Exception e) {
			}
		}

		// Add permission specific properties POLICIES and OWNER in order to perform permission checks
		if ((permissions!=null || otherPermissions!=null) 
		&& !bAdminQuery
		&& !CMExecutionContext.get().getCurrentUserIsAdministrator())
		{
			// Unlike the other constructor, the two properties are added whatever the selection's
			// policies or ordering.
			properties = addPermissionProperties(properties);
		}

		CMStorePathStep step = null;
		if (query != null && query.size() > 0)
			step = query.stepAt(query.size() - 1);
	
		CMDbStoreSelectDef selectStmt = null;
		int[] objectIDs = cacheQuery.resultObjects(); 
		Object [] ancestorIds = null;
		if(step != null && step.hasAcquirablePropertyPredicate() == true)
		{
			ancestorIds = CMDbStoreUtil.getAncestorIds(store, objectIDs);
		}
		selectStmt = newSelectDef(store.getConnection(), step, properties, orderBy, filterBurstOutput, true, cacheQuery.getDistinctSelectedClasses(), cacheQuery.getSelectionHasPolicies(), ancestorIds, objectIDs, action);
		// The cache-only wrapper requires both a cache-resolvable select and an admin query.
		if(	selectStmt.resolvableInCache() && bAdminQuery)
		{
			objects_ = new CMDbStoreCacheObjects(store, selectStmt.getProperties(), cacheQuery);
		}
		else
		{
			objects_ = 
				new CMDbStoreCacheComplexObjects(store, selectStmt, permissions, filterPermissions, otherPermissions, queryOpts, cacheQuery, objectIDs);
		}
		
		cacheQuery = null;
		
		}
		finally
		{
			if (cacheQuery != null)
				try { cacheQuery.release(); } catch (Exception e) { }
		}
	}
	

	/**
	 * Walks the steps after the consumed index up to, but not including, the last step, and
	 * resolves any step that the cache can't resolve alone, or any burst step needing a check,
	 * against the database. It returns null when query is null, has at most one step, or no step
	 * needed the database; a count of 0 when a step matched nothing; otherwise the new start IDs,
	 * prefix and consumed index.
	 */
	private CacheQueryInitialObjects processDbSteps(CMDbStore store, 
			                                        CacheQueryInitialObjects queryInitialObjects,
													ICMStorePath query,
													int action,
													int permissionFlags,
													String AccManPassportID)
		throws CMException, CMCacheAccessDenied
	{
		CacheQueryInitialObjects newQueryInitialObjects = null;
		String firstStepAsString = queryInitialObjects.firstStepAsString;
		int [] initialObjects = queryInitialObjects.initialObjects;
		int initialObjectsStepIndex = queryInitialObjects.initialObjectsStepIndex;
		int objectCount = queryInitialObjects.objectCount;
		boolean bFoundDBStep = false;

		if (query == null)
			return newQueryInitialObjects;

		int numSteps = query.size();
		if (numSteps <= 1)
			return newQueryInitialObjects;

		int [] previousDBStepObjects = initialObjects;
		int previousDBStepObjectCount = objectCount;
		String previousDBCacheQueryString = firstStepAsString == null ? new String() : firstStepAsString; 
		int previousDBStepIdx = initialObjectsStepIndex;
		// Besides bit 0x200, a context that needs no access check also counts as an admin query
		// here.
		boolean bAdminQuery = (permissionFlags & 0x200) > 0 || !CMExecutionContext.get().requireAccessCheck();
		boolean bIsDelete = action == CMStore.OP_DELETE || action == CMStore.OP_DELETE_FORCE;
		
		// Example: with 4 steps and index -1, steps 0, 1 and 2 are visited and step 2 is the
		// penultimate one; the last step is always left to the caller.
		for (int stepIdx = previousDBStepIdx + 1; stepIdx < numSteps-1; ++stepIdx)
		{
			CMStorePathStep step = query.stepAt(stepIdx);
			boolean bPenultimateStep = (stepIdx == numSteps - 2);
			
			boolean bResolvableInCache = step.resolvableInCache();
			boolean bCheckIfBurstParent = step.isBurstStep() && !bAdminQuery && !bIsDelete  ;
			// A step is handled by the database if the cache can't resolve it, or if it is a burst
			// step that must be checked for a non-admin, non-delete query.
			boolean bNonDBStep = bResolvableInCache && !bCheckIfBurstParent;
			
			if (bNonDBStep)
			{
				// Not a DB step: only extend the cache query string
				if (    firstStepAsString == null
					 && stepIdx == 0 
					 && step.getNodeSetFunction() == CMConstants.FUNC_STOREID_DEF) {
					CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)step.Predicates.get(0);
					previousDBCacheQueryString = parsedFunc.toCacheExpression(null);
				}
				else
					previousDBCacheQueryString = previousDBCacheQueryString + "/" + step.getCacheQuery();

				// Once a DB step has been found, later cache-only steps are folded into the prefix
				// and marked consumed so the caller doesn't run them again; before that, the index
				// stays put and the steps are only accumulated.
				if (bFoundDBStep)
					previousDBStepIdx = stepIdx;
				
				continue;
			}
			// Created lazily, so it stays null when every visited step is cache-only.
			if (newQueryInitialObjects == null)
				newQueryInitialObjects = new CacheQueryInitialObjects();
			
			bFoundDBStep = true;
			previousDBStepIdx = stepIdx;
			CMCacheQueryInstance cacheQuery = null;

			try {
				String thisDBCacheQueryString = previousDBCacheQueryString + "/" + step.getCacheQuery();
				// Query in cache and in Database, to get all the data back as a list of object
				CMExecutionContext.checkCancelOrTimeOut();
				// The accumulated prefix and this step run from the previous step's IDs, with
				// locks reported as already obtained and a fresh access manager built from the
				// passport rather than the caller's.
				cacheQuery = store.getCache().executeQuery(previousDBStepObjects, 
                                                           previousDBStepObjectCount,
                                                           thisDBCacheQueryString,
						                                   action, 
						                                   CMDbStoreLockUtil.getLockUsageFromAction(action), 
						                                   true, 
						                                   store.getCache().newAccessMan(AccManPassportID));
				
				int [] objectIDs = cacheQuery.resultObjects(); 
				// An empty cache result ends the walk with count 0, which the constructors treat
				// as no results.
				if (objectIDs == null || objectIDs.length == 0)
				{
					newQueryInitialObjects.objectCount = 0;
					return newQueryInitialObjects;
				}

				boolean bIsBurstParent = false;
				if (bCheckIfBurstParent)
				{
					// The burst flag is set only on the penultimate step, leaving the last step to
					// the caller's burst-optimized query; either way, the next step starts from
					// these IDs.
					bIsBurstParent = store.getCache().useDBFiltering(objectIDs);
					if (bIsBurstParent && bPenultimateStep && !bIsDelete)
					{
						newQueryInitialObjects.lastStepHasBurstChildren = true;
					}
					previousDBStepObjects = objectIDs;
					previousDBStepObjectCount = objectIDs.length;
					previousDBCacheQueryString = "/*";
				}

				// A burst step that the cache can resolve needs no DB select after the check.
				if (bResolvableInCache)
				{
					// no DB step
					continue;
				}
				
				
				
				// Did not use filtered parents from cache, drop through and do select from DB
				CMIntList useObjectIDs = CMDbStoreSelectDef.executeStepInDB(store, step, objectIDs, false);
				// The DB select narrows the cache result IDs by the step itself; no match ends the
				// walk with count 0.
				if (useObjectIDs == null || useObjectIDs.size() == 0)
				{
					newQueryInitialObjects.objectCount = 0;
					return newQueryInitialObjects;
				}

				int numObjs = useObjectIDs.size();
				previousDBStepObjectCount = numObjs;
				previousDBCacheQueryString = "/*";
				
				// Sizes are rounded up to a multiple of 1024: 1500 IDs give 2048 slots and 1024
				// IDs give 1024.
				int tmpSize = (numObjs + 1023) & ~0x3ff;
				// An existing array is reused when long enough, so only its first numObjs slots
				// are overwritten and the count, not the length, bounds the valid IDs.
				if (previousDBStepObjects == null)
					previousDBStepObjects = new int[tmpSize];
				else if (numObjs > previousDBStepObjects.length)
				{
					int [] newArray = new int[tmpSize];
					previousDBStepObjects = newArray;
				}
				
				for (int i=0; i<numObjs; ++i)
				{
					previousDBStepObjects[i] = useObjectIDs.get(i);
				}

			}
			finally
			{
				// Each step's cache query is released here; only the copied IDs, count and prefix
				// carry on to the next step.
				if (cacheQuery != null)
					try { cacheQuery.release(); } catch (Exception e) { }
			}
		}
		
		// Filled only after a DB step, so newQueryInitialObjects is never null here.
		if (bFoundDBStep)
		{
			newQueryInitialObjects.firstStepAsString = previousDBCacheQueryString; 
			newQueryInitialObjects.initialObjects = previousDBStepObjects;
			newQueryInitialObjects.initialObjectsStepIndex = previousDBStepIdx;
			newQueryInitialObjects.objectCount = previousDBStepObjectCount;
		}
		return newQueryInitialObjects;
	}

	int getDefaultOutput(int[] supportedFormats) throws CMException 
	{
		return objects_.getDefaultOutput(supportedFormats);
	}

	/**
	 * A null list counts as holding no permission; matching uses String.equals through contains.
	 */
	public static boolean hasPermission(List<String> perms, String perm)
	{
	    if(null == perms)
	    {
	        return false;
	    }
	    return perms.contains(perm);
	}
	/**
	 * Returns the index of the name, appending it only if absent. Example: with [write], adding
	 * read returns 1 and adding write returns 0. The list must not be null.
	 */
	public static int addPermissionToList(List<String> perms, String perm)
	{
		for (int i=0; i<perms.size(); ++i)
		{
			if (perms.get(i).equals(perm))
				return i;
		}
		perms.add(perm);

		return perms.size() -1 ;
	}	
	
	/**
	 * This function adds permission specific properties (CMProperty.POLICIES, CMProperty.OWNER)
	 * required to perform permission checking.
	 */
	public static CMProperty[] addPermissionProperties(CMProperty[] properties)
	{
		// Properties are matched by reference. Example: three properties with neither present give
		// a five-slot array with OWNER at index 3 and POLICIES at index 4, since the countdown
		// fills from the end.
		if (properties != null)
		{
			boolean hasOwnerProp = false;
			boolean hasPolicies = false;
			for (int i=0; i<properties.length; ++i)
			{
				if (properties[i] == CMProperty.OWNER)
					hasOwnerProp = true;
				else if (properties[i] == CMProperty.POLICIES)
					hasPolicies = true;
			}

			int numProps2Add = 0;
			if (!hasPolicies)
				numProps2Add++;
			if (!hasOwnerProp)
				numProps2Add++;

			if (numProps2Add > 0)
			{
				CMProperty newProps [] = 
					new CMProperty[properties.length + numProps2Add];
				
				System.arraycopy(properties, 0, newProps, 0, properties.length);
				
				if (!hasPolicies)
				{
					newProps[properties.length + (--numProps2Add)] = CMProperty.POLICIES;
				}
				if (!hasOwnerProp)
				{
					newProps[properties.length + (--numProps2Add)] = CMProperty.OWNER;
				}

				return newProps;
			}
			
			return properties;
		}

		// A null properties array is replaced by just POLICIES and OWNER.
		CMProperty[] newProps = new CMProperty[2];
		newProps[0] = CMProperty.POLICIES;
		newProps[1] = CMProperty.OWNER;
		
		return newProps;
	}
	
	/**
	 * A constructor that returned early leaves no wrapper, which reads as an empty result.
	 */
	@Override
	public boolean next() throws CMException {
		if (objects_ == null)
			return false;

		return objects_.next();
	}

	@Override
	public void rewind() throws CMException {
		if (objects_ != null)
			objects_.rewind();
	}
	
	@Override
	public boolean supportsRewind() { return true; }

	@Override
	public boolean supportsSkipObjects() { return false; }
	/**
	 * Requires a wrapper built by the constructor, since objects_ isn't checked for null here;
	 * setIsCAMInternal has the same requirement.
	 */
	public void setIsMembershipQuery() {
		objects_.setIsMembershipQuery();
	}

	public void setIsCAMInternal(boolean camInternal) {
		objects_.setIsCAMInternal(camInternal);
	}

	/**
	 * Returns a cache query over the children of the first numObjs parents that pass the
	 * recipients filter, or null when the DB select keeps none, which the constructors treat as no
	 * results. lastStep is changed temporarily and restored before the cache query.
	 */
	private CMCacheQueryInstance performBurstOptimizedQuery(CMDbStore store, 
			                                      int[] objs, 
			                                      int numObjs, 
			                                      CMStorePathStep lastStep,
			                                      int action,
			                                      ICacheAccessMan accMan)
		throws CMCacheException, CMCacheAccessDenied, CMException
	{
		// Both filter steps are parsed once and then reused by every call.
		if (burstOnlyStep_ == null) {
			CMStoreXPath path = new CMStoreXPath("/*[matchesIdentity(@_UfRecipients)]");
			burstOnlyStep_= path.stepAt(0);
		}

		if (burstMixedStep_ == null) {
			CMStoreXPath path = new CMStoreXPath("/*[( ( not(hasProperty('_recipientsEMail')) and not(hasProperty('_recipients') ) ) or matchesIdentity(@_UfRecipients) )]");
			burstMixedStep_= path.stepAt(0);
		}

		CMStorePathStep filterStep = burstOnlyStep_;
		// The strict setting always keeps burstOnlyStep_; otherwise the first parent found with
		// children of type 2 or 4 switches to the mixed filter.
		if (!AdvancedSettings.STRICTBURSTRECIPIENTSFILTER)
		{
			// Use the mixed filter as soon as any parent has children of type 2 or 4
			for (int i=0; i<objs.length; ++i)
			{
				int type = store.getCache().CMCacheGetTypeOfChildren(objs[i]);
				if (type == 2 || type == 4)
				{
					filterStep = burstMixedStep_;
					break;
				}
			}
		}

		
		// The filter predicate is appended only for the DB select and removed right after it.
		CMStorePathPredicate pred = (CMStorePathPredicate)filterStep.Predicates.get(0);
		lastStep.appendPredicate(pred);
		
		// Only the first numObjs IDs are copied, since the array can be longer than its valid
		// count.
		int[] prevIDs = new int[numObjs];
		System.arraycopy(objs, 0, prevIDs, 0, numObjs);
		
		// Filter on burst parents which put selected members in recipients.
		CMIntList useObjectIDs = 
			CMDbStoreSelectDef.executeChildStepInDB(store, prevIDs, lastStep);

		int [] ids = useObjectIDs.toArray();
		int numIds = ids.length;

		// Removing the last predicate restores lastStep before its cache form is built, so the
		// cache query doesn't repeat the recipients filter.
		lastStep.removePredicate(lastStep.numPredicates() - 1);
		if (numIds == 0)
		{
			return null;
		}

		CMExecutionContext.checkCancelOrTimeOut();

		boolean locksAcquired = true; // Leave Cache unlocked
		CMCacheQueryInstance cacheQuery =
		       store.getCache().executeQuery(ids, 
				                             numIds, 
				                             "/*" + lastStep.getCacheQuery(), // queryString
				                             action,
				                             CMDbStoreLockUtil.getLockUsageFromAction(action), 
				                             locksAcquired, 
				                             accMan); 

		return cacheQuery;
	}
	
	/**
	 * Builds a select over no fixed object IDs and no ancestor IDs, as used for the descendant
	 * pre-query.
	 */
	private CMDbStoreSelectDef newSelectDef(CMDbConnection conn, 
											CMStorePathStep step, 
											CMProperty[] properties,
											OrderByField[] orderBys,
											boolean filterBurstOutput,
											boolean suppressCachePredicates,
											CMObjectClass[] selectedClasses,
                                            boolean selectPolicies,
			                                int action)
		throws CMStoreUnexpected
	{
		return newSelectDef(conn, step, properties, orderBys, filterBurstOutput, suppressCachePredicates, selectedClasses, selectPolicies, null, null, action);
	}

	private CMDbStoreSelectDef newSelectDef(CMDbConnection conn, 
			CMStorePathStep step, 
			CMProperty[] properties,
			OrderByField[] orderBys,
			boolean filterBurstOutput,
			boolean suppressCachePredicates,
			CMObjectClass[] selectedClasses,
			boolean selectPolicies,
			Object [] ancestorIds,
			int[] objectIds,
			int action)
			throws CMStoreUnexpected
	{
		CMDbStoreSelectDef selectDef = new CMDbStoreSelectDef(conn, 
                                                              step, 
                                                              properties, 
                                                              orderBys,
                                                              filterBurstOutput,
                                                              suppressCachePredicates, 
                                                              selectedClasses, 
                                                              selectPolicies,
                                                              ancestorIds,
                                                              objectIds,
                                                              action);			
		return selectDef;
	}
	
	@Override
	public CMStore getStore() {
		return store_;
	}
}
