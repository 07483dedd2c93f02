package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;

import java.util.List;
import java.util.Map;

/**
 * An (unordered) list of objects in the CMS
 */
public interface CMDbStoreObjects {

    /**
     * Delete all objects in cursor
     *
     * @param throwErrorIfNotFound True to log and return error if an object is not found
     * @return Returns the total number of objects that were deleted
     */
    public int delete( boolean throwErrorIfNotFound) throws CMException;

    /**
     * Delete all objects in cursor, used when some of the objects in the cursor do not support the store id property.
     *
     * @param throwErrorIfNotFound True to log and return error if an object is not found
     * @param packageTypeCode used only for filtering when the objects in the cursor do not support the storeID property.
     * @return Returns the total number of objects that were deleted
     */
    public int delete2( boolean throwErrorIfNotFound, Integer packageTypeCode) throws CMException;

    /**
     * Updates all objects in the list.
     *
     * @param propList list of properties to update.
     * @param newValues list of new values for the properties specified in the propList.
     * @param options map of options for the update.
     * @throws CMException throws exception if the operation fails.
     */

    public void update( List<CMProperty> propList, List<Object> newValues, Map<String, Object> options ) throws CMException;

    /**
     * Moves the objects under the object destinationObjectID; errorPrefix is passed on for error
     * messages.
     */
    public CMStoreQueryResults move( int destinationObjectID, String errorPrefix) throws CMException;

    /**
     * Steps to the next object and returns false when there are none left; call it before reading
     * the current object.
     */
    public boolean next() throws CMException;

    /**
     * Reads a property of the current object; fails for a property the cursor does not carry.
     */
    public Object getValue( ICMProperty prop ) throws CMException;

    /**
     * Reads a column of the current object by its position in the result set.
     */
    public Object getValue( int col ) throws CMException;



    /**
     * Whether or not objects were acquired as the result of this query.
     *
     * @return true if the objects were acquired; false otherwise.
     */
    public boolean wasAcquired();

    /**
     * The external ID of the current object
     */
    public int getObjectID();

    /**
     * Array of external IDs.  Don't fetch these if not needed
     */
    public int[] getObjectIDs();

    /**
     * True if this object has child objects
     */
    public boolean hasChildren();

    /**
     * Get the Search Path of the object in iteration.
     * @return The search path
     */
    public String getPath();

    /**
     * Get the Search Path of the object in iteration.
     * @return The search path
     */
    public String getSearchPath();

    /**
     * Get the concatenated value of all criteria columns.
     * @return The criteria (this is not thread safe).
     */
    public InternalStoreId getInternalStoreID();

    /**
     * Get the concatenated value of all criteria columns.
     * @return The criteria (this is not thread safe).
     */
    public String getStoreID();

    /**
     * Search path of the parent of the current object.
     */
    public String getParentSearchPath();

    /**
     * The internal ID of the parent object of the current object(returns 0 if top object)
     * @return parent ID
     */
    public int getParentObjectID();

    /**
     * The security reference for the current object
     * @return The security reference of the object
     */
    public String getSecurityReference();

    /**
     * The name of the current object
     * @return The object Name
     */
    public String getName();

    /* Exclude the current object from this cursor, only supported on member queries
     * !!!No aliasing detection!!
     */
    public void exclude();

    /**
     * Position iterator relative to the first row of query.
     */
    public void reset();

    /**
     * Release object resources.
     */
    public void release();

    /**
     * Reset iterator so it is still open, but reset to start of query
     */
    public void rewind() throws CMException;

    /**
     * Get the query pointed to by this list
     *
     * @return The query pointed to by this list
     */
    public CMCacheQueryInstance getQuery();

    /**
     * Get the query pointed to by this list
     *
     * @param firstCall Some implementations may reset on first call
     * @return The query pointed to by this list
     */
    public CMCacheQueryInstance getQuery( boolean firstCall );

    /**
     * Get the class of the objects in this list
     *
     * @return  The object class of the objects in this list
     */
    public CMObjectClass getObjectClass();

    /**
     * Check whether or not the current object has one of the specified permissions.
     *
     * @param permissionName Name of the permission to check
     * @return Returns true if the permission is allowed, or false if it is denied.
     */
    public boolean hasPermission( String permissionName );

    /**
     * Check whether or not an external property is defined for the given class and property name.
     *
     * @param prop an external property definition to be checked
     *
     * @return  True if property is defined; false if it is undefined.
     */
    public boolean hasExternalProperty( CMProperty prop );

    /**
     * Return the state of the iterator.  Passes through to CMCacheQueryInstance as appropriate.
     * @return The state of the iterator
     */
    public int getState();

    /**
     * Indicate that this is a membership query necessitating an additional level of protection
     */
    public void setIsMembershipQuery();

    /**
     * Get default output format for the object in the iteration.
     *
     * @param permissionSubSpecToCheck A list of sub-specs (i.e. DUGI) to check; can
     *        be MANY ranges of DUGI.
     * @return whether certain sub-spec exist - bit encoded
     */
    public int getDefaultOutput( int[] permissionSubSpecToCheck ) throws CMException;


    /**
     * Get the parent CMStore instance.  This is basically for CMCacheObject so
     * that it doesn't have to keep its own copy.
     */
    public CMStore getStore();

    /**
     * 'flag' all the CAM packages as restricted packages. 
     */
    public void setIsCAMInternal(boolean isCAMInternal);

    /**
     * Tenant of the current object.
     */
    public int getTenantID();

	/**
	 * Version of the current object.
	 */
	public int getVersion();
}
