/*
 * Maps the CMCache operations onto one static ICache, gblCache, which every instance of this class
 * shares. Most methods look up a cache entry by object id or store id and pass the work on to the
 * cache. Methods that must see a consistent tree synchronize on the cache's lock mutex. Either
 * initialize overload loads the cache and sets the static cacheInitDone flag, and CMCacheClear
 * empties the cache and resets that flag. Queries build an access manager, obtain a handle from
 * the cache, and parse the path under a timer. The etag methods combine store-id hash codes and
 * version numbers along an entry's ancestor chain.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.entry.InvalidCacheEntry;
import com.norbevia.cm.cache.entry.LinkedCacheEntry;
import com.norbevia.cm.cache.query.ICacheQuery;
import com.norbevia.cm.cache.query.QueryObjectID_List;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.CMLockHandlerDenied;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.AbstractCache;
import com.norbevia.cm.store.BaseCmObject;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMCacheQueryInstanceJavaImpl;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.trustedServices.trustedService;
import com.norbevia.cm.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Java implementation of CMCache, backed by a globally shared cache object.
 */
public class CMCacheJavaImpl extends AbstractCache {

	/* per-thread counter of time spent in cache queries */
	public static final Counter inCacheQuery = new AccumulatingCounter().makeThreadLocal();

	/* times the parsing of cache queries */
	private static final Timer queryTimer = new Timer(inCacheQuery);
	/* globally shared cache */
	public static ICache gblCache;
	/* a flag to denote if cache has been initialized or not (from the DB) */
	private static boolean cacheInitDone;
	static {
		// reset runs once at class load, so gblCache already holds an empty cache before any
		// constructor or static method reads it.
		reset();
	}

	/**
	 * Replaces the global cache with a new, empty one.
	 */
	public static ICache reset() {
		// gblCache is static, so every existing instance of this class switches to the new empty
		// cache, not only later ones.
		gblCache = new Cache();
		return gblCache;
	}

	public static CMCache newCache(CMStore store) {
		return new CMCacheJavaImpl(store);
	}

	public CMCacheJavaImpl(CMStore store) {
		// This passes the current shared cache, so when the two-argument constructor assigns
		// gblCache it assigns the same object back and nothing changes.
		this(store, gblCache);
	}

	/**
	 * Creates an instance that installs the given cache as the global cache.
	 * 
	 * @param cache
	 */
	public CMCacheJavaImpl(CMStore store, ICache cache) {
		super(store);
		// The field is static, so installing a different cache here redirects every instance of
		// this class to that cache.
		gblCache = cache;
	}

	/**
	 * See {@link CMCache#initAccMan(String)}
	 */
	@Override
	public void initAccMan(String initDoc) {
		// The access manager is built on the shared cache and initialized from initDoc before the
		// cache is switched over to using access management.
		CacheAccessMan accMan = new CacheAccessMan(gblCache, CMServlet.AAA);
		accMan.initialize(initDoc);
		gblCache.setUseAccessMan(true);
	}

	/**
	 * See {@link CMCache#CMCacheClear()}
	 */
	@Override
	public void CMCacheClear() throws CMCacheException {
		// The symbol table and the data are cleared first, and the flag is lowered after them, so
		// isCacheInitialized reports false until an initialize overload succeeds again.
		MLEntry.clearSymbolTable();
		gblCache.clearData();
		cacheInitDone = false;
	}

	/**
	 * See {@link CMCache#CMCacheCommitObject(int, int, String)}
	 */
	@Override
	public int CMCacheCommitObject(int objectId, int parentId, String camId)
			throws CMCacheException {
		// The link runs while holding the cache's lock mutex, which serializes it with the other
		// methods here that synchronize on the same object.
		synchronized (gblCache.getLockMutex()) {
			gblCache.linkObject(objectId, parentId, false, camId);
		}
		// The result is 1 whenever linkObject returns without throwing.
		return 1;
	}

	/**
	 * See {@link CMCache#CMCacheCreateObject(int, String, int, boolean, String, int, boolean, int, String, boolean, int, int, boolean)}
	 */
	@Override
	public int CMCacheCreateObject(int tenantID, String name, int localeId,
			boolean hasRecipients, String shortcut, int type,
			boolean hasSecurity, int disabledFlag, String externalId,
			boolean hasCredentialNamespaces, int outputLocale, int outputFormat,
			boolean hasRecipientsEmail) throws CMCacheException {
		int objectId = -1;
		/*
		 * A null name is rejected.
		 */
		if (null == name) {
			throw new CacheException(
					"JNI error. null string passed for object name.");
		}

		// disabledFlag maps to three states: 0 leaves disabled null, 1 gives true, and any other
		// nonzero value gives false, so a flag of 2 becomes false.
		Boolean disabled = null;
		if (disabledFlag != 0) {
			disabled = (1 == disabledFlag ? true : false);
		}

		objectId = gblCache.createObject(tenantID, name, localeId,
				hasRecipients, type, hasSecurity, disabled, externalId,
				hasCredentialNamespaces, outputLocale, outputFormat,
				hasRecipientsEmail, false);

		return objectId;
	}

