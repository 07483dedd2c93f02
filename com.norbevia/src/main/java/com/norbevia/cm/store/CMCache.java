package com.norbevia.cm.store;

import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.locking.CMLockHandlerDenied;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.trustedServices.trustedService;
import com.norbevia.cm.util.CMIPFData;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * CM Policy Cache object - the core of the C code module.
 * 
 */
public interface CMCache extends CMCacheCallbacks
{
    //enums:
    public static final int VERSION_UNKNOWN = -1;

    /**
     * Marks an object id that does not refer to a cached object; it shares the value -1 with
     * VERSION_UNKNOWN, so the two must not be told apart by value alone.
     */
    public static final int INVALID_CMID = -1;

    /**
     * The root object has cache id 0, so any valid object id is zero or greater.
     */
    public static final int ROOT_CMID = 0;

    /**
     * Number of slots in the performance counter array; the CACHE_PERF_ indexes below run from 0
     * to 7 and a new counter means raising this count.
     */
    public static final int CACHE_PERF_MAXNUMBERS = 8;

    /**
     * The CACHE_PERF_ values are array indexes into the performance counters, not bit flags.
     */
    public static final int CACHE_PERF_OBJECT_TOTALSIZE = 0;

    public static final int CACHE_PERF_SYMBOLS_TOTALSIZE = 1;

    public static final int CACHE_PERF_OBJECTS_TOTAL = 2;

    public static final int CACHE_PERF_NUM_ALLOCATED_QUERIES = 3;

    public static final int CACHE_PERF_CHECKACCESS_MEMORY_ALLOCATED = 4;

    public static final int CACHE_PERF_TEMPORARY_MEMORY_ALLOCATED = 5;

    public static final int CACHE_PERF_QUERY_MEMORY_ALLOCATED = 6;

    public static final int CACHE_PERF_LOCKMANAGER_MEMORY_ALLOCATED = 7;

    /**
     * Selects which reference table CMCacheInitReferenceTable fills from its result set.
     */
    public static final int REFTABLE_CLASSES = 0;

    public static final int REFTABLE_LOCALES = 1;

    /**
     * The QPROPERTY_ values pick the property read by the query property calls; the value 2 is not
     * assigned, so the numbering has a gap.
     */
    public static final int QPROPERTY_NAME = 0;

    public static final int QPROPERTY_ISBURSTOUTPUT = 1;

    /**
     * Follows QPROPERTY_ISBURSTOUTPUT with 3 rather than 2, so these ids cannot be treated as a
     * dense index.
     */
    public static final int QPROPERTY_CLASS = 3;

    public static final int QPROPERTY_HASSECURITY = 4;

    public static final int QPROPERTY_PARENT = 5;

    public static final int QPROPERTY_DISABLED = 6;

    public static final int QPROPERTY_SEARCHPATH = 7;

    public static final int QPROPERTY_EXTERNALID = 8;

    public static final int QPROPERTY_HASCREDNAMESPACES = 9;

    public static final int QPROPERTY_DISPATCHERPATH = 10;

    public static final int QPROPERTY_LOCALE = 11;

    public static final int QPROPERTY_FORMAT = 12;

    public static final int QPROPERTY_HASMESSAGE = 13;

    public static final int QPROPERTY_DEPLOYEDOBJECTUSAGE = 14;

    public static final int QPROPERTY_HASRECIPIENTS = 15;

    public static final int QPROPERTY_HASRECIPIENTSEMAIL = 16;

    public static final int QPROPERTY_OWNER = 17;

    public static final int QPROPERTY_TENANTID = 18;

    /**
     * The QPPREDICATE_ values are a separate numbering from QPROPERTY_ and overlap it, so a
     * predicate id must not be passed where a property id is expected.
     */
    public static final int QPPREDICATE_INVALID = 0;

    public static final int QPPREDICATE_CLASS = 1;

    public static final int QPPREDICATE_ISBURSTOUTPUT = 2;

    public static final int QPPREDICATE_HASCHILDREN = 3;

    public static final int QPPREDICATE_NAME = 4;

