package com.norbevia.cm.request.helper;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;

/**
 * CMQueryResultUtils, a query helper.
 * <p>
 * Provided a path or query object this helper will return the results for use in generating some
 * response.
 * </p>
 */
public class CMQueryResultUtils
{

    /***
     * Built for use by handlers that need to invoke the Store Query without having access to the
     * CMStore object in the context.
     * 
     * @param path The path
     * @param props The properties to get
     * @param funcs An object implementing <code>CMQueryResultFunction</code>
     * @throws IllegalArgumentException if this function is called from a context
     *         other than request handling or store job execution.
     * @throws CMException If an error occurred
     */
    public void getProps(CMStorePath path, CMProperty[] props, CMQueryResultFunction funcs) throws IllegalArgumentException, CMException
    {
        CMStoreQueryResults results = null;
        // The store comes from the thread's execution context, because the caller has no CMStore
        // of its own.
        CMStore store = CMExecutionContext.get().getStore();
        boolean bLockAcquiredHere = false;
        if (store == null) throw new IllegalArgumentException("Function CMQueryResultUtils.getProps() can only be called after CMExecutionContext is initialized.");

        // Locks are taken only if the caller does not already hold them, and only locks taken here
        // are released in finally.
        if (!path.getLocksHaveBeenObtained())
        {
            store.getLockManager().requestLocks(path);
            bLockAcquiredHere = true;
        }
        try
        {
            // The properties of the single object at path are read.
            results = store.executeQuery(path, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            // get the results if the query was successful
            if (results != null && results.next())
            {
                funcs.setHasResults(true);
                funcs.setResultObjClass(results.getObjectClass());

                // add the properties of this objects
                if (props != null)
                {
                    for (int i = 0; i < props.length; i++)
                    {

                        // Values are read by position, so props[i] pairs with column i of the
                        // result.
                        funcs.addProperty(props[i], results.getValue(i));
                    }
                }
            }
            // A second row means the path matched more than one object, which is rejected. If
            // executeQuery returned null, there is no second row to check.
            if (results != null && results.next())
            {
                throw new CMException("cmMultipleParents");
            }
        }
        finally
        {
            if (results != null)
            {
                // clean up the results
                results.release();
            }

            if (bLockAcquiredHere)
            {
                store.getLockManager().releaseLocks();
                // The flag is cleared so that a later caller does not assume the locks are still
                // held.
                path.clearLocksHaveBeenObtained();
            }
        }
    }

    /**
     * Queries the object at the path with the given required permission.
     * 
     * @param path The path
     * @param addPermissionRequired The permission the query requires
     * @return The object ID found, or -1 if there is none
     * @throws IllegalArgumentException if the execution context has no store
     * @throws CMException If an error occurred
     */
    public int getObjectIDWithPermissionRequired(CMStorePath path, int addPermissionRequired)
            throws IllegalArgumentException, CMException
    {
        CMStoreQueryResults results = null;
        CMStore store = CMExecutionContext.get().getStore();
        int objID = -1;
        boolean bLockAcquiredHere = false;
        if (store == null) throw new IllegalArgumentException(
                "Function CMQueryResultUtils.currentUserHasPermission() can only be called after CMExecutionContext is initialized.");

        if (!path.getLocksHaveBeenObtained())
        {
            store.getLockManager().requestLocks(path);
            bLockAcquiredHere = true;
        }
        try
        {
            // The required permission is passed as the query's permission argument; an object the
            // caller cannot reach gives no row, so -1 is returned.
            results = store.executeQuery(path, null, null, CMStore.OP_QUERY, addPermissionRequired, null);

            // get the results if the query was successful
            if (results != null && results.next())
            {
                objID = results.getObjectID();
            }
        }
        finally
        {
            if (results != null)
            {
                // clean up the results
                results.release();
            }

            if (bLockAcquiredHere)
            {
                store.getLockManager().releaseLocks();
                path.clearLocksHaveBeenObtained();
            }
        }
        return objID;
    }

}