	/**
	 * Discard an object from the cache. It is NOT discarded from the DB.
	 * 
	 * @param objectId
	 */
	private void CMCacheDiscardObject(int objectId) {
		synchronized (gblCache.getLockMutex()) {
			// This removes the object from the cache only. The call differs from the one in
			// CMCacheDeleteObject in its last argument, which is false here and true there.
			gblCache.deleteObject(gblCache.getObjectWithId(objectId), true,
					false);
		}
	}

	/**
	 * See {@link CMCache#CMCacheDeleteObject(int)}
	 */
	@Override
	public int CMCacheDeleteObject(int objectId) throws CMCacheException {
		synchronized (gblCache.getLockMutex()) {
			// An unknown id is skipped inside the lock, and the method still returns 1.
			CacheEntry cacheObject = gblCache.getObjectWithId(objectId);
			if(cacheObject != null){
				gblCache.deleteObject(cacheObject, true, true);
			}
		}
		return 1;
	}

	/**
	 * See {@link CMCache#CMCacheDuplicateObject(int, String, int)}
	 */
	@Override
	public int CMCacheDuplicateObject(int objectId, String newName, int tenantId)
			throws CMCacheException {
		return gblCache.duplicateObject(objectId, newName, tenantId);
	}

	/**
	 * See {@link CMCache#CMCacheEnableLogging(boolean)}
	 */
	@Override
	public void CMCacheEnableLogging(boolean enable) throws CMCacheException {
		CCacheLog.getGlobalCCacheLog().setLogging(enable);
		// Java logging is set up only when logging is switched on, and switching it off only
		// clears the logging flag.
		if (enable) {
			CCacheLog.getGlobalCCacheLog().initJavaLogging();
		}
	}

	/**
	 * See {@link CMCache#CMCacheGetAllNames(int, List, List)}
	 */
	@Override
	public void CMCacheGetAllNames(int objectId, List<String> names,
			List<Integer> locales) throws CMCacheException {
		gblCache.getAllNames(gblCache.getObjectWithId(objectId), names, locales);
	}

	@Override
	public void packageAccManName(int objectId, String accmanName,
			List<String> names, List<Integer> locales) {
		gblCache.buildNameFromCAMDefaultName(gblCache.getObjectWithId(objectId),
				accmanName, names, locales);
	}

	/**
	 * See {@link CMCache#CMCacheGetAncestorObjects(int)}
	 */
	@Override
	public int[] CMCacheGetAncestorObjects(int objectId) throws CMCacheException {
		List<CacheEntry> parentPath = gblCache.getParents(objectId);	
		// The ids keep the order returned by getParents, and an object with no parents gives a
		// zero-length array.
		int[] results = new int[parentPath.size()];
		if (0 < parentPath.size()) {	
			for (int i = 0; i < parentPath.size(); i++) {
						results[i] = parentPath.get(i).getObjectId();
			}	
		}
		return results;
	}

	@Override
	public List<BaseCmObject> getAncestorInfo(int cmid) throws CMCacheException {
		List<CacheEntry> parents = gblCache.getParents(cmid);
		// Each ancestor becomes a BaseCmObject carrying the entry's id, type, tenant and store id,
		// in the same order as getParents returns them.
		List<BaseCmObject> ancestors = new ArrayList<BaseCmObject>(parents.size());
		for (CacheEntry entry : parents) {
			BaseCmObject info = new BaseCmObject();
			info.cmid = entry.getObjectId();
			info.classID = entry.getType();
			info.tenantID = entry.getTenantId();
			info.storeID = entry.getStoreId2();
			ancestors.add(info);
		}

		return ancestors;

		
	}

	/**
	 * See {@link CMCache#CMCacheGetParent(int)}
	 */
	@Override
	public int CMCacheGetParent(int objectID) {
		CacheEntry e = gblCache.getObjectWithId(objectID);
		CacheEntry parent = e.getParent();
		// The parent is compared by identity with the CacheTypes.UNSET sentinel, and a match is
		// reported as -1.
		if(parent == CacheTypes.UNSET){
			// root entry
			return -1;
		}
		else{
			return parent.getObjectId();
		}		
	}