    public static final int QPPREDICATE_DISPATCHERPATH = 5;

    public static final int QPPREDICATE_FUNCTION_PERMISSION = 6;

    /**
     * The FUNCTION_ predicates name query functions rather than plain properties.
     */
    public static final int QPPREDICATE_FUNCTION_HASPOLICY = 7;

    public static final int QPPREDICATE_FUNCTION_LAST = 8;

    public static final int QPPREDICATE_ID = 9;

    public static final int QPPREDICATE_HASMESSAGE = 10;

    public static final int QPPREDICATE_DEPLOYEDOBJECTUSAGE = 11;

    public static final int QPPREDICATE_HASRECIPIENTS = 12;

    public static final int QPPREDICATE_HASRECIPIENTSEMAIL = 13;

    public static final int QPPREDICATE_TASKID = 14;

    public static final int QPPREDICATE_EVENTID = 15;

    public static final int QPPREDICATE_DOCUMENTID = 16;

    public static final int QPPREDICATE_TENANTID = 17;

    /**
     * Tri-state disabled flag: 0 means the value comes from an ancestor, so only 1 and 2 are
     * explicit settings.
     */
    public static final int DISABLEDVALUE_INHERITED = 0;

    public static final int DISABLEDVALUE_TRUE = 1;

    public static final int DISABLEDVALUE_FALSE = 2;

    /**
     * Format value meaning no output format is set; 0xFF is 255, outside the range used by real
     * formats here.
     */
    public final static int OUTPUTFORMAT_NULL = 0xFF;

    /**
     * The QACTION_ values are sequential codes, not bits, so they must not be combined with OR.
     */
    public final static int QACTION_QUERY = 0x00;

    public final static int QACTION_ADD = 0x01;

    public final static int QACTION_DELETE = 0x02;

    /**
     * Copy and move each have a separate source and target code because the access check differs
     * for each side.
     */
    public final static int QACTION_COPY_SRC = 0x03;

    public final static int QACTION_MOVE_SRC = 0x04;

    public final static int QACTION_COPY_TARGET = 0x05;

    public final static int QACTION_MOVE_TARGET = 0x06;

    public final static int QACTION_UPDATE = 0x07;

    /**
     * A separate code from QACTION_DELETE so a forced delete can be handled apart from an ordinary
     * one.
     */
    public final static int QACTION_DELETE_FORCE = 0x08;

    /**
     * The ACCESS_ values are single bits (1, 2, 4, 8, 16, 32) and are OR-ed into one access mask;
     * for example read plus write gives 5.
     */
    public final static int ACCESS_READ = 1;

    public final static int ACCESS_TRAVERSE = 2;

    public final static int ACCESS_WRITE = 4;

    public final static int ACCESS_SETPOLICY = 8;

    public final static int ACCESS_EXECUTE = 16;

    /**
     * Disabled is carried as a bit in the same mask as the real permissions.
     */
    public final static int ACCESS_DISABLED = 32;

    //
    // Types of children for a query instance
    //
    public static final int CHILDREN_NONE = 0x00;

    /**
     * The CHILDREN_ values are bits and may be combined, as returned by CMCacheGetTypeOfChildren;
     * CHILDREN_NONE (0) means no bit is set.
     */
    public static final int CHILDREN_BURST_ONLY = 0x01;

    public static final int CHILDREN_BURST_MIXED = 0x02;

    public static final int CHILDREN_NONBURST = 0x04;

    /**
     * The three IPF_SECURITY_LEVEL identifiers are fixed strings compared as given, and are not
     * translated.
     */
    public static final String IPF_SECURITY_LEVEL_NAME_ONLY_PATH_IDENTIFIER = "namesOnlyPath"; //$NON-NLS-1$

    public static final String IPF_SECURITY_LEVEL_CAMID_IDENTIFIER = "camid"; //$NON-NLS-1$

    public static final String IPF_SECURITY_LEVEL_DEFAULT_NAME_IDENTIFIER = "defaultName"; //$NON-NLS-1$

    
    /**
     * Owner sentinels: -1 means the object has no owner and -2 means the owner is not known, so
     * both must be checked before treating an owner as an object id.
     */
    public static final int OWNER_NONE = -1;

