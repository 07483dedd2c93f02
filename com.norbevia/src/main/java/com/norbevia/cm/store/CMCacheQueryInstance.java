package com.norbevia.cm.store;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;

/**
 * Wraps one set of cache query results, addressed by a zero-based index into the result list. The
 * CMCacheQuery* methods take the query handle explicitly and leave the instance out of the lookup.
 */
public interface CMCacheQueryInstance {
	/**
	 * Values for the flags argument of CMCacheQueryResults. The implementation accepts only these
	 * two and throws CMCacheException for anything else.
	 */
	public static final int QRESULTS_ENDOBJECTS = 0; //type of the results
	public static final int QRESULTS_REFERENCES = 1;
	
	// Hint for whether we are deleting a result. Pass NOT, YES or FORCE.
	public static final int FOR_DELETE_NOT = 0; 
	/**
	 * Values for the forDelete argument of checkAccess and CMCacheQueryCheckAccess.
	 */
	public static final int FOR_DELETE_YES = 1; 
	public static final int FOR_DELETE_FORCE = 2;
	
	// What to check when getting the policy. You can request to check the policy on the EndObject
	// or on the shortcut, or on both.
	public static final int CHECK_ENDOBJECT_POLICY = 0;
	/**
	 * Values for the check_shortcut_policy argument of getAcquiredPolicy and
	 * CMCacheQueryGetPolicy.
	 */
	public static final int CHECK_SHORTCUT_POLICY = 1;
	public static final int CHECK_BOTH_POLICIES = 2;
	
	
	// Information flags for the query selection. 
	public static final int CACHEQUERY_INFO_HASPOLICY = 1; // at least one of the ojects in the selection has an endpoint  policy.
	public static final int CACHEQUERY_INFO_ISBURSTOUTPUT = 2; // all of the objects are instances of bursterOutput class.

	
	public abstract boolean isValid();
	
	// Returns the number of objects in the query results.
	public abstract int count() throws CMCacheException;
	
	// Release the query results.
	public abstract void release() throws CMCacheException;
	
	// Return the list of object ids in the query results.
	public abstract int[] resultObjects() throws CMCacheException;

	// Return list of class references of the objects in the query results.
	public abstract int[] resultClassIds() throws CMCacheException;
	
	// Return the hierarchical path name of the object in the query results, using the names in the specified locales.
	public abstract String objectPath(int index, int[] locales) throws CMCacheException; 
	
	// Return the path name of the object in the query results, i.e. the search search path, using the names in the specified locales.
	public abstract String objectSearchPath(int index, int[] locales) throws CMCacheException;
	
	// Return the searchable name of the object in the query results, using the names in the specified locales.
	public abstract String objectName(int index, int[] locales) throws CMCacheException;
	
	//Returns non-zero if the object is an instance of an object derived from BurstOutput.
	public abstract int objectIsBurstOutput(int index) throws CMCacheException;

	// Returns true if the specified object has one or more namespaces and credentials.
	public abstract boolean objectHasCredentialNamespaces(int index) throws CMCacheException;
		
	// Return the parent object of the object in the query results.
	public abstract int objectParent(int index) throws CMCacheException;

	// Removes all Reference entries from the query results except the ones with indices between object_first and object_last,inclusive.
	public abstract void trimObjects(int first, int last) throws CMCacheException;

	// Check that the stored access privileges exist to grant the list of actions, and returns their enums or throws exception.
	// The objects specified by the index MUST be already in this query results.
	public abstract int[] checkAccess(int index, int forDelete) throws CMCacheException, CMCacheAccessDenied;
	
	// When check_shortcut_policy specifies that the policy on the Shortcut should be checked, it will return the one on the Shortcut.
	// Otherwise, it will return the one on the Endobject or it will return an empty vector.
	public abstract byte[] getAcquiredPolicy(int index, int check_shortcut_policy) throws CMCacheException, CMStoreNotAvailable, CMStoreUnexpected, CMException;
	
	// Return the policy object for the object at the specified index in the current query results.
	public abstract int getPolicyObject(int index) throws CMCacheException;
	
	// Return the path of ancestor objects for the object at the specified index in the current query results.
	public abstract int[] getAncestorObjects(int index) throws CMCacheException;
	
	// Return the object number of an existing Output object that the application can execute on behalf of a user with granted access.
	public abstract int getDefaultOutput(int object_num, int granted_access, int[] jlocales, int format, int[] jlaunch_languages)
		throws CMCacheException;

	// Return the number of endobjects or references in this query results.
    public abstract int CMCacheQueryCount(int iHandle) throws CMCacheException;

    //Release the CacheQueryInstance.
    public abstract void CMCacheQueryRelease(int iHandle) throws CMCacheException;

    // Return the object id's or references of the endobjects in the query results.
    public abstract int[] CMCacheQueryResults(int iHandle, int flags) throws CMCacheException;

    //Return array of distinct class references of selected objects.
    public abstract int[] CMCacheQueryResultClasses(int iHandle) throws CMCacheException;

    //Return information about the query selection.
    public abstract int[] CMCacheQueryResultInfo( int iHandle) throws CMCacheException;

    // Return string containing path to selected CMStore object.
    public abstract String CMCacheQueryPath( int iHandle, int i , int[] jlocales) throws CMCacheException;

    // Return vector of the CMStore objects on the inheritance path to object at index <i>.
    public abstract int[] CMCacheQueryInheritancePath(int iHandle, int i) throws CMCacheException;

    // Remove all endobjects from the selection except for those in the range first to last.
    public abstract void CMCacheQueryTrim(int iHandle, int first, int last) throws CMCacheException;

    // Return the named property/attribute of the endobject at index i for the specified locales.
    public abstract String CMCacheQueryStringProperty(int iHandle, int i, int property, int[] jlocales) throws CMCacheException;

    // Return the named property/attribute of the endobject at index i.
    public abstract int CMCacheQueryIntProperty(int iHandle, int i, int property) throws CMCacheException;

    // Return the endobject object reference of the object that the policy for the endobject at index i was inherited from.
    public abstract int CMCacheQueryPolicyInheritanceObject(int iHandle, int i) throws CMCacheException;

    // Return jobject of verified and granted action enums for application.
    public abstract int[] CMCacheQueryCheckAccess(int iHandle, int i, int forDelete) throws CMCacheException, CMCacheAccessDenied;

    // Return acquired policy on application object (shortcut or endobject).
    public abstract byte[] CMCacheQueryGetPolicy(int iHandle, int i, int check_shortcut_policy) throws CMCacheException;
    
    // Return array of unique selected class objects.
    public CMObjectClass[] getDistinctSelectedClasses() throws CMCacheException, CMException;
    
    // Does the selection have objects with acquired policies?
    public boolean getSelectionHasPolicies() throws CMCacheException, CMException;

    // Is the selection comprized wholly of burster output files?
    public boolean getSelectionIsBurstOutput() throws CMCacheException, CMException;
    
}