	/**
	 * See {@link CMCache#CMCacheGetAncestors(int, int[], List, List, List, List)}
	 */
	@Override
	public void CMCacheGetAncestors(int objectId, int[] prefered_locales,
			List<String> names, List<String> searchPaths, 
			List<String> classes, List<String> storeIDs) throws CMCacheException {

		// sizeSearch only grows, when a cached path is longer than 100 characters. For example, a
		// 150-character path raises it to 100 + 250 = 350.
		int sizeSearch = 100;
		int iLen;
		String searchPath = null;
		String name = null;
		String path = null;
		int[] locales = null;
		if (null != prefered_locales) {
			locales = prefered_locales;
		}
		// The lists are built by walking parentPath from a high index down to 0. Each entry with a
		// nonzero id adds exactly one item to names, classes, storeIDs and searchPaths, so the
		// four lists stay parallel.
		List<CacheEntry> parentPath = gblCache.getParents(objectId);
		// The first element of the search path gets no name predicate.
		boolean notRoot = false;
		boolean ancestorsCached = false;
		CMExecutionContext ctx = CMExecutionContext.get();
		// When the requested object is the current user's account, the execution context may fill
		// all four lists by itself, and then no cache walk happens.
		int userAccountId = getUserAccountId(ctx);
		if (objectId == userAccountId){
			ancestorsCached = ctx.getAccountAncestorValues(names, classes, searchPaths, storeIDs);
		}
		if(!ancestorsCached){
			int n = parentPath.size();
			int startIndex = 0;
			// This scans for the user's account among the ancestors. If the account is found at
			// index k and the context supplies its cached values, only entries with index below k
			// are appended after those values. Otherwise startIndex ends at n and the whole path
			// is walked.
			while(startIndex < n){
				int id = parentPath.get(startIndex).getObjectId();
				if (id == userAccountId){
					if (ctx.getAccountDescendantAncestorValues(names, classes, searchPaths, storeIDs)){
						// The last cached search path becomes the prefix for later entries, and
						// notRoot is set so that those entries get name predicates.
						String cachedPath = searchPaths.get(searchPaths.size() -1);
						iLen = cachedPath.length();
						if(iLen > sizeSearch){
							sizeSearch += (iLen + 100);
						}
						searchPath = cachedPath;
						notRoot = true;
						break;
					}
				}
				startIndex ++;
			}
			// The walk runs from startIndex - 1 down to 0, which matches the order of the cached
			// values that may already sit at the front of the lists.
			for(int i = startIndex - 1; i >= 0; i--){
				CacheEntry entry = parentPath.get(i);
				int id = entry.getObjectId();
				if (entry.getObjectId() != 0) { //filter out the Root entry
					name = gblCache.getName(entry, locales);					
					String className = entry.getClassName();
					names.add(name);
					classes.add(className);
					String storeId = gblCache.getStoreId(entry, false);
					storeIDs.add(storeId);
					//
					// Generate searchPath
					//
					if(entry.isSecurityObject()){												
						// A security object restarts the path from the cache's own search path for
						// that id, instead of appending to the path built so far.
						path = gblCache.getSearchPath(id, locales);
						searchPath = path;
					}else{
						// For a non-security entry, the class name is appended after a slash. With
						// a folder followed by a report named B, the path goes from "/folder" to
						// "/folder/report[@name=" plus B quoted plus "]".
						if (null == searchPath) {
							searchPath = "/";
						} else {
							searchPath += "/";
						}
						searchPath += className;
						if (notRoot) {
							searchPath += "[@name=";

							StringBuffer buffer = new StringBuffer();
							StringUtils.strAppendQuoted(buffer, name, '\0');

							searchPath += buffer.toString();
							searchPath += "]";
						}
						notRoot = true;
					}
					
					// The path is added after each entry, so each searchPaths element is the full
					// path up to and including that entry.
					searchPaths.add(searchPath);
				}
			}
		}
		
	}

	private int getUserAccountId(CMExecutionContext ctx) {
		int userAccountId = -1;
		// If the context throws CMException, the method returns -1, and the account comparisons in
		// CMCacheGetAncestors then only match an id equal to -1.
		try {
			userAccountId = ctx.getCurrentUserAccountObjectID();
		} catch (CMException ex) {}
		return userAccountId;
	}	
	
	/**
	 * See {@link CMCache#CMCacheGetBooleanProperty(int, int)}
	 */
	@Override
	public boolean CMCacheGetBooleanProperty(int objectId, int property) {
		return gblCache.getBooleanProperty(objectId, property);
	}

	/**
	 * See {@link CMCache#CMCacheGetClass(int)}
	 */
	@Override
	public int CMCacheGetClass(int objectId) throws CMCacheException {
		return gblCache.getIntegerProperty(objectId, 3);
	}

	/**
	 * See {@link CMCache#CMCacheGetConfigurationObject(int)}
	 */
	@Override
	public int CMCacheGetConfigurationObject(int classId)
			throws CMCacheException {
		return gblCache.getConfigurationObject(classId);
	}

	@Override
	public int CMCacheGetDefaultNameLocale(int objectId, int[] prefered_locales)
			throws CMCacheException {
		return gblCache.getDefaultNameLocale(objectId, prefered_locales);
	}

	@Override
	public int[] getTenantRootsUnder(int objectId, Set<Integer> tenantIds) {
		// The ids are collected into a fresh list by the traversal overload and then converted to
		// an array, so an unknown or tenant-owned start object gives an empty array.
		QueryObjectID_List list = new QueryObjectID_List();
		getTenantRootsUnder(objectId, list, tenantIds);
		return list.toObjectIdArray();
	}