    /**
     * Kept distinct from OWNER_NONE so that a missing owner is not confused with an unresolved
     * one.
     */
    public static final int OWNER_UNKNOWN = -2;

    /**
     * Inserts translated values from the result set.
     * 
     * @param table_type
     *            The reference table type
     * @param rs
     *            The values to add
     * @return count of added values
     */
    public int CMCacheInitReferenceTable(int table_type, ResultSet rs) throws CMCacheException;

    /**
     * Sets the system locale.
     */
    public int CMCacheInitSystemLocale(int locale_id, int locale_format_id, int router_config) throws CMCacheException;

    /**
     * Creates an object with given parameters.
     * 
     * @param obj_id
     *            object id
     * @param obj_name
     *            The name of the object
     * @param obj_class
     *            The class id of the object
     * @param burstOutput
     *            indicates if this object is a burst output (has at least one burstable ancestor_ up to this one)
     * @param objectID
     *            the external ID of this cm object
     * @param owner
     *            the owner of this object
     * @param search_path
     *            The search path of this object
     * @param hasCredNamespaces
     *            whether this object has credential namespaces associated with it
     * @param locale_id
     *            The preferred locale
     * @param format
     *            the default disabled of the object
     * @param hasMessage
     *            Whether this object has some message associated in its storage
     */
    public int CMCacheCreateObject(int obj_id, String obj_name, int obj_class, boolean burstOutput, String objectID,
            int defaultformat, boolean hasPolicy, int owner, String search_path, boolean hasCredNamespaces,
            int locale_id, int format, boolean hasMessage) throws CMCacheException;

    /**
     * Commits an operation on an object.
     * 
     * @param operation
     *            The operation to commit
     * @param obj_id
     *            parent object id
     * @param new_obj_id
     *            object id
     */
    public int CMCacheCommitObject(int operation, int obj_id, String new_obj_id) throws CMCacheException;

    /**
     * Removes an object from C cache.
     * 
     * @param obj_id
     *            object id
     */
    public int CMCacheDeleteObject(int obj_id) throws CMCacheException;

    /**
     * Duplicates an object with given parameters.
     * 
     * @param obj_id
     *            parent object id
     * @param objId
     *            The external cm object id
     * @param new_obj_id
     *            object id
     */
    public int CMCacheDuplicateObject(int obj_id, String objId, int new_obj_id) throws CMCacheException;

    /**
     * Retrieves object name for given object.
     * 
     * @param obj_id
     *            object id
     * @return object name
     */
    public String CMCacheGetName(int obj_id, int[] prefered_locales) throws CMCacheException;

    /**
     * Retrieves object name for a specified locale.
     * 
     * @param obj_id
     *            The object id
     * @param locale_id
     *            The locale id
     * 
     * @return The name associated with the requested locale (exact match).
     */
    public String CMCacheGetExactName(int obj_id, int locale_id) throws CMCacheException;

    /**
     * Retrieves all the names for the object.
     * 
     * @param obj_id
     *            The object id.
     * @param names
     *            Receives the related names
     */
    public void CMCacheGetAllNames(int obj_id, List<String> names, List<Integer> localeIds) throws CMCacheException;

    /**
     * Packages names of an object in the format of locale;name;locale;name;...
     */
    public void CMCacheSetAllNames(int objId, List<String> id, List<Integer> localeIds);

    /**
     * Retrieves the internal CAMID of the given object id
     * 
     * @param obj_id
     *            object id
     * @param cmID
     *            The CMID
     * @return The internal CAMID
     */
    public String CMCacheGetInternalCAMID(int obj_id, long cmID) throws CMException;

    /**
     * Retrieves name only path for given object.
     * 
     * @param obj_id
     *            object id
     * @param prefered_locales
     *            preferred locales
     * @return path all names
     */
    public String CMCacheGetNameOnlyPath(int obj_id, int[] prefered_locales) throws CMCacheException;

