package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.query.ICacheQuery;
import com.norbevia.cm.cache.query.QueryObjectID_List;
import com.norbevia.cm.cache.query.QueryPathStep;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.store.CMCacheCallbacks;
import com.norbevia.cm.store.InternalStoreId;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

/**
 * This class defines the primary entry-point into the CM JCPI Cache
 */
public interface ICache {

  public static final String NORBEVIA_NAMESPACE_ID = "NorbeviaNamespaceID";
  public static final String CAM_LOCALE_ID = "CAMLocaleID";

  /**
   * Initializes the CM Cache and will load the it with contents of the classes table
   * @param cmcbs the callbacks for database access
   * @param classData the data about all of the possible classes in the content store
   * @return the return code from this initialization's attempt
   */
  int init (com.norbevia.cm.store.CMCacheCallbacks cmcbs, ResultSet classData);


  /**
   * Initializes the CM Cache
   * @param cmdbc connection to underlying  database
   * @param cmcbs the callbacks for database access
   * @return the return code from this initialization's attempt
   */
  public int init(CMDbConnection cmdbc, CMCacheCallbacks cmcbs);

  public void setUseAccessMan (boolean bUseAccessMan);

  public boolean ignoreInvalidTenantContainment ();

  public int initClassesTable (ResultSet classData);

  public void initSystemLocales(int systemLocale, int mappedSystemLocale, int camLocale);

  public void clearData ();

  /**
   * Retrieves the CAM ID locale used by CM Cache
   */
  @Deprecated
  public int getCamIdLocale ();

  /**
   * Retrieves the ICMCacheCallbacks interface for accessing the database
   * @return the interface for accessing the database using the callbacks
   */
  public CMCacheCallbacks getCMCallbacks ();

  /**
   * Determine the CM class id of certain content store entry
   * @param  className the name of the class that is to have the property on the class searched
   */
  public int getSpecialClassId (String className);

  /**
   * Gets the Special Id for an Object
   * @param  objectSubType  the type of special id desired
   * @return             the special id value
   */
  public int getSpecialId (String objectSubType);


  /**
   * This is an utility function used to render security reference
   */
  public String createSecurityRef(int objectId, long securityId);


  /**
   * This method creates a new object in the content store
   * @param parentId
   * @param classId
   * @param bNamed
   * @param bDisabled
   * @param bDefault
   * @param bExternalized
   * @param storeId
   * @param ownerId id of owner
   * @param securityId id of security object describing security
   * @param bSetupRole true if we are creating a Norbevia Group or Role
   * @return the internal ObjectID of the newly created content store entry
   */
  public int createObject (int parentId, String storeId, int classId,
                                   boolean bNamed, int securityId, boolean bDefault,
                                   Boolean bDisabled , String string1, boolean bExternalized,
                                   int ownerId, int typeId, boolean bSetupRole, boolean bNSAdmin);

  /**
   * Deletes an object in the content store
   * @param  objToDelete  the content store entry that is to be deleted
   * @param  bSetupRole the deleted object is a Norbevia Group Or Role
   * @return             the status of the operation
   */
  public int deleteObject (CacheEntry objToDelete, boolean bSetupRole, boolean bNSAdmin);

  /**
   * This method duplicates an object under a new newParentId
   * @param objectId
   * @param newStoreId
   * @param newParentId
   * @return the status of the operation
   */
  public int duplicateObject (int objectId, String newStoreId, int newParentId);


  /**
   * Retrieves root object of this content store configuration
   * @return             the root object of the content store
   */
  public int getConfigurationObject (int objectId);

  /**
   * This method determines if the object exists with the specified ObjectID
   * @param objectId the internal objectID of the content store entry
   * @return true if object with specified ID exists in cache
   */
  public boolean isObjectValid(int objectId);

  /**
   * This method retrieves the CacheEntry with specified ObjectID
   * @param objIdToFind the internal objectID of the content store entry to retrieve
   * @return the CacheEntry of the object with the specified objectID
   */
  public CacheEntry getObjectWithId (int objIdToFind);

  /**
   * This method retrieves the CacheEntry using the content store entry's StoreID
   * @param storeId the internal StoreID of the content store entry to retrieve
   * @return the CacheEntry of the object with the specified storeID
   */
  public CacheEntry getObjectWithStoreId (String storeId);