	/**
	 * Traverses the subtree under the specified object and adds to objects every
	 * tenant root whose tenant id is in tenants. The subtree root itself is not
	 * included, and subtrees below a tenant root are not traversed. Nothing is
	 * added if the object is not found or belongs to a tenant. The list is not
	 * cleared beforehand.
	 */
	public void getTenantRootsUnder(int objectId, QueryObjectID_List objects, Set<Integer> tenants) {
		CacheEntry root = gblCache.getObjectWithId(objectId);
		/* verify input */
		if(null == root || root.getTenantId() != 0){
			return ;
		}
		// The stack holds the zero-tenant ancestors that have been descended into, so the
		// traversal can resume at their siblings. The start object is never pushed, which keeps
		// the walk inside its subtree.
		Stack<CacheEntry> stack = new Stack<CacheEntry>();
		CacheEntry walker = root.getFirstChild();
		// Take a root R with children A (tenant 0) and C (tenant 7), where A has a child B (tenant
		// 5), and tenants = {5}. The walk visits A, descends to B and adds it, pops A to reach C,
		// skips C, and stops when the stack is empty.
		while(walker != CacheTypes.UNSET){			
			if(walker.getTenantId() != 0){
				if(tenants.contains(walker.getTenantId())){
					objects.add(walker);
				}
				walker = getTenantRootsUnderTraversalNext(stack, walker, false);
			}
			else{
				walker = getTenantRootsUnderTraversalNext(stack, walker, true);				
			}
		}
	}
	
	private CacheEntry getTenantRootsUnderTraversalNext(Stack<CacheEntry> stack, CacheEntry current,
			boolean continueInSubtree) {
		// The walk descends only when asked and when a first child exists. In that case the
		// current entry is pushed so that its sibling is taken after the subtree is done.
		if(continueInSubtree){
			CacheEntry next = current.getFirstChild();
			if (next!= CacheTypes.UNSET){
				stack.push(current);
				return next;
			}
		}
		CacheEntry next = current.getSibling();
		CacheEntry parent;
		// When an entry has no sibling, ancestors are popped until one of them has a sibling.
		// UNSET is returned once the stack is empty, and that ends the caller's loop.
		while(next == CacheTypes.UNSET && !stack.isEmpty()){
			parent = stack.pop();
			next = parent.getSibling();
		}
		return next;
	}	

	/**
	 *  See {@link CMCache#CMCacheGetExactName(int, int)}
	 */
	@Override
	public String CMCacheGetExactName(int objectId, int localeId)  throws CMCacheException {
		// The special CAMLocaleID locale is answered from the entry's cached property value
		// instead of from a stored name.
		if(localeId == gblCache.getSpecialId("CAMLocaleID")){
			return CMCacheGetCachedProperty(objectId);
		}
		else{
			return gblCache.getExactName(objectId, localeId);
		}
	}

	/**
	 * Returns the cached property value of the object.
	 */
	public String CMCacheGetCachedProperty(int objectId) {
		return gblCache.getCachedProperty(objectId);
	}

	/**
	 * See {@link CMCache#CMCacheGetHasChildren(int)}
	 */
	@Override
	public boolean CMCacheGetHasChildren(int objectId) throws CMCacheException {
		return gblCache.getHasChildren(objectId);
	}

	/**
	 * See {@link CMCache#CMCacheGetIntegerProperty(int, int)}
	 */
	@Override
	public int CMCacheGetIntegerProperty(int objectId, int property){
		return gblCache.getIntegerProperty(objectId, property);
	}

	/**
	 * See {@link CMCache#CMCacheGetInternalCAMID(int, long)}
	 */
	@Override
	public String CMCacheGetInternalCAMID(int objectId, long creationTime)
			throws CMException {
		return gblCache.createSecurityRef(objectId, creationTime);
	}

	/**
	 * See {@link CMCache#CMCacheGetName(int, int[])}
	 */
	@Override
	public String CMCacheGetName(int objectId, int[] prefered_locales) throws CMCacheException {
		// Only the first preferred locale is compared with CAMLocaleID, so the array must hold at
		// least one element.
		if(prefered_locales[0] == gblCache.getSpecialId("CAMLocaleID")){
			return gblCache.getCachedProperty(objectId);
		}
		else{
			return gblCache.getName(objectId, prefered_locales);
		}
	}

	/**
	 * See {@link CMCache#CMCacheGetNameOnlyPath(int, int[])}
	 */
	@Override
	public String CMCacheGetNameOnlyPath(int objectId, int[] prefered_locales) throws CMCacheException {
		return gblCache.getNameOnlyPath(objectId, prefered_locales);
	}

	/**
	 * See {@link CMCache#CMCacheGetSearchPath(int, int[])}
	 */
	@Override
	public String CMCacheGetSearchPath(int objectId, int[] prefered_locales) throws CMCacheException {
		return gblCache.getSearchPath(objectId, prefered_locales);
	}

	/**
	 * See {@link CMCache#CMCacheGetSecurityReference(int)}
	 */
	@Override
	public String CMCacheGetSecurityReference(int objectId)
			throws CMCacheException {
		return gblCache.getSecurityReference(objectId);
	}

	/**
	 * See {@link CMCache#CMCacheGetStoreId(int, boolean)}
	 */
	@Override
	public String CMCacheGetStoreId(int objectId, boolean internal)
			throws CMCacheException {
		CacheEntry entry = gblCache.getObjectWithId(objectId);
		return gblCache.getStoreId(entry, internal);
	}

	/**
	 * See {@link CMCache#CMCacheGetTypeOfChildren(int)}
	 */
	@Override
	public int CMCacheGetTypeOfChildren(int objectId) throws CMCacheException {
		return gblCache.getTypeOfChildren(objectId);
	}	

