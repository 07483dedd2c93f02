package com.norbevia.cm.store;

import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.Plugin;
import com.norbevia.cm.dbstore.plugins.PropertyPlugin;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multitenancy.TenantIdCopyAction;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIPFData;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMObjectID;
import com.norbevia.cm.util.CMProxyAccountData;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Store API for storage and retrieval.
 *  
 * An abstract layer to various storage concepts.
 */

public interface CMStore {

    /*
     * query options operations
     */
    public static final int OP_QUERY = 0;
    /**
     * Operation codes passed as the operation argument of executeQuery. OP_QUERY, OP_UPDATE,
     * OP_DELETE and the rest are distinct small integers, so only one can be used at a time,
     * unlike the OPT_ flags below.
     */
    public static final int OP_ADD = 1;
    public static final int OP_DELETE = 2;
    public static final int OP_COPY_SRC = 3;
    public static final int OP_MOVE_SRC = 4;
    public static final int OP_COPY_TARGET = 5;
    public static final int OP_MOVE_TARGET = 6;
    public static final int OP_UPDATE = 7;
    public static final int OP_DELETE_FORCE = 8;
    public static final int OP_DEPLOYMENTQUERY = 9;

    /*
     * query flags
     */
    public static final int OPT_NONE = 0;
    /**
     * OPT_ values are powers of two meant to be OR-ed together, for example OPT_DESCENDANT |
     * OPT_CHECKPARENT = 6.
     */
    public static final int OPT_FORCE = 1;
    public static final int OPT_DESCENDANT = 2;
    public static final int OPT_CHECKPARENT = 4;
    public static final int OPT_TRAVERSE = 8;
    public static final int OPT_THROWREAD = 16;
    public static final int OPT_EXECUTEWRITE = 32;
    public static final int OPT_DONTTHROWPOLICY = 64;
    public static final int OPT_TRAVERSEDELETE = 128;
    /**
     * This is an operation code, not a flag, even though it sits among the OPT_ values. Its value
     * 10 is also OPT_DESCENDANT | OPT_TRAVERSE, so it must never be OR-ed into a flag set.
     */
    public static final int OP_MULTITENANTDEPLOYMENTQUERY = 10;

    /**
     * Status codes returned by the content-store initialization methods, which return an int.
     */
    public static final int UNCHANGED = 0;
    public static final int CREATED   = 1;
    public static final int UPGRADED  = 2;
    public static final int LOCKED_BY_ANOTHER_CM = 3;

    /*
     * query permission values
     */
    public static final int PERM_NONE = 0x00;
    /**
     * Permission bits are OR-ed into the permissionFlag argument, for example PERM_READ |
     * PERM_WRITE = 0x03. Every value is a distinct bit from 0x01 up to 0x10000.
     */
    public static final int PERM_READ = 0x01;
    public static final int PERM_WRITE = 0x02;
    public static final int PERM_SETPOLICY = 0x04;
    public static final int PERM_FORCE = 0x08;
    public static final int PERM_PARENTWRITE = 0x10;
    public static final int PERM_ENUMERATE = 0x20;
    public static final int PERM_DEFACTION = 0x40;
    public static final int PERM_TRAVERSE = 0x80;
    public static final int PERM_ANY = 0x100;
    public static final int PERM_ADMINQUERY = 0x200;
    public static final int PERM_THROWREAD = 0x400;
    public static final int PERM_EXECUTEWRITE = 0x800;
    public static final int PERM_DONTTHROWPOLICY = 0x1000;
    public static final int PERM_LOCK = 0x2000;
    public static final int PERM_NOTRAVERSE = 0x4000;
    public static final int PERM_NOACCMAN = 0x8000;
    public static final int PERM_NODEFPROPS = 0x10000;

    /**
     * The overloads differ only in how the target objects are given: as a parsed path, a path
     * string, internal store ids or object ids.
     */
    public CMStoreQueryResults executeQuery(ICMStorePath path,CMProperty[] queryProperties,OrderByField[] orderByFields,int operation,int permissionFlag, List<String> tenantIdList) throws CMException;
    public CMStoreQueryResults executeQuery(String path, CMProperty[] queryProperties, OrderByField[] orderByFields, int operation, int permissionFlag, List<String> tenantIdList)throws CMException;

    /**
     * This overload also takes skipObjects and maxObjects in addition to the usual arguments.
     */
    public CMStoreQueryResults executeQuery(ICMStorePath path, CMProperty[] queryProperties, OrderByField[] orderByFields, int operation,
            int permissionFlag, List<String> tenantIdList, int skipObjects, int maxObjects) throws CMException;