    /**
     * Retrieves searchPath for given object.
     * 
     * @param obj_id
     *            object id
     * @return searchPath
     */
    public String CMCacheGetSearchPath(int obj_id, int[] prefered_locales) throws CMCacheException;

    /**
     * Retrieves the security reference for given object.
     * 
     * @param obj_id
     *            object id
     * @return Security reference
     */
    public String CMCacheGetSecurityReference(int obj_id) throws CMCacheException;

    /**
     * Validates whether the specified security reference has the same represention of all the ACE ancestors'.
     * 
     * @param obj_id
     *            object id
     * @param secRef
     *            security reference value to be verified
     * @return Whether the specified security reference has the same represention of all the ACE ancestors'.
     */
    public boolean CMCacheValidateSecurityReference(int obj_id, String secRef) throws CMCacheException;

    /**
     * Retrieves ancestors for given object.
     * 
     * @param obj_id
     * @param prefered_locales
     * @param names
     * @param namesPath
     * @param searchPath
     * @param ancestorsCMID
     */
    public void CMCacheGetAncestors(int obj_id, int[] prefered_locales, List<String> names, List<String> namesPath,
            List<String> searchPath, List<String> ancestorsCMID) throws CMCacheException;

    /**
     * Retrieves object ancestors.
     * 
     * @param obj_id
     *            object id
     * @return objects
     */
    public int[] CMCacheGetAncestorObjects(int obj_id) throws CMCacheException;

    /**
     * Retrieves info about object's children.
     * 
     * @param obj_id
     *            object id
     * @return whether object has at least 1 child
     */
    public boolean CMCacheGetHasChildren(int obj_id) throws CMCacheException;

    /**
     * Queries cache for shorcut specific property.
     * 
     * @param obj_id
     *            object id
     */
    @Deprecated
    public boolean CMCacheIsShortcut(int obj_id) throws CMCacheException;

    /**
     * Find query objcets.
     * 
     * @param path
     *            The path of the object to query
     * @param action
     *            The access action
     * 
     * @return The query instance handle
     */
    public int CMCacheQuery(String path, int class_id, String name, String searchPath, List<String> accessManagerPrefs,
            trustedService controllingService, int action) throws CMCacheException, CMCacheAccessDenied,
            CMLockHandlerDenied;

    /**
     * Find query objects.
     * 
     * @param control_ids
     *            The control ids under which to search
     * @param direct
     *            If true, search only the children of the control
     * @param search
     *            The search term to match to objects
     * @param class_id
     *            The class ids to query, currently a single class or -1 for all classes
     * @param preferred_locale_id
     *            The preferred locales to use for matching
     * @param cam
     *            The access manager to use
     * 
     * @return The query instance handle
     */
    public int CMCacheQuery(int[] control_ids, int direct, String search, int class_id, int preferred_locale_id,
            ICacheAccessMan cam) throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied;

    /**
     * Find query objects.
     * 
     * @param control_ids
     *            The control ids under which to search
     * @param query_mode
     *            Indicates how the query should behave
     * @param class_id
     *            The object class id to match
     * @param external_id
     *            The external id to match
     * @param path
     *            The search path to match
     * @param locales
     *            Array of locale names to match
     * @param access_action
     *            The access action
     * 
     * @return The query instance handle
     */
    public int CMCacheQuery(int[] control_ids, int query_mode, String name, int class_id, String external_id,
            String path, List<String> locales, trustedService controllingService, int access_action)
            throws CMCacheException, CMCacheAccessDenied, CMLockHandlerDenied;

    /**
     * Update an object prpoerty.
     * 
     * @param obj_id
     *            The object to modify
     * @param value
     *            The new value
     * @param property_id
     *            The id of the property to update
     */
    public void CMCacheUpdateStringProperty(int obj_id, int property_id, String value, int locale)
            throws CMCacheException;

    /**
     * Update an object prpoerty.
     * 
     * @param obj_id
     *            The object to modify
     * @param value
     *            The new value
     */
    public void CMCacheUpdateIntProperty(int obj_id, int property_id, int value) throws CMCacheException;