	/**
	 * See {@link CMCache#initialize(ResultSet)}
	 */
	@Override
	public int initialize(ResultSet rs) throws CMCacheException {
		int numItems = 0;
		// The result set is closed only after init returns. cacheInitDone is set only when both
		// init and close complete without an exception.
		CCacheLog.getGlobalCCacheLog().logJavaMsg("cmCacheInitLoadedRS");
		try {
			numItems = gblCache.init(this, rs);
		} catch (InvalidTenantContainmentException e) {
			throw new CMCacheException(e, "cmInvalidTenantContainmentOnStartup");
		}
		try {
			rs.close();
		} catch (SQLException ex) {
			throw new CMCacheException(ex.getMessage());
		}
		cacheInitDone = true;
		return numItems;
	}

	/**
	 * See {@link CMCache#initialize(CMDbConnection)}
	 */
	@Override
	public int initialize(CMDbConnection con) throws CMCacheException {
		int numItems = 0;
		try {
			// A tenant containment failure during loading is rethrown as a CMCacheException with
			// the same message key as the ResultSet overload.
			numItems = gblCache.init(con, this);
		} catch (InvalidTenantContainmentException e) {
			throw new CMCacheException(e, "cmInvalidTenantContainmentOnStartup");
		}
		cacheInitDone = true;
		return numItems;
	}

	/**
	 * See {@link CMCache#CMCacheInitReferenceTable(int, ResultSet)}
	 */
	@Override
	public int CMCacheInitReferenceTable(int table, ResultSet rs)
			throws CMCacheException {
		// Only table 0 is accepted, and any other value throws before the result set is read.
		if (table != 0) {
			throw new CMCacheException("Invalid Table.");
		}
		int numItems = gblCache.initClassesTable(rs);
		try {
			rs.close();
		} catch (SQLException ex) {
			throw new CMCacheException(ex.getMessage());
		}
		return numItems;
	}

	/**
	 * See {@link CMCache#CMCacheInitSystemLocale(int, int, int)}
	 * 
	 * The specified locales are used to initialize 'special' values
	 * used with CAM.
	 */
	@Override
	public int CMCacheInitSystemLocale(int systemLocale, int systemLocaleMapped, int camIdLocale) throws CMCacheException {
		gblCache.initSystemLocales(systemLocale, systemLocaleMapped, camIdLocale);
		// The result is 0 whenever initSystemLocales returns without throwing.
		return 0;
	}

	/**
	 * See {@link CMCache#CMCacheIsChild(int, int)}
	 */
	@Override
	public boolean CMCacheIsChild(int objectId, int destId)
			throws CMCacheException {
		return gblCache.isAncestor(objectId, destId);
	}

	/**
	 * See {@link CMCache#CMCacheIsChildOfClass(int, int)}
	 */
	@Override
	public boolean CMCacheIsChildOfClass(int objectId, int classId)
			throws CMCacheException {
		return gblCache.isChildOfClass(objectId, classId);
	}

	/**
	 * See {@link CMCache#CMCacheIsObjectDisabled(int)}
	 */
	@Override
	public boolean CMCacheIsObjectDisabled(int objectId)
			throws CMCacheException {
		return gblCache.isObjectDisabled(objectId);
	}

	/**
	 * See {@link CMCache#CMCacheIsObjectExternal(int)}
	 */
	@Override
	public boolean CMCacheIsObjectExternal(int objectId)
			throws CMCacheException {
		return gblCache.isObjectExternal(objectId);
	}

	/**
	 * See {@link CMCache#CMCacheIsObjectValid(int)}
	 */
	@Override
	public boolean CMCacheIsObjectValid(int objectId)
			throws CMCacheException {
		boolean objectValid;
		// The validity check runs while holding the cache's lock mutex, like the link and delete
		// methods.
		synchronized (gblCache.getLockMutex()) {
			objectValid = gblCache.isObjectValid(objectId);
		}
		return objectValid;
	}

	/**
	 * See {@link CMCache#CMCacheIsShortcut(int)}
	 */
	@Override
	public boolean CMCacheIsShortcut(int obj_id)
			throws CMCacheException {
		// The result is false for every id.
		return false;
	}


	/**
	 * See {@link CMCache#CMCacheQuery(String, int, String, String, List, trustedService, int)}
	 */
	@Override
	public int CMCacheQuery(String queryPath, int forAction,
			String accmanPassportId, String biBusHeader,
			List<String> appActions, trustedService service, int lockType)
			throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied {
		// A path-only query has no start objects, so it passes null with a count of 0.
		return CMCacheQuery(null, 0, queryPath, forAction, accmanPassportId,
				biBusHeader, appActions, service, lockType);
	}
	
	/**
	 * See {@link CMCache#CMCacheQuery(int[], int, String, int, String, String, List, trustedService, int)}
	 */
	@Override
	public int CMCacheQuery(int[] startObjects, int numStartObjects,
			String queryPath, int forAction, String accmanPassportId,
			String biBusHeader, List<String> appActions, trustedService service,
			int lockType) throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied {

		// An access manager is built from the passport, the header, the application actions and
		// the trusted service, and then the access-manager overload runs the query.
		CacheAccessMan accMan = newAccessMan(accmanPassportId, biBusHeader, appActions, service);
		return CMCacheQuery(startObjects, numStartObjects, queryPath, forAction, lockType, accMan);
	}
	