    public CMStoreQueryResults executeQuery(Collection<InternalStoreId> internalStoreIdList,CMProperty[] queryProperties,OrderByField[] orderByFields,int operation,int permissionFlag, List<String> tenantIdList) throws CMException;
    public CMStoreQueryResults executeQuery(int[] objectIDs,CMProperty[] queryProperties,OrderByField[] orderByFields,int operation,int permissionFlag, List<String> tenantIdList) throws CMException;
    public CMStoreQueryResults executeQuery(int[] objectIDs,CMProperty[] queryProperties, CMStorePath storeParentPath, OrderByField[] orderByFields, int operation, int permissionFlag, List<String> tenantIdList) throws CMException;

    /**
     * In each addObject overload, properties and values are parallel lists: values.get(i) belongs
     * to properties.get(i).
     */
    public CMStoreQueryResults addObject(CMStorePath path, CMBasePropertyValue prop, CMObjectClass objectClass,List<CMProperty> properties, List<Object> values) throws CMException;
    public CMStoreQueryResults addObject(int parentObjectID,CMBasePropertyValue prop, CMObjectClass objectClass, List<CMProperty> properties, List<Object> values, Map<String, Object> context) throws CMException;

    public CMStoreQueryResults addObject(int parentObjectID, CMBasePropertyValue prop, CMObjectClass objectClass, List<CMProperty> properties, List<Object> values) throws CMException;

    public CMStoreQueryResults addObject(int parentObjectID, CMBasePropertyValue prop, CMObjectClass objectClass,
        List<CMProperty> properties, List<Object> values, boolean addTenantId) throws CMException;

    public CMPropertySets getPropertySets();
    public CMObjectClasses getObjectClasses();

    /**
     * Creates the store account object for the given CAM user, with its ancestors when known.
     */
    public int createUserAccount(String sCamID, List arrAncestors, String trustedCredentials) throws CMException;

    /**
     * Deletes the objects that queryResults is positioned over and returns an int count.
     */
    public int delete(CMStoreQueryResults queryResults, boolean force)  throws CMException;

    public int delete2(CMStoreQueryResults queryResults, boolean force ,Integer tenantIDToDelete)  throws CMException;

    /**
     * Parallel property and value lists are applied to the objects in queryResults. CMStoreHelper
     * calls this after next() has returned true.
     */
    public void update(CMStoreQueryResults queryResults, List<CMProperty> properties, List<Object> values, Map<String, Object> context) throws CMException;

    public void update(CMStoreQueryResults queryResults, List<CMProperty> properties, List<Object> values) throws CMException;
    public CMStoreQueryResults move(CMStoreQueryResults moveResults, int targetObjectID, String propertyName) throws CMException;
    /**
     * The three CMIntList tables are filled or read during the copy. copyReferencesInGroup takes
     * the same three tables.
     */
    public CMStoreQueryResults copy(CMStoreQueryResults copyResults, int targetObjectID, int options, String newName,
        boolean forNorbeviaNamespace, CMIntList mapIdTablePrimitive, CMIntList mapIdTableRef,
        CMIntList mapIdTablePickup, TenantIdCopyAction tenantIdAction) throws CMException;

    /**
     * Initialization runs in this order: before the lock, after the lock, then the
     * content-dependent step.
     */
    public void initializeContentIndependentBeforeLock() throws CMException;
    /*
     * This method should do the bare minimum of work required to start up the
     * CM server and still allow dispatchers to startup    
     */
    public void initializeContentIndependentAfterLock(boolean multitenantActivated, CMStoreConnectionProblemReporter cmStoreConnectionProblemReporter) throws CMException;
    
    /*
     * This method should do some more work, but can assume a physical CM (non dynamic)
     * the information returned by it is an immediate problem (hard error) and the CM should shutdown
     */
    public int initializeContentDependent(boolean multitenantActivated, CMStoreConnectionProblemReporter cmStoreConnectionProblemReporter) throws CMException;

    public void terminate() throws CMException;
    public String getRunningContentStoreName() throws CMException;

    public void release();

    /**
     * CMStoreHelper brackets its work with beginTransaction, then commitTransaction on success,
     * and always calls rollbackOpenTransaction in finally. A rollback after a commit must
     * therefore be harmless.
     */
    public void beginTransaction() throws CMException;
    public void commitTransaction() throws CMException;
    public void rollbackTransaction() throws CMException;
    public void rollbackOpenTransaction() throws CMException;
    public void doRollbackTransaction();
    public boolean inTransaction();

    public ResultSet getPolicies(int[] objectIDs) throws Exception;

    public CMCache getCache();

    public ResultSet getCacheObjects(int startObjectID, int startDepth) throws CMStoreNotAvailable, CMException, CMConfigurationException;
    public ResultSet getCacheObjectChildren(int startObjectID) throws CMStoreNotAvailable, CMException, CMConfigurationException;