    /**
     * Update an object prpoerty.
     * 
     * @param obj_id
     *            The object to modify
     * @param value
     *            The new value
     */
    public void CMCacheUpdateBooleanProperty(int obj_id, int property_id, boolean value) throws CMCacheException;

    /**
     * Update an object prpoerty.
     * 
     * @param obj_id
     *            The object to modify
     * @param value
     *            The new value
     */
    public void CMCacheUpdateCachedProperty(int obj_id, int property_id, String value) throws CMCacheException;

    /**
     * updates the default format of the given parent if the child format is more restrictive. -1 for delete and '/'
     * for 'set default object'
     * 
     * @param object
     * @param childFormat
     */
    public void CMCacheUpdateParentFormat(int object, int childFormat);

    /**
     * Checks if an object is a child of another.
     * 
     * @param obj_id1
     *            the first object id
     * @param obj_id2
     *            the second object id
     */
    public boolean CMCacheIsChild(int obj_id1, int obj_id2) throws CMCacheException;

    /**
     * Enable or disable logging of query operations.
     * 
     * @param enable
     *            True if logging should be enabled, false otherwise
     */
    public void CMCacheEnableLogging(boolean enable) throws CMCacheException;

    /**
     * Get the configuration object id.
     * 
     * @param obj_id
     *            The object to get the id for
     * 
     * @return The object id of the configuration, -1 if no configuration
     */
    public int CMCacheGetConfigurationObject(int obj_id) throws CMCacheException;

    /**
     * Get the cmobject class for the specified object.
     * 
     * @param obj_id
     *            The object id to test
     * 
     * @return The object class id
     */
    public int CMCacheGetClass(int obj_id) throws CMCacheException;

    /**
     * Checks whether an object is disabled or not.
     * 
     * @param obj_id
     *            The object id
     */
    public boolean CMCacheIsObjectDisabled(int obj_id) throws CMCacheException;

    /**
     * Checks whether an object is valid/invalid.
     * 
     * @param obj_id
     *            The object id
     */
    public boolean CMCacheIsObjectValid(int obj_id) throws CMCacheException;

    /**
     * Checks whether an object is external or not.
     * 
     * @param obj_id
     *            The object id
     */
    public boolean CMCacheIsObjectExternal(int obj_id) throws CMCacheException;

    /**
     * Reserves a store id for an object.
     * 
     * @param obj_id
     *            The object id
     */
    public boolean CMCacheReserveStoreId(int obj_id, String storeId);

    /**
     * The store id methods work as a set: reserve, then set or update, and release; a reserved id
     * that is never released may stay held.
     */
    public boolean CMCacheSetStoreId(int obj_id, String storeId);
    
    public void CMCacheUpdateStoreId(int obj_id, String storeId);

    public void CMCacheReleaseStoreId(int obj_id, String storeId);
    
    /**
     * Maps store ids to cache ids, returning one int per input in the collection's iteration
     * order.
     */
    public int[] resolveStoreIDs(Collection<InternalStoreId> queryValues);
    
    /**
     * Reverse lookup from a cache id to its store id.
     */
    public InternalStoreId getInternalStoreId(int cmId);
    
    /**
     * Gets the store id value from an object.
     * 
     * @param obj_id
     *            The object id
     * @param canWait
     *            Whether to wait to get a storeId.
     */
    public String CMCacheGetStoreId(int obj_id, boolean canWait) throws CMCacheException;

    /**
     * Checks whether an object has children or not.
     * 
     * @param obj_id
     *            The object id
     */
    public int CMCacheGetTypeOfChildren(int obj_id) throws CMCacheException;

    /**
     * Retrieves whether object has specified property or not.
     * 
     * @param obj_id
     *            The object id
     * @param property
     *            The property
     */
    public boolean CMCacheGetBooleanProperty(int obj_id, int property);

    /**
     * Retrieves integer property value for an object.
     * 
     * @param obj_id
     *            The object id
     * @param property
     *            The property
     * @return
     */
    public int CMCacheGetIntegerProperty(int obj_id, int property);

    /**
     * @param objectID
     * @param prefered_locales
     * @return
     */
    public int CMCacheGetDefaultNameLocale(int objectID, int[] prefered_locales) throws CMCacheException;