	@Override
	public int CMCacheQuery(int[] startObjects, int numStartObjects, String queryPath,
			int forAction, int lockType, ICacheAccessMan accessMan )
			throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied {
		int queryHandle = -1;
		ICacheQuery query = null;

		try {
			// The action is set on the access manager before gblCache.query receives it.
			accessMan.setAction(forAction);
			queryHandle = gblCache.query(queryPath, forAction, -1, lockType,
					accessMan);
			query = gblCache.getQuery(queryHandle);

		} catch (CacheException ex) {
			// A CacheException passes through unchanged, and any other Throwable is wrapped so
			// that callers see only CacheException here.
			throw ex;
		}catch(Throwable ex){
			throw new CacheException("Unknown Cache Exception in Query, before searching.", ex);
		}

		// A negative handle or a missing query skips parsing, and the handle is returned to the
		// caller as it is.
		if (0 <= queryHandle && null != query) {
			// Parse time is added to the per-thread inCacheQuery counter through queryTimer.
			queryTimer.start();
			boolean success = false;
			try {
				query.Parse(queryPath, startObjects, numStartObjects);
				success = true;
			} catch (CacheAccessDeniedException ex) {
				throw ex;
			} catch (CacheException ex) {
				throw ex;
			}catch(Throwable ex){
				throw new CacheException("Unknown Cache Exception in Query, during parsing of '" + queryPath + "'", ex);
			} finally {
				// On failure the handle is released before the exception propagates, so a failed
				// query never returns a handle.
				if(!success){
					/*
					 * a failed query gives its handle back.
					 */
					gblCache.releaseQueryHandle(queryHandle);
				}
				// endCacheRead and the timer stop run in the finally block, so they happen whether
				// or not parsing succeeded.
				gblCache.endCacheRead();
				queryTimer.stop();
			}
		}
		return queryHandle;
	}

	/**
	 * See {@link CMCache#CMCacheSetAllNames(int, List, List)}
	 */
	@Override
	public void CMCacheSetAllNames(int objectId, List<String> names,
			List<Integer> locales) {
		gblCache.setAllNames(objectId, names, locales);
	}

	/**
	 * See {@link CMCache#CMCacheSetStoreId(int, String)}
	 */
	@Override
	public boolean CMCacheSetStoreId(int objectId, String storeId) {
		return gblCache.setStoreId(objectId, storeId);
	}

	/**
	 * See {@link CMCache#CMCacheReserveStoreId(int, String)}
	 */
	@Override
	public boolean CMCacheReserveStoreId(int obj_id, String uuid) {
		return gblCache.reserveStoreId(obj_id, uuid);
	}
	
	/**
	 * See {@link CMCache#CMCacheUpdateStoreId(int, String)}
	 */
	@Override
	public void CMCacheUpdateStoreId(int obj_id, String uuid) {
		gblCache.updateStoreId(obj_id, uuid);
	}
	
	/**
	 * See {@link CMCache#CMCacheReleaseStoreId(int,String)}
	 */
	@Override
	public void CMCacheReleaseStoreId(int obj_id, String uuid) {
		gblCache.releaseStoreId(obj_id, uuid);	
	}
	
	/** see {@link CMCache#resolveStoreIDs(Collection)} */
	@Override
	public int[] resolveStoreIDs( final Collection<InternalStoreId> ids) {
		return gblCache.resolveStoreIDs(ids);
	}
	
	/** see {@link CMCache#getInternalStoreId(int)} */
	@Override
	public InternalStoreId getInternalStoreId( final int id ) {
		return gblCache.getInternalStoreId(id);
	}

	/**
	 * See {@link CMCache#CMCacheUpdateBooleanProperty(int, int, boolean)}
	 */
	@Override
	public void CMCacheUpdateBooleanProperty(int objectId, int property,
			boolean value) throws CMCacheException {
		gblCache.updateBooleanProperty(objectId, property, value);
	}

	/**
	 * See {@link CMCache#CMCacheUpdateIntProperty(int, int, int)}
	 */
	@Override
	public void CMCacheUpdateIntProperty(int objectId, int property, int value)
			throws CMCacheException {
		gblCache.updateIntProperty(objectId, property, value);
	}

	@Override
	public void CMCacheUpdateStringProperty(int objectId, int property,
			String value, int localeId) throws CMCacheException {
		gblCache.updateStringProperty(objectId, property, value, localeId);
	}
	
	@Override
	public void CMCacheUpdateCachedProperty(int objectId, int property,
			String value) throws CMCacheException {
		CacheEntry entry = gblCache.getObjectWithId(objectId);
		entry.setCachedPropertyValue(value);		
	}

	@Override
	public void CMCacheUpdateParentFormat(int objectId, int format){
		gblCache.updateParentFormat(objectId, format);
	}
	
	/**
	 * See {@link CMCache#CMCacheValidateSecurityReference(int, String)}
	 */
	@Override
	public boolean CMCacheValidateSecurityReference(int objectId, String ref)
			throws CMCacheException {

		String camId = gblCache.getSecurityReference(objectId);
		// An object with no security reference returns false, even when ref is null as well.
		return null != camId && camId.equals(ref);
	}