  /**
   * Retrieve existing object based on specified store id
   * @param storeId object being searched
   * @return entry found or null
   */
  public CacheEntry getObjectWithStoreId(InternalStoreId storeId);

  /**
   * This method links two objects so that the parent object contains a member reference to child
   * @param parentId the internal ObjectID of the content store entry that is to be the parent of the link
   * @param addObjectId the internal ObjectID of the content store entry that is to be added (as a member) to the parent
   * @param bPrimary if the added object is to be a primary parent or secondary reference
   */
  public void linkObject (int parentId, int addObjectId, boolean bPrimary, String storeId);

  /**
   * This method determines if the current user is the owner of this object
   * @param objectId the internal objectID of the content store entry
   * @return true if this is the current object's owner
   */
  boolean currentUserIsObjectOwner (int objectId);

  /**
   * executes the last search request received
   * @param queryHandle the handle to the query
   * @param lockHandle the lock handler to use for the query
   */
  int executeLastFunction (int queryHandle, int lockHandle);

  /**
   * allocates a query handle for this query
   * @return the current handle
   */
  public int allocateQueryHandle ();

  /**
   * begins a new cache read. This ensures that the cache mutex is held the whole time until
   * end cache read is called.
   * @return CMC_OK or an error indicating the search could not be started
   */
  public int beginCacheRead ();

  /**
   * ends a new cache read. This ensures that the cache mutex is released the whole time until
   */
  public void endCacheRead ();

  /**
   * retrieves the list of children of the specified object and adds them to the specified results list
   * @param query the query object being executed.
   * @param objparentId the internal ObjectID of the content store entry to be used as the root of the search
   * @param results the list of content store entries
   * @param currentStep the current query step
   * @param policy the existing cached AccessPolicy for this query (if any)
   */
  boolean getChildrenOf (ICacheQuery query, int objparentId, QueryObjectID_List results, QueryPathStep currentStep, PolicyCacheEntry policy);

  /**
   * searches all the content store entries that meet the specified search criteria
   * and populates the specified results list
   * @param camIds the set of CAM Ids (as an array) that represents the eventual set of results of the search
   * @param results the list of content store entries that meet the specified criteria
   * @param accessMan the current access manager interface to use to determine object accessibility
   * @param namespacePolicy the cached AccessPolicy (if any) for the current query
   */
  void getDataSources(int[] camIds, QueryObjectID_List results, ICacheAccessMan accessMan, PolicyCacheEntry namespacePolicy);

  /**
   * searches all the content store entries that meet the specified search criteria
   * and populates the specified results list
   * @param camIdSplits the set of CAM Ids that represents the eventual set of results of the search
   * @param queryInfo the query object for this search
   * @param results the list of content store entries that meet the specified criteria
   * @param accessMan the current access manager interface to use to determine object accessibility
   * @param namespacePolicy the cached AccessPolicy (if any) for the current query
   */
  void getDataSources(String camIdSplits, int queryInfo, QueryObjectID_List results, ICacheAccessMan accessMan, PolicyCacheEntry namespacePolicy);

  /**
   * retrieves the query for the specified handle
   * @param queryHandle the handle to the query
   * @return the query
   */
  ICacheQuery getQuery (int queryHandle);

  /**
   * searches all the content store entries that meet the specified search criteria
   * and populates the specified results list
   * @param queryPath the query string used for the search
   * @param objectId the internal ObjectID of the content store entry which is to be the root of the search
   * @param options escape,nested query, Prefs Info, exact match, case sensitive, allowed data sources
   * @param accessMan the current access manager interface to use to determine object accessibility
   * @return an integer indicating the result of the search
   */
  int query (String queryPath, int objectId, int locale, int options, ICacheAccessMan accessMan);

  /** release query handle
   *  @param queryHandle the handle to the query
   */
  void releaseQueryHandle (int queryHandle);

  /**
   * retrieves all of the children of the specified content store entry
   * @param objparentId the internal ObjectID of the content store entry
   * @param childObjects the list of content store entry which are children of objparentId
   * @param policy the existing cached AccessPolicy for this query (if any)
   */
  void getAllChildrenOf (int objparentId, QueryObjectID_List childObjects, PolicyCacheEntry policy);