    /**
     * @param child
     * @param parent
     * @return
     */
    public boolean CMCacheIsChildOfClass(int child, int parent) throws CMCacheException;

    /**
     * Clears all cached objects; anything holding ids or query handles from before the call must
     * not rely on them afterward.
     */
    public void CMCacheClear() throws CMCacheException;

    /**
     * Unlike CMCacheGetHasChildren, this declares no checked exception.
     */
    public boolean ObjectHasChildren(int id);

    /**
     * Decides whether filtering for these objects is pushed to the database instead of being done
     * in the cache.
     */
    public boolean useDBFiltering(int[] obj_ids) throws CMCacheException;

    /**
     * @param indexSrc
     * @param indexDest
     * @return
     * @throws CMException
     * @throws CMConfigurationException
     */
    public ResultSet getObjects(int indexSrc, int indexDest) throws CMStoreNotAvailable, CMException,
            CMConfigurationException;

    /**
     * @param indexSrc
     * @return
     * @throws CMException
     * @throws CMConfigurationException
     */
    public ResultSet getChildObjects(int indexSrc) throws CMStoreNotAvailable, CMException, CMConfigurationException;

    /**
     * @param thePassport
     * @return
     */
    public ICacheAccessMan newAccessMan(String thePassport);

    /**
     * @param thePassport
     * @param noAccess
     * @return
     */
    public ICacheAccessMan newCacheAccessMan(String thePassport, int noAccess, List<String> theProviderIds,
            List<String> theProviderNames, int providerId);
    
    /**
     * @return
     */
    public ICacheAccessMan newAdminAccessMan();
    
    /**
     * @param searchPath
     * @param action
     * @return
     */
    public CMCacheQueryInstance executeAdminQuery(ICMStorePath searchPath, int action) throws CMCacheException,
            CMCacheAccessDenied, CMException;

    /**
     * @param searchDetails
     * @param action
     * @return
     */
    public CMCacheQueryInstance executeQuery(ICMStorePath searchDetails, int action) throws CMCacheException,
            CMCacheAccessDenied, CMException;

    /**
     * @param searchDetails
     * @param action
     * @param accMan
     * @return
     */
    public CMCacheQueryInstance executeQuery(ICMStorePath searchDetails, int action, ICacheAccessMan accMan)
            throws CMCacheException, CMCacheAccessDenied, CMException;

    /**
     * @param caminObjects
     * @param action
     * @param storePath
     * @param op
     * @return
     */
    public CMCacheQueryInstance executeAdminQuery(int[] caminObjects, int action, ICMStorePath storePath, int op)
            throws CMCacheException, CMCacheAccessDenied, CMException;

    /**
     * @param caminObjects
     * @param action
     * @param storePath
     * @param op
     * @param accMan
     * @return
     */
    public CMCacheQueryInstance executeQuery(int[] caminObjects, int action, ICMStorePath storePath, int op,
            ICacheAccessMan accMan) throws CMCacheException, CMCacheAccessDenied, CMException;

    /**
     * @param caminObjects
     * @param action
     * @param searchTerm
     * @param class_id
     * @param preferredLocale
     * @param singleLevel
     * @return
     */
    public CMCacheQueryInstance executeAdminQuery(int[] caminObjects, int action, String searchTerm, int class_id,
            int preferredLocale, boolean singleLevel) throws CMCacheException, CMCacheAccessDenied,
            CMException;

    /**
     * @param caminObjects
     * @param action
     * @param searchTerm
     * @param class_id
     * @param preferredLocale
     * @param singleLevel
     * @param accMan
     */
    public CMCacheQueryInstance executeQuery(int[] caminObjects, int action, String searchTerm, int class_id,
            int preferredLocale, boolean singleLevel, ICacheAccessMan accMan) throws CMCacheException,
            CMCacheAccessDenied, CMException;

    /**
     * @param csp
     * @param prefered_locales
     * @return
     * @throws CMCacheException
     * @throws CMCacheAccessDenied
     * @throws CMException
     */
    public CMIPFData getIPFDataFromSearchPath(CMStorePath csp, int[] prefered_locales) throws CMCacheException,
            CMCacheAccessDenied, CMException;