	boolean isCacheInitialized() {
		return cacheInitDone;
	}

	@Override
	protected CMCacheQueryInstance getCacheQueryInstance(int queryHandle) {
		return CMCacheQueryInstanceJavaImpl.getInstance(queryHandle); 
	}
	
	@Override
	public ICMLockManager getLockManager(){
		return gblCache.getLockManager();
	}
	
	/* CMIDs discarded from the cache, remembered when REMEMBERDISCARDEDCMIDS is set. */
	private final Set<Integer> discardedCMIDs = Collections.synchronizedSet(new TreeSet<Integer>());

	@Override
	public void discardCMID(int cmid) {
		// Ids of 0 or below are ignored, so the root id 0 is never discarded.
		if (isValidNonRootCMID(cmid)) {
			try {
				CMCacheDiscardObject(cmid);
			} catch (Exception e) {
				CMIndications.logException(e);
			}

			// The id is recorded even when the discard threw, because the exception is only
			// logged. The set is a TreeSet, so repeated ids are kept once and are held in
			// ascending order.
			if (AdvancedSettings.REMEMBERDISCARDEDCMIDS){
				discardedCMIDs.add(new Integer(cmid));
			}
		}
	}

	private boolean isValidNonRootCMID(int cmid) {
		return cmid > 0;
	}

	@Override
	public Set<Integer> getDiscardedCMIDs() {
		// Callers get a read-only view of the synchronized set, not a copy.
		return Collections.unmodifiableSet(discardedCMIDs);
	}
	@Override
	public String getImplementation(){
		return "Java CMCache";
	}

	@Override
	public String CMCacheGenerateUniqueName(int objId){
		return gblCache.generateUniqueName(objId);
	}

	@Override
	public void markObjectDeleted(int objectID) {
		CacheEntry e = gblCache.getObjectWithId(objectID);
		e.markDeleted();		
	}

	@Override
	public int getVersionNumber(int objectID) {
		CacheEntry e = gblCache.getObjectWithId(objectID);
		return getVersionNumber(e);
	}
	
	private int getVersionNumber(CacheEntry e){
		// An unknown object or store id gives -1.
		if(e != null){
			return e.getVersionNumber();
		}
		return -1;
	}

	@Override
	public int getVersionNumber(String storeID) throws CMCacheException {
		return getVersionNumber(gblCache.getObjectWithStoreId(storeID));
	}
	
	@Override
	public int[] getVersionNumbers(InternalStoreId[] ids) {
		int[] versions = new int[ids.length];
		// The whole batch is looked up under one lock, and versions[i] matches ids[i]. A null
		// entry or an InvalidCacheEntry yields -1.
		synchronized (gblCache.getLockMutex()) {
			int i = 0;
			for( InternalStoreId id : ids) {
				CacheEntry entry = gblCache.getObjectWithStoreId(id);
				versions[i++] = isValidEntry(entry) ? entry.getVersionNumber() : -1;
			}
		}
		return versions;
	}
	
	@Override
	public boolean assertContentObjects( InternalStoreId[] ids) {
		// An empty array gives true, and the check stops at the first id whose entry is not a
		// content object.
		synchronized (gblCache.getLockMutex()) {
			for( InternalStoreId id : ids) {
				CacheEntry entry = gblCache.getObjectWithStoreId(id);
				if(!isContentObject(entry)) {
					return false;
				}
			}
			return true;
		}
	}
	
	private boolean isContentObject(CacheEntry entry) {
		// The walk climbs through the parents. It returns true at the first entry of one of the
		// five content classes, and false when it reaches a ROOT entry or an invalid or null
		// entry. A report inside a folder is accepted at the folder.
		while (isValidEntry(entry)) {
			final int type = entry.getType();
			if (type == CMObjectClass.CONTENT.getID() || type == CMObjectClass.FOLDER.getID()
					|| type == CMObjectClass.PACKAGE.getID() || type == CMObjectClass.SESSION.getID() 
					|| type == CMObjectClass.CATALOG.getID()) {
				return true;
			}
			if (type == CMObjectClass.ROOT.getID()) {
				break;
			}
			entry = entry.getParent();
		}
		return false;
	}

	private static boolean isValidEntry(CacheEntry entry) {
		return entry != null && !(entry instanceof InvalidCacheEntry);
	}

	@Override
	public void incrementVersionNumber(int[] objectIDs){				
		// Each listed object's version is raised by one, which changes the tags that getEtag and
		// getContentEtag compute for it and for its descendants.
		for(int objectID : objectIDs){
			CacheEntry e = gblCache.getObjectWithId(objectID);
			e.incrementVersionNumber();
		}
	}

	@Override
	public int CMCacheGetTenantID(int objId) {
		// An unknown object reports tenant 0.
		int objectTenantId = 0;
		CacheEntry entry = gblCache.getObjectWithId(objId);
		if(entry!= null){
			objectTenantId = entry.getTenantId();
		}
		return objectTenantId;
	}
	
	@Override
	public ICacheAccessMan newAccessMan(String passport)  {
		CMExecutionContext ctx = CMExecutionContext.get();
		// The passport is combined with the current context's CAM additional info and trusted
		// service, and no application actions are given.
		return newAccessMan(passport, ctx.getCAMAdditionalInfo(), null, ctx.getTrustedService());		
	}
	