  void getAllNames (CacheEntry entry, List<String> names, List<Integer> locales);

  /**
   * retrieves the value of the specific boolean property for the specified content store entry
   * @param objectId the internal ObjectID of the content store entry
   * @param propertyId the id of the property
   * @return the value of the specified property on the specified entry
   */
  boolean getBooleanProperty (int objectId, int propertyId);

  /**
   * retrieves the NAME locale for the specified content store entry
   * @param objId the internal ObjectID of the content store entry
   * @param localeId the locale
   * @return the NAME locale for the specified content store entry
   */
  public int getDefaultNameLocale (int objId, int[] localeId);

  /**
   * retrieves the exact name of the specified content store disregarding case sensitivity
   * @param objectId the internal ObjectID of the content store entry
   * @param localeId the locale to use for the request
   * @return the exact name of the specified content store entry
   */
  String getExactName(int objectId, int localeId);

  public boolean getHasChildren (int objId);

  /**
   * retrieves the value of the specific integer/long property for the specified content store entry
   * @param objectId the internal ObjectID of the content store entry
   * @param propertyId the id of the property
   * @return the value of the specified property on the specified entry
   */
  int getIntegerProperty (int objectId, int propertyId);

  /**
   * retrieves the name of the specified content store entry
   * @param objectId the internal ObjectID of the content store entry
   * @param localeId the locale to use for the request
   * @return the name of the specified content store entry
   */
  String getName(int objectId, int[] localeId);

  String getName(CacheEntry objId, int[] localeId);

  void getParentsPath (int objParentId, List<CacheEntry> upperLevel);

  /**
   * retrieves the "names only" path of the specified content store entry
   * @param objectId the internal ObjectID of the content store entry
   * @param localeId the locale to use for the request
   * @return the names only path of the specified content store entry
   */
  String getNameOnlyPath(int objectId, int[] localeId);

  /**
   * retrieves the policy object which is effective for the specified content store object
   * @param objectId the internal ObjectID of the content store entry
   * @return the ObjectID of the effective policy
   */
  public int getPolicyObject (int objectId);


  /**
   * Retrieves the search path from the object specified to the root of the content store
   * @param objectId the internal ObjectID of the content store entry
   * @param localeArr the locales to use for the search path
   * @return the full search path for the specified content store entries
   */
  String getSearchPath(int objectId,int [] localeArr);

  /**
   * retrieves the security reference for the specified content store object
   * @param objectId the internal ObjectID of the content store entry
   * @return the security reference of the specified entry
   */
  String getSecurityReference(int objectId);

  /**
   * retrieves the internal StoreID that uniquely identifies the specified content store entry in the database
   * @param entry the CacheEntry for the specified content store entry
   * @param bNewStoreIDFormat indicates whether the new format of storeId should be used
   * @return the internal storeID for the specified content store entry
   */
  String getStoreId (CacheEntry entry, boolean bNewStoreIDFormat);

  /**
   * retrieves the value of the specific string property for the specified content store entry
   * @param objectId the internal ObjectID of the content store entry
   * @param propertyId the id of the property
   * @param valueLength the length of the returned string
   * @return the value of the specified property on the specified entry
   */
  String getStringProperty (int objectId, int propertyId, int[] valueLength);

  /**
   * this internal method retrieves the class id of the children that can exist under the given content store object
  * @param objparentId the internal ObjectID of the content store entry
   * @return the ClassID of the children that this objectId can hold
   */
  int getTypeOfChildren(int objparentId);

  /**
   * This method determines if a content store object is an ancestor of another content store object
   * @param objectId the internal ObjectID of the content store entry
   * @param objparentId the internal ObjectID of the content store entry
   * @return true if objparentId is an ancestor of objectId
   */
  boolean isAncestor(int objparentId, int objectId);


  /**
   * this method determines if the specified content store object is of a particular class
   * @param objectId the internal ObjectID of the content store entry
   * @param queryType the internal class ID of the type to validate the content store object against
   * @return true if the objectId represents the specified class
   */
  public boolean isChildOfClass (int objectId, int queryType);

  public boolean isNorbeviaGroupOrRole (int objectId);

  public boolean isNorbeviaGroupOrRole (CacheEntry entry);