    /**
     * @param cacheId
     * @param prefered_locales
     * @return
     * @throws CMException
     */
    public CMAncestors getAncestors(int cacheId, int[] prefered_locales) throws CMException;
    
    /**
     * @param cacheId
     * @return
     * @throws CMException
     */
    public CMAncestors getAncestors(int cacheId) throws CMException;
    
    /**
     * @param correlationID
     * @return An List of BaseCmObject where:
     *   0 -> requested object
     *   1 -> parent of requested object
     *   2 -> parent of index 1 object
     *     ... and so on
     *   last index -> root object
     * @throws CMException
     */
    public List<BaseCmObject> getAncestorInfo(int correlationID) throws CMException;
    
    /**
     * Returns the CMLockManager in the cache layer.
     */
    public ICMLockManager getLockManager();
    
    /**
     * Discard this cm id. This happens when a cm object with an associated id failed to be added directly to the cache
     * for some reason
     */
    public void discardCMID(int cmID);
    
    /**
     * Set of CMIDs that failed to be added to the cache but were created in CM (Without CMLockHandler), which means the
     * system doesn't have any lock for the object. These IDS will be never re-used for different objects in the system.
     */
    public Set<Integer> getDiscardedCMIDs();
    
    /**
     * Initializes the cache data for a specific dispatcher
     * @param objects the result set containing the objects to add
     * @return the number of performed operations
     */
    public int initialize(ResultSet objects) throws CMCacheException;

    /**
     * @param conn
     * @return
     * @throws CMCacheException
     */
    public int initialize(CMDbConnection conn) throws CMCacheException;

    /**
     * Inits the AccessManager
     * @param theClientPassport Used by certain AccMan implementations to get the verified user identity
     */
    public void initAccMan(String theClientPassport);
    
    /**
     * Gets version string of implementation used
     * @return version string
     */
    public String getImplementation();

    /**
     * Get the parent id for the specified object.
     * 
     * @param obj_id
     *            The object id to test
     * 
     * @return The parent object id
     */
    public int CMCacheGetParent(int obj_id);

    /**
     * Generates a new unique name on the same folder level
     * @param objId the id of the object to check
     * @return a new name
     */
    public String CMCacheGenerateUniqueName(int objId);

    /**
     * packageAccManName in a list of string similar to CMCacheGetAncestors. Used by AccessMan for ACE search
     * 
     */
    public void packageAccManName(int obj_id, String name, List<String> names, List<Integer> localeIds);

    /**
     * Marks an object as deleted (useful for contentStoreRemove)
     * @param obj_id
     */
    public void markObjectDeleted(int obj_id);

    /**
     * this operation fetches the version number of the designated object, does not change the version number stored in
     * cache
     * 
     * @param stringId
     * @return
     */
    public int getVersionNumber(String stringId) throws CMCacheException;
    
    /**
     * Lookup by cache id; unlike the string overload it declares no checked exception.
     */
    public int getVersionNumber(int objId);
    
    /**
     * Returns one version per store id in the same order as the input array.
     */
    public int[] getVersionNumbers(InternalStoreId[] storeIds);

    /**
     * Asserts whether the ids provided are content store objects.
     */
    public default boolean assertContentObjects(InternalStoreId[] id)
    {
        // By default no id is accepted as a content object; implementations that support content
        // objects must override this.
        return false;
    }

    /**
     * increment the version number of a list of folders in cache
     * 
     * @param objIds
     */
    public void incrementVersionNumber(int[] objIds);

    /**
     * get tenantID of an object.
     * 
     * @param objId
     * @return
     */
    public int CMCacheGetTenantID(int objId);
    
    /**
     * 
     * @param objId
     * @return
     */
    public int[] getTenantRootsUnder(int objId, Set<Integer> includeFolders);

    /**
     * Returns the Policy object for any arbitrary object
     * 
     * @param obj_id
     * @return
     */
    public int getPolicyObject(int obj_id);
}
