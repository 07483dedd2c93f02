/*
 * Wraps a native cache library through JNI, with most public methods declared native and
 * implemented outside Java. Instances come only from newCache. The first construction in the JVM
 * loads the shared library, creates the native resources and a lock manager, optionally turns on
 * native tracing, hands six static monitor objects to native code, applies the audit detail level
 * and registers for settings changes. The Java code itself adds discarding of object ids with
 * optional recording, pushes id recycling and the audit level to native code through
 * updateSettings, and supplies the configured object limit to native initialization. The flags,
 * monitors and lock manager are static and shared by every instance; the set of discarded ids
 * belongs to each instance.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.CMLockHandler;
import com.norbevia.cm.locking.CMLockHandlerDenied;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AdvancedSettingsObserver;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.trustedServices.trustedService;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CMCacheImpl extends AbstractCache implements CMCache, AdvancedSettingsObserver
{
	/**
	 * Set before the load is attempted, so a failed load is logged once and not retried by later
	 * calls to loadLibrary or the constructor.
	 */
	private static boolean bLibraryLoaded = false;
	/**
	 * Static, so only the first construction in the JVM runs the native setup block in the
	 * constructor.
	 */
	private static boolean bCacheInitialized = false;
	/**
	 * These six monitors are passed to native code by CMCacheSetSyncroObjects; because they are
	 * static, every instance shares the same objects.
	 */
	private static Object synchronizeRead_ = new Object();
	private static Object synchronizeWrite_ = new Object();
	private static Object synchronizeTraverseFlag_ = new Object();
	private static Object synchronizeSymbolTable_ = new Object();
	private static Object synchronizeMLStringTable_ = new Object();
	private static Object synchronizeStoreIdTable_ = new Object();
	/**
	 * Assigned only in the first construction and returned by getLockManager for every instance;
	 * it stays null until then.
	 */
	private static CMLockManager lockManager;
	/**
	 * Sorted, synchronized set of ids filled by discardCMID only while REMEMBERDISCARDEDCMIDS is
	 * on; each instance keeps its own set.
	 */
	private Set discardedCMIDs = Collections.synchronizedSet(new TreeSet()); 
	
	/**
	 * Only way to obtain an instance, since the constructor is private.
	 */
	public static CMCache newCache(CMStore store)
	{
		return new CMCacheImpl(store);
	}
	
	/**
	 * Maps the string value of AdvancedSettings.IPF_AUDIT_SECURITY_OBJECTS to the numeric detail
	 * level handed to native code; any value not listed here resolves to 0.
	 */
	private static final HashMap ipfSecurityLevels = new HashMap();
	
	static
	{
		ipfSecurityLevels.put("camid", (new Integer(1)));
		ipfSecurityLevels.put("defaultName", (new Integer(2)));
		ipfSecurityLevels.put("namesOnlyPath", (new Integer(0)));
	}

	private CMCacheImpl(CMStore store)
	{
		super(store);
		if (!bLibraryLoaded)
		{
			loadLibrary();
		}
		//initialize once
		if (!bCacheInitialized)
		{
			// The flag is set before the native calls below, so a later construction skips this
			// block even when those calls fail.
			bCacheInitialized = true;
			try
			{
				// Native resources must exist before objects are added. A failure here is wrapped
				// as cmErrCache, logged and rethrown unchecked, which aborts this construction.
				CMCacheInitJNI();
				lockManager=new CMLockManager(new CMLockHandler());
			}
			catch(Exception e)
			{
				CMException cmex = new CMException(e, "cmErrCache");
				CMIndications.logException(cmex);
				throw new RuntimeException(cmex.toString());
			}

			//checks if tracing of CMCache is required
			if(CMIndications.logEnabled("Trace.CM.TCH", 10000))
			{
				try
				{
					// A failure to enable tracing is only logged; setup continues with tracing
					// off.
					CMCacheEnableLogging(true);
				}
				catch(CMCacheException e)
				{
					CMException cmex = new CMException(e, "cmErrCache");
					CMIndications.logException(cmex);
				}
			}
			
			try
			{
				// Gives native code the shared monitors. On failure the error is logged as
				// cmErrCacheNotThreadSafe and construction still completes.
				CMCacheSetSyncroObjects(
					synchronizeRead_, 
					synchronizeWrite_, 
					synchronizeTraverseFlag_, 
					synchronizeSymbolTable_, 
					synchronizeMLStringTable_, 
					synchronizeStoreIdTable_);
			}
			catch(CMCacheException e)
			{
				CMException cmex = new CMException(e, "cmErrCacheNotThreadSafe");
				CMIndications.logException(cmex);
			}
			// Applies the current audit level now. Registering as an observer lets updateSettings
			// re-apply it together with the recycling flag later.
			setIPFSecurityAuditLevel();
			AdvancedSettings.addObserver(this);
		}
	}
	
	private void setIPFSecurityAuditLevel()
	{
		// Reads the setting each time, so a changed AdvancedSettings value takes effect on the
		// next call.
		int levelSetting = getIPFSecurityAuditSetting();
		CMCacheSetIPFAuditDetailLevel(levelSetting);
	}
	
	private int getIPFSecurityAuditSetting()
	{
		// Example: "defaultName" gives 2 and "camid" gives 1. Any other value, including null,
		// finds no entry and yields 0.
		Integer setting = (Integer)ipfSecurityLevels.get(AdvancedSettings.IPF_AUDIT_SECURITY_OBJECTS);
		if(setting == null)
			return 0;
		else
			return setting.intValue();
	}	

	/**
	* look up for the name of the library and loads it
	*/ 
	public static void loadLibrary()
	{
		// Public and static, so it can be called before any instance exists; it shares the flag
		// the constructor checks.
		if (!bLibraryLoaded)
		{
			bLibraryLoaded = true;
			IConfiguration config = CMConfiguration.getConfig();
			String sLib = config.getInternalProp("CMCacheLib");
			// The internal property CMCacheLib overrides the library name. Without it the default
			// name is used.
			if (sLib == null)
					sLib = "CMCacheLib";

			try
			{
				// System.loadLibrary maps the bare name to a platform file name, such as
				// libCMCacheLib.so on Linux or CMCacheLib.dll on Windows.
				System.loadLibrary(sLib);
				CMIndications.CMTrace("cmLoadingCache", new CMException.Parm("Lib", sLib), new CMException.Parm("LibName", System.mapLibraryName(sLib)));
			}
			catch (java.lang.UnsatisfiedLinkError exLink)
			{
				// Link and security failures are logged with the mapped file name and the message;
				// the method still returns normally.
				CMException cmex = new CMException((Throwable)null, "cmLoadLibraryUnsatisifedLink",
							new CMException.Parm[]{
							new CMException.Parm("Lib", System.mapLibraryName(sLib)),
							new CMException.Parm("Msg", exLink.getLocalizedMessage())});
				CMIndications.logException(cmex);
			}
			catch (java.lang.SecurityException exLink)
			{
				CMException cmex = new CMException((Throwable)null, "cmLoadLibrarySecurityError",
							new CMException.Parm[]{
							new CMException.Parm("Lib", System.mapLibraryName(sLib)),
							new CMException.Parm("Msg", exLink.getLocalizedMessage())});
				CMIndications.logException(cmex);
			}
		}
	}

	/**
	* used for checking if a method is native
	*/ 
	public static boolean isNativeJNIMethod(String sMeth)
	{
		boolean bRet = false;
		if (sMeth.startsWith("CM"))
			bRet = true;

		return bRet;
	}

	/**	
	* removes all objects from the cache
	* if release_lib is true, NativeLibrary will be relased also
	*/
	public native int CMCacheInit(java.sql.ResultSet rs, int prev_object, boolean release_lib, String accManInitializeDocument, int maxObjects) throws CMCacheException;
	
	/** 
	* creates native resources
	* must be called before adding objects to cache 
	*/ 
	public native int CMCacheInitJNI() throws CMCacheException;
	
	/**
	* initialize table propertiesid-->table, using relationship class name 
	*/ 
	@Override
	public native int CMCacheInitReferenceTable(int property_id, java.sql.ResultSet rs) throws CMCacheException;

	/**
	 * Initialize the Cache locale with the specified values.
	 */
	@Override
	public native int CMCacheInitSystemLocale(int LCID, int MultibyteCodePage, int unicodeCodePage) throws CMCacheException;
	/**
	* create object based on information about it
	*/ 
	@Override
	public native int CMCacheCreateObject(int obj_id, String obj_name, int obj_class, boolean burstOutput, String objectID, int defaultformat, boolean hasPolicy, int owner, String search_path, boolean hasCredNamespaces, int locale_id, int format, boolean hasMessage) throws CMCacheException;

	/**
	* add the objects to the cache => make it persistent
	*/ 
	@Override
	public native int CMCacheCommitObject(int obj_id, int type, String storeId) throws CMCacheException;

	/**
	* delete object from cache 
	*/ 
	@Override
	public native int CMCacheDeleteObject(int obj_id) throws CMCacheException;

	/**
	* removes the object from the most-recently-used (MRU) list
	* allows its memory to be recycled, logically and physically deletes the object from the CMTree.
	 */
	private native int CMCacheDiscardObject(int obj_id) throws CMCacheException;

	/**
	 * Duplicate the obj_id object and return a new cmid object.
	 */
	@Override
	public native int CMCacheDuplicateObject(int obj_id, String objId, int new_obj_id) throws CMCacheException;
	
	/**
	* get name of the object 
	*/ 
	@Override
	public native String CMCacheGetName(int objId, int[] language) throws CMCacheException;
	
	/**
	* get an exact name orthe object 
	*/ 
	@Override
	public native String CMCacheGetExactName(int nInObjId, int nInLanguage) throws CMCacheException;
	
	/**
	* get an ArrayList of names of the object
	*/ 
	@Override
	public native void CMCacheGetAllNames(int obj_id, List<String> names, List<Integer> localeIds) throws CMCacheException;
	
	/**
	 * set value for the Names property for the object
	 * @param objId
	 * @param names
	 * @param locale_ids
	 * @throws CMCacheException
	 */
	@Override
	public native void CMCacheSetAllNames(int objId, List<String> id, List<Integer> localeIds);
	
	/**
	* get the name qualified path of the object 
	*/ 
	@Override
	public native String CMCacheGetNameOnlyPath(int obj_id, int[] target_lang) throws CMCacheException;	

	/**
	* get the search path of the object 
	*/ 
	@Override
	public native String CMCacheGetSearchPath(int objId, int[] language) throws CMCacheException;	
	
	@Override
	public native String CMCacheGetSecurityReference(int i_nObjId) throws CMCacheException;
	
	@Override
	public native boolean CMCacheValidateSecurityReference(int i_nObjId, String i_sIntrinsicPathIdentity) throws CMCacheException;
	
	@Override
	public native void CMCacheGetAncestors(int obj_id, int[] prefered_locales, List<String> names, List<String> namesPath, List<String> searchPath, List<String> ancestorsCMID) throws CMCacheException;
	
	@Override
	public native int[] CMCacheGetAncestorObjects(int obj_id) throws CMCacheException;

	@Override
	public native boolean CMCacheGetHasChildren(int i_ObjId) throws CMCacheException;
	
	@Override
	public native boolean CMCacheIsShortcut(int i_ObjId) throws CMCacheException;
	
	/**
	* get the cached objects so that they match the query conditions 
	*/ 
	@Override
	public native int CMCacheQuery(String path, int class_id, String name, String searchPath, List<String> accessManagerPrefs, trustedService controllingService, int action) throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied;

	/**
	* get the cached objects so that they match the query conditions 
	*/ 
	@Override
	public native int CMCacheQuery(int[] control_ids, int direct, String search, int class_id, int preferred_locale_id, ICacheAccessMan cam) throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied;

	/**
	* update string property
	*/ 
	@Override
	public native void CMCacheUpdateStringProperty(int obj_id, int property_id, String value, int locale) throws CMCacheException;

	/**
	* update integer property
	*/ 
	@Override
	public native void CMCacheUpdateIntProperty(int obj_id, int property_id, int value) throws CMCacheException;

	/**
	* update boolean property
	*/ 
	@Override
	public native void CMCacheUpdateBooleanProperty(int obj_id, int property_id, boolean value) throws CMCacheException;

	/**
	* determines whether the cached object is child of another cached object
	*/ 
	@Override
	public native boolean CMCacheIsChild(int obj_id, int obj_id_parent) throws CMCacheException;

	@Override
	public native void CMCacheEnableLogging(boolean bLogging) throws CMCacheException;

	@Override
	public native int CMCacheGetConfigurationObject(int obj_id) throws CMCacheException;

	@Override
	public native int CMCacheGetClass(int obj_id) throws CMCacheException;

	@Override
	public native boolean CMCacheIsObjectDisabled(int obj_id) throws CMCacheException;

	@Override
	public native boolean CMCacheIsObjectValid(int obj_id) throws CMCacheException;

	@Override
	public native boolean CMCacheIsObjectExternal(int obj_id) throws CMCacheException;

	@Override
	public native int CMCacheGetTypeOfChildren(int obj_id) throws CMCacheException;

	/**
	 * Called once, from the first construction, with the six static monitors.
	 */
	public native void CMCacheSetSyncroObjects(Object o_SynchronizeRead, Object o_SynchronizeWrite, Object o_SynchronizeTraverseFlag, Object o_SynchronizeSymbolTable, Object o_SynchronizeMLStringTable, Object o_SynchronizeStoreIdTable) throws CMCacheException;
	
	/**
	 * Terminates the CAMID cache management.
	 */
	public static native void CMCacheTerminateCAM(String i_sApplicationId) ;
	
	@Override
	public native boolean CMCacheSetStoreId(int nInCMID, String sInStoreId);
	
	@Override
	public native String CMCacheGetStoreId(int nInCMID, boolean isRegistryStoreId)  throws CMCacheException;
	
	/**
	 * get the value of the bolean property
	 */ 
	@Override
	public native boolean CMCacheGetBooleanProperty(int i_ObjID, int nKey);
	
	/**
	 * get the value of the integer property, 0 for no value
	 */ 
	@Override
	public native int CMCacheGetIntegerProperty(int i_ObjID, int nKey);
	
	@Override
	public native int CMCacheGetDefaultNameLocale(int i_ObjID, int i_localeLCIDs[]) throws CMCacheException;
	
	@Override
	public native boolean CMCacheIsChildOfClass(int i_ObjID, int i_classID) throws CMCacheException;
	
	@Override
	public native void CMCacheClear() throws CMCacheException;
	
	private native void CMCacheSetIPFAuditDetailLevel(int level);
	
	public native void CMCacheGetPerfNumbers(long[] numbers);
	
	@Override
	public native String CMCacheGetInternalCAMID(int i_ObjID, long bGetOne) throws CMException;

	@Override
	public native int CMCacheQuery(int[] control_ids, int query_mode, String name, int class_id, String external_id, String path, List<String> locales, trustedService controllingService, int access_action) throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied;

	@Override
	public native void CMCacheUpdateCachedProperty(int obj_id, int property_id, String value) throws CMCacheException;

	@Override
	public native void CMCacheUpdateParentFormat(int object, int childFormat);

	@Override
	public native boolean CMCacheReserveStoreId(int obj_id, String storeId);

	@Override
	public native void CMCacheUpdateStoreId(int obj_id, String storeId);

	@Override
	public native void CMCacheReleaseStoreId(int obj_id, String storeId);

	@Override
	public native int[] resolveStoreIDs(Collection<InternalStoreId> queryValues);

	@Override
	public native InternalStoreId getInternalStoreId(int cmId);

	@Override
	public native ICacheAccessMan newAccessMan(String thePassport);

	@Override
	public native ICacheAccessMan newCacheAccessMan(String thePassport, int noAccess, List<String> theProviderIds, List<String> theProviderNames, int providerId);

	@Override
	public native ICacheAccessMan newAdminAccessMan();

	@Override
	public native List<BaseCmObject> getAncestorInfo(int correlationID) throws CMException;

	@Override
	public native int initialize(ResultSet objects) throws CMCacheException;

	@Override
	public native int initialize(CMDbConnection conn) throws CMCacheException;

	@Override
	public native void initAccMan(String theClientPassport);

	@Override
	public native String getImplementation();

	@Override
	public native int CMCacheGetParent(int obj_id);

	@Override
	public native String CMCacheGenerateUniqueName(int objId);

	@Override
	public native void packageAccManName(int obj_id, String name, List<String> names, List<Integer> localeIds);

	@Override
	public native void markObjectDeleted(int obj_id);

	@Override
	public native int getVersionNumber(String stringId) throws CMCacheException;

	@Override
	public native int getVersionNumber(int objId);

	@Override
	public native int[] getVersionNumbers(InternalStoreId[] storeIds);

	@Override
	public native void incrementVersionNumber(int[] objIds);

	@Override
	public native int CMCacheGetTenantID(int objId);

	@Override
	public native int[] getTenantRootsUnder(int objId, Set<Integer> includeFolders);

	@Override
	public native int getPolicyObject(int obj_id);

	private native void CMCacheEnableIdRecycling(boolean recycle);

	/**
	 * Each call wraps the handle in a new query instance object.
	 */
	@Override
	protected CMCacheQueryInstance getCacheQueryInstance(int queryHandle) {
		return CMCacheQueryInstanceImpl.getInstance(queryHandle);
	}
	
	@Override
	public CMLockManager getLockManager() {
		// Shared static manager, the same object for every instance.
		return lockManager;
	}
	
	/**
	 * Acts only on ids that isValidNonRootCMID accepts. A native failure is logged rather than
	 * thrown, and the id is still recorded when remembering is on.
	 */
	public void discardCMID(int i_sCMID) {
		//validating CMID 
		if(isValidNonRootCMID(i_sCMID)) {
			try {
				// the following method removes given CMID from the memory and also from cache
				CMCacheDiscardObject(i_sCMID); 			
			} catch (Exception e) {
				CMIndications.logException(e);
			}
			// Checked at each call, so ids discarded while the setting is off are never recorded.
			if (AdvancedSettings.REMEMBERDISCARDEDCMIDS)
				discardedCMIDs.add(new Integer(i_sCMID));
		}
	}
	
	/**
	 * Only positive ids pass: 5 gives true, while 0 and -3 give false and are ignored by
	 * discardCMID.
	 */
	private boolean isValidNonRootCMID(int nCMID) {
		return nCMID > 0;
	}
	
	public Set getDiscardedCMIDs()
	{	
		// Read-only view backed by the live set, so ids discarded later also appear through it.
		return Collections.unmodifiableSet(discardedCMIDs);
	}
	
	public void enableIdRecycling(boolean recycle)
	{
		CMCacheEnableIdRecycling(recycle);
	}

	/**
	 * Re-reads two settings and pushes both to native code: the id recycling flag first, then the
	 * audit detail level.
	 */
	public void updateSettings()
	{
		enableIdRecycling(AdvancedSettings.CMCACHE_ENABLEIDRECYCLING);
		setIPFSecurityAuditLevel();
	}
	
	public int initialize(ResultSet rs, int prev_object, boolean release_lib, String accManInitializeDocument)
	  		throws CMCacheException
	{
		// The fifth argument is the configured object limit, so callers of this overload never
		// pass it themselves.
		int result = CMCacheInit(rs, prev_object, release_lib, accManInitializeDocument,
					AdvancedSettings.CMCACHE_MAX_OBJECTS);
		// Applied after native initialization, then the instance registers as a settings observer.
		enableIdRecycling(AdvancedSettings.CMCACHE_ENABLEIDRECYCLING);
		AdvancedSettings.addObserver(this);
		return result;
	}
}