    public int getOwnerObjectID(int ID) throws CMException;
    /**
     * Get creation time for the objectID
     */
    public Timestamp getCreationTimeObjectID(int ID) throws CMException;
    public int getUserAccountObjectID(String sName, List<String> namespace, String externalID, int account_type) throws CMException;
    public void verifyAndCreateMyDefaults(String namespace) throws CMException;

    public void copyAccountPortalPages(CMStorePath microsoftFolderPath, CMStorePath srcFolderPath) throws CMException;
    
    public int createSecurityProxyObject(String sName, List<String> namespace, CMObjectClass objectClass) throws CMException;
    
    /**
     * Create a security proxy object for a non-domain group or role. 
     * Extension objects that this Proxy owns are also created if 'create_personal_objects' is true.
     * If set to true, this specifies that created proxy should also get objects for personal space/my capability.
     * If set to false, this personal spaces like My Folders / My Capability is not associated to group or role.     
     * 
     * @param sName
     * @param namespace
     * @param objectClass
     * @param ownerObjectID
     * @param create_personal_objects
     */
    public CMProxyAccountData createSecurityProxyObject(String sName, List<String> namespace, CMObjectClass objectClass, int ownerObjectID, boolean create_personal_objects) throws CMException;
    
    public int createSecurityProxyObject(String sName, List<String> namespace, CMObjectClass objectClass, boolean renameIfAlreadyExists, boolean bDeploymentImportProcess) throws CMException;    
    public int getUserAccountObjID(String sUserID) throws CMException;
    public void createSessionStorage() throws CMException;

    public void copyUserAccountTemplate(String srcUserID, List<CMObjectClass> objectClassList) throws CMException;
    public int[] getAncestorObjects(ICMStorePath path) throws CMException;
    public boolean isDescendantOrSelf(ICMStorePath descendant, ICMStorePath self) throws CMException;

    public boolean objectInNorbeviaNamespace(int id) throws CMException;
    public String getPathUsingId(int objectId) throws CMException;
    /**
     * Check if current user has access to a credential for the entire system.
     * @param credStoreID
     * @param checkBrowseAccess
     */
    public boolean currentUserCanAccessCredential(String credStoreID, boolean checkBrowseAccess) throws CMException;

    public String getDisplayPathFromSearchPath(CMStorePath ipfPath) throws CMException;
    public CMIPFData getIPFDataFromSearchPath(CMStorePath ipfPath) throws CMException;
    public String getObjectName(int objectID) throws CMException;
    public String getObjectSearchPath(int objectID) throws CMException;
    public String getObjectStoreID(int objectID) throws CMException;
    public InternalStoreId getInternalStoreId(int objectID);
    public String getObjectSecurityReference(int objectID) throws CMException;
    public CMObjectClass getObjectClass(int objectID) throws CMException;

    public boolean isObjectIDValid(int objectID) throws CMException;
    
    public void addedContentManagerService(int serviceObjectID, Object previousProperty, Object newProperty) throws CMException;

    /**
     * Wrap up anything we have to do for this store's work on this content store.
     */
    public void deinitializeContentDependent ()throws CMException;
    
    /**
     * Returns a CMException rather than throwing it, so the caller decides whether to throw the
     * result.
     */
    public CMException analyzeException(Exception e);

    public void copyReferencesInGroup(Object referenceGroup, int targetID, CMIntList mapIdTablePrimitive, CMIntList mapIdTableRef, CMIntList mapIdTablePickup, CMStorePath targetPath) throws CMException;

    public void updateReferencesBetweenGroups(Object referenceGroup) throws CMException;

    public void cleanReferenceGroups() throws CMException;

    public String getDirectoryStoreID() throws CMException;

    public ArrayList<CMObjectID> getIDs(CMStorePathStep pathStep, OrderByField[] orderByFields) throws CMException;

    /**
     * Explicitly lock the rows which hold the specified objects
     * @param objectIDs
     */
    public void lockObjectsInDatabase(int[] objectIDs) throws CMException;
    
    public abstract CMStoreMetadata getMetadata();

    /**
     * Return the store-specific implementation of the plug-in function.
     * @param qualfiedFunctionName Fully qualified name of a function to resolve.
     * @return a reference to the function
     */
    public Plugin getSearchPathFunction(String qualfiedFunctionName);
    public PropertyPlugin getPropertyFunction(String qualifiedFunctionName);

    public boolean isInitialized();

    public ICMLockManager getLockManager();
    public CMProperty getProperty(String propertyName, CMObjectClass objectClass);

    public String getImplementation();
    
    /**
     * Detects and cleans all references made to objects that no longer exist.
     */
    int removeReferencesToNonexistentObjects() throws CMException;
    
    /**
     * Takes only an object id. How the name is made unique depends on the implementation.
     */
    String generateUniqueName(int objectID);
    
    TenantRegistry getTenantRegistry();

}
