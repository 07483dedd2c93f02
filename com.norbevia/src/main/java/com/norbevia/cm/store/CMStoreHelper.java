/*
 * Updates the properties of the object that a search path selects, under store locks and a
 * transaction, and reports whether any object matched. The static entry point hands the
 * per-attempt work to CMWhileDeadlockExecutor, together with the store's database connection and
 * an error key. That work runs on one shared instance, and its finally block releases the result
 * set, rolls back any uncommitted transaction and releases the locks, in that order.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.dbstore.ICMDbStore;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.List;

public class CMStoreHelper
{
	private static CMStoreHelper instance = new CMStoreHelper();
	protected CMStoreHelper()
	{
	}
	
	public static boolean updateObject( final CMStore store,
										final String searchPath,
										final List<CMProperty> props,
										final List<Object> values,
										final int permissionFlag ) throws CMException
	{
	    return CMWhileDeadlockExecutor.execute(() ->
	    {
	        return instance.updateObjectInDeadockLoop( store, searchPath, props, values, permissionFlag );                
	    },
	    getConnection( store ),
	    "cmUnexpectedError" ); //$NON-NLS-1$
	}

	/**
	 * Locks are requested before the transaction begins. If the query finds no row, false is
	 * returned without a commit, and the finally block rolls the open transaction back. If a row
	 * exists, update and commit run before the same cleanup.
	 */
	protected boolean updateObjectInDeadockLoop( CMStore store, 
	                                             String searchPath, 
	                                             List<CMProperty> props, 
	                                             List<Object> values, 
	                                             int permissionFlag ) throws CMException
    {
        ICMLockManager lockManager = store.getLockManager();
        // 13: path step flags for the update query
        CMStoreXPath path = new CMStoreXPath( searchPath, ICMLockManager.LM_PATHUSAGE_UPDATE );
        lockManager.requestLocks( path );

        CMStoreQueryResults resultSet = null;
        try
        {
            store.beginTransaction();
            resultSet = store.executeQuery ( path, null, null, CMStore.OP_UPDATE, permissionFlag, null );
            if (resultSet.next ()) 
            {
                store.update( resultSet, props, values );
                store.commitTransaction();
            }
            else
            {
                return false;
            }
        }
        finally
        {
            if (null != resultSet)
            {
                resultSet.release ();
            }
            rollbackOpenTransaction( store );            
            lockManager.releaseLocks();
        }
        
        return true;
    }   
    
    /**
     * Logs the exception instead of throwing it, so releaseLocks still runs and an exception
     * already thrown from the try block is not replaced.
     */
    private void rollbackOpenTransaction( CMStore store )
    {
        try
        {
            store.rollbackOpenTransaction();
        }
        catch( CMException ex )
        {
            CMIndications.logException(ex);
        }
    }
	/**
	 * The store must also implement ICMDbStore. Any other CMStore fails here with a
	 * ClassCastException before any locks are taken.
	 */
	private static ICMDbConnection getConnection( CMStore store ) throws CMException
	{
        return ((ICMDbStore)store).getICMDbConnection();
	}

}