  /**
   * determines if specified content store object is marked as disabled
   * @param objectId the internal ObjectID of the content store entry
   * @return true if object is marked as disabled
   */
  public boolean isObjectDisabled (int objectId);

  /**
   * determines if specified content store object is marked as external
   * @param objectId the internal ObjectID of the content store entry
   * @return true if the object is marked as external
   */
  public boolean isObjectExternal (int objectId);

  public void setAllNames (int objectId, List<String> names, List<Integer> locales);

  public boolean setStoreId (int entryId, String value);

  /**
   * Reserves the store id for the object; releaseStoreId partly undoes this.
   */
  boolean reserveStoreId(int objId, String storeId);

  void updateStoreId (int objId, String storeId);

  /**
   * Partially reverts the reserveStoreId operation
   * @param objId object to be released
   * @param storeId store id to be released
   */
  void releaseStoreId (int objId, String storeId);

  /**
   * Resolve StoreIDs into CAMIDs
   * @param storeIDs store ids
   * @return array of CAMIDs
   */
  public int[] resolveStoreIDs (Collection<com.norbevia.cm.store.InternalStoreId> storeIDs);

  // Helper routine
  InternalStoreId getInternalStoreId(int objId);

  public void updateBooleanProperty (int objId, int propertyId, boolean bValue);

  public void updateIntProperty (int objId, int propertyId, int iValue);

  public void updateStringProperty (int objId, int propertyId, String value, int iLength);

  /**
   * Updates the child of specified objectId to indicate the presence of a query object
   * @param objId object to be updated
   * @param dataType type of object
   */
  public void updateParentFormat(int objId, int dataType);

  /**
   * Changes entry to use entry that has different objectId.
   * @param dstId id of the entry to change to
   * @param srcEntry entry to change from
   */
  public void changeEntryId (int dstId, CacheEntry srcEntry);

  /**
   * This routine returns the global lock manager for this CM API
   * @return ILockManager interface pointer
   */
  public ICMLockManager getLockManager();

  /**
   * This method retrieves the class name of the specified content store entry
   * @param objectId the internal ObjectID of the content store entry
   * @return the class name of the specified object
   */
  String getClassName(int objectId);

  String getSearchPath(int objectId);

	/**
	 * Returns the entry cached under the key for this property type.
	 */
	public abstract CacheEntry quickLookup(CachedProperty type, String qlkey);

  public void setQuickLookupValue(CachedProperty type, String key, CacheEntry ptr);

  /**
   * The monitor that guards lock bookkeeping for the cache.
   */
  Object getLockMutex();

  String getCachedProperty(int fkey);

  /**
   * Track global locks
   * @return debug data structure with lock counts
   */
  public CacheLockCounts getLockCounts();

  /**
   * returns the personal data sources matching the specified path
   * @param personalPath the path to be searched
   * @param queryInfo the query information
   * @param childObjects list into which results are placed
   * @param accessMan a pointer to the ICacheAccessMan
   * @param namespacePolicy a pointer to the PolicyCacheEntry
   */
  void getPersonalDataSources(String personalPath, int queryInfo, QueryObjectID_List childObjects, ICacheAccessMan accessMan, PolicyCacheEntry namespacePolicy);

  List<CacheEntry> getParents( CacheEntry entry );

  List<CacheEntry> getParents( int objectId );


  /*
   * Generates a unique name for the specified object
   *
   * @param objIdToFind id of the object
   * @return String representing unique name
   */
  public String generateUniqueName( int objIdToFind );


  /**
   * This routine builds a name from a default CAM name used by a CAM provider.
   *
   * @param entry CacheEntry of the object for which names are being built for
   * @param defaultName CAM default name for object
   * @param namesArr format returned by ICacheBrowse.getAllNames
   * @param locales format returned by ICacheBrowse.getAllNames
   */
  void buildNameFromCAMDefaultName(CacheEntry entry, String defaultName, List<String> namesArr, List<Integer> locales);

  boolean isObjectValid(CacheEntry entry);

  public LastEntryCache getLastEntryCache();

  UniqueNameGenerator getUniqueNameGenerator();

  public CachedProperty getCachedPropertyType(int propertyId);

  public abstract AAAProvider getAAAProvider();
}