	@Override
	public ICacheAccessMan newAdminAccessMan() {
		// A null passport is passed here, the same value that newCacheAccessMan substitutes when
		// its bypass flags are set or the user is an administrator.
		return newAccessMan(null);
	}	
	
	@Override
	public ICacheAccessMan newCacheAccessMan(String AccManPassportID, int queryOpts, List<String> permissions, List<String> otherPermissions,
			int permissionFlags) {
		// The permissions are copied into a new list, so the caller's lists are never changed.
		// When both lists are null, the access manager gets null permissions.
		List<String> passToCachePerms = null;
		if (permissions != null) {
			passToCachePerms = new ArrayList<String>(permissions);
		}
		if (otherPermissions != null) {
			if (passToCachePerms == null) {
				passToCachePerms = new ArrayList<String>(otherPermissions);
			} else {
				passToCachePerms.addAll(otherPermissions);
			}
		}
	
		// Setting any of these three bits, for example permissionFlags 0x200, replaces the
		// passport with null before the access manager is built.
		if ((permissionFlags & 0x200) != 0 || (permissionFlags & 0x4000) != 0
				|| (queryOpts & 0x80) != 0) {
			// these flags and options bypass the access manager.
			AccManPassportID = null;
		} else {
			// administrators bypass the access manager.
			if (CMExecutionContext.get().getCurrentUserIsAdministrator()) {
				AccManPassportID = null;
			}
		}
		ICacheAccessMan accMan = newAccessMan(AccManPassportID);
		accMan.setPermissions(passToCachePerms);
		return accMan;
	}	
	
	public CacheAccessMan newAccessMan(String accmanPassportId, String biBusHeader, List<String>appActions, trustedService  service ) {
		// A null appActions list becomes an empty array rather than null.
		int numAppActions = appActions != null ? appActions.size() : 0;
		String[] actions = new String[numAppActions];
		if(appActions!= null){
			actions = appActions.toArray(actions);
		}
		CacheAccessMan accMan = new CacheAccessMan(gblCache, gblCache.getAAAProvider(), accmanPassportId, biBusHeader, actions);
		accMan.setTrustedService(service);
		return accMan;
	}
	
	@Override
	public int getPolicyObject(int objectId){
		return gblCache.getPolicyObject(objectId);
	}
	
	public String getEtag( final String storeID ) {
		CacheEntry entry = gblCache.getObjectWithStoreId(storeID);
		// A store id that is not in the cache gives null instead of a tag.
		if (entry != null) {
			int versionHash = 0;
			int idHash = 0;
			// The climb starts at the entry itself and stops before the root. It sums the version
			// numbers and XORs the store-id hash codes, so a version change anywhere on the chain
			// changes the tag.
			synchronized (gblCache.getLockMutex()) {
				while (!entry.isRoot()) {
					versionHash += entry.getVersionNumber();
					idHash ^= entry.getStoreId2().hashCode();
					entry = entry.getParent();
				}
			}
			final StringBuilder buf = new StringBuilder();
			// For example, two entries with versions 3 and 4 and hash codes 0x10 and 0x01 produce
			// "11-7".
			buf.append(Integer.toHexString(idHash)).append('-').append(Integer.toHexString(versionHash));
			return buf.toString();
		}
		return null;
	}

	public String getContentEtag( final String storeID, int classId ) {
		CacheEntry parent = gblCache.getObjectWithStoreId(storeID);
		// Only an entry that has children (a LinkedCacheEntry) gets a tag, and every other case
		// returns null.
		if (parent instanceof LinkedCacheEntry) {
			int idHash = 0;
			int versionHash = 0;
			synchronized (gblCache.getLockMutex()) {
				// A classId of -1 includes every direct child, and any other value includes only
				// the children of that type.
				if(classId == -1) {
					for (CacheEntry child : ((LinkedCacheEntry) parent).children()) {
						versionHash += child.getVersionNumber();
						idHash ^= child.getStoreId2().hashCode();
					}					
				}
				else {
					for (CacheEntry child : ((LinkedCacheEntry) parent).children()) {
						if(child.getType() == classId) {
							versionHash += child.getVersionNumber();
							idHash ^= child.getStoreId2().hashCode();
						}
					}
				}

				// After the children, the parent's own chain up to the root is folded in the same
				// way as in getEtag.
				while (!parent.isRoot()) {
					versionHash += parent.getVersionNumber();
					idHash ^= parent.getStoreId2().hashCode();
					parent = parent.getParent();
				}
			}
			final StringBuilder buf = new StringBuilder();
			buf.append(Integer.toHexString(idHash)).append('-').append(Integer.toHexString(versionHash));
			return buf.toString();
		}
		return null;
	}

	public InternalStoreId getChild( final int id, int clsId ) {
		CacheEntry root = gblCache.getObjectWithId(id);
		// This returns the store id of the first direct child whose type equals clsId, or null if
		// no child has that type.
		for(CacheEntry child : ((LinkedCacheEntry)root).children()) {
			if(child.getType() == clsId) {
				return child.getStoreId2();
			}
		}
		return null;
	} 
}
