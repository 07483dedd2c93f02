/*
 * Deletes account sessions that were created before this task was built. The constructor runs in
 * the caller's execution context and queries two session locations for search paths, collecting
 * them in oldSessions_. run then sets up a fresh context and calls deleteOldSessions. That method
 * deletes each collected session's descendants, using its own locks and transaction for each one,
 * and traces the total count. If no store is available when the task is built, the list stays null
 * and run deletes nothing.
 */
package com.norbevia.cm.maintenanceTasks;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cmutils.date.DateUtils;

import java.sql.Timestamp;
import java.util.ArrayList;

public class CMMaintenanceTaskDeleteOldSessions implements CMMaintenanceTask {
    /**
     * These are the search paths of the sessions to delete. The list stays null when the
     * constructor found no store, and it is set back to null once deleteOldSessions has processed
     * it.
     */
    private ArrayList oldSessions_;
    private boolean isCompleted_ = false;

    public CMMaintenanceTaskDeleteOldSessions()
        throws CMException {

        // The cutoff is the construction time in UTC. A session created after this point fails the
        // creationTime test in both queries and is left alone.
        Timestamp startTime = new Timestamp(DateUtils.getUTCTime());
        CMStorePath userPath = null;
        CMStoreQueryResults results = null;
        CMStore store = null;
        try{
            // On either store exception the constructor returns early with oldSessions_ still
            // null, which deleteOldSessions checks before doing anything.
            store = CMExecutionContext.get().getStore();
        }
        catch(CMStoreNotAvailable e)
        {
            return;
        }
        catch(CMStoreUnexpected e)
        {
            return;
        }

	if(store == null)
	{
	    return;
	}	

        ICMLockManager lockMgr = store.getLockManager();

        //get list of old sessions
        //Stored as /directory//account/session
        String sTime = CMDateUtils.getIsoDate(startTime);

        // The cutoff enters the predicate as a quoted ISO date string. The // step matches
        // accounts at any depth below /directory.
        userPath = CMStoreXPath.parse("/directory//account/session[@creationTime < '"+sTime+"']");

        CMProperty[] props = {CMProperty.SEARCHPATH};
        oldSessions_ = new ArrayList();
        
        try
        {
            //locks are automatic when running query
            results = store.executeQuery(userPath, props, null, 0, 8704, null);
            while(results.next()){
                oldSessions_.add(results.getValue(0).toString());
            }
        }
        finally
        {
    	  // Nulling results keeps the second finally block from releasing this result set again if
    	  // the next executeQuery throws.
    	  if(results != null) {
	      results.release();
              results = null;
          }

          lockMgr.releaseLocks();
        }

        //also stored as */Sessions/session
        userPath = CMStoreXPath.parse("/directory//account/folder[@defaultName='Sessions']/session[@creationTime < '"+sTime+"']");

        // Sessions kept in an account folder whose defaultName is Sessions come from this second
        // query and are appended to the same list.
        try
        {   
            //locks are automatic when running query
            results = store.executeQuery(userPath, props, null, 0, 8704, null);
            while(results.next()){
                oldSessions_.add(results.getValue(0).toString());
            }
        }
        finally
        {
            if(results != null) 
                results.release();
            lockMgr.releaseLocks();
            // The store is released once both queries finish. deleteOldSessions later gets a store
            // from the execution context that run creates.
            store.release();
        }

    }

    public boolean isCompleted()
    {
        return isCompleted_;
    }

    public void run() 
    {
        try {

            CMExecutionContext.setUp(); 

            CMExecutionContext ctx = CMExecutionContext.get(); 
            ctx.setRequestContext("DeleteOldSessions_REQ");
            ctx.setSessionContext("DeleteOldSessions_SESS");

            deleteOldSessions();

            
        } catch (CMException ex)
        {
            CMIndications.logException(new CMException(ex, "cmErrCleanSessions"));
        } finally
        {
            CMExecutionContext.tearDown();
        }
        
        // This is set even when deleteOldSessions failed or returned early, so the maintenance
        // thread drops the task on its next pass.
        isCompleted_ = true;
    }

    public void deleteOldSessions() throws CMException
    {
        int objectCount = 0;
        CMStoreQueryResults results = null;
        CMStore store = null;

        //nothing was collected when the store was unavailable at construction
        if (oldSessions_ == null)
        {
            return;
        }

        try{
            store = CMExecutionContext.get().getStore();
        }
        catch(CMStoreNotAvailable e)
        {
            return;
        }
        catch(CMStoreUnexpected e)
        {
            return;
        }

	if(store == null)
	{
	    return;
	}	

        ICMLockManager lockMgr = store.getLockManager();
        
        //delete the old session
        for(int i = 0; i < oldSessions_.size(); i++) {
            //get the session
            CMStorePath userPath = new CMStoreXPath(null, (String)oldSessions_.get(i), false);
            // Each session is handled on its own, with a lock request using usage flag 15 and its
            // own transaction. A failure is logged with that path and the loop moves on to the
            // next one.
            userPath.setLockManagerUsageFlag(15);

            CMProperty[] props = {CMProperty.OBJECTCLASS};

            try {
                lockMgr.requestLocks(userPath);

                //delete
                store.beginTransaction();
                results = store.executeQuery(userPath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                while (results.next())
                {
                    //empty the query
                }

                //refresh the cursor to get the search paths
                results.reset();

                while (results.next())
                {
                    String path = results.getSearchPath();
                    // objectCount adds up what deleteDescendants returns for each matched path,
                    // and this total is what the trace at the end reports.
                    objectCount += com.norbevia.cm.request.delete.deleteDescendants(store, path, 512, false);
                }
                store.commitTransaction();

             } catch (CMException ex)
            {
                CMIndications.logException(new CMException(ex, "cmErrCleanSessionObject", new CMException.Parm[] {new CMException.Parm("SearchPath",userPath)}));
            } finally
            {
                if(results != null) 
                    results.release();

                lockMgr.releaseLocks();

                // A transaction that is still open means the commit was not reached, so this
                // session's partial deletion is rolled back. Rollback errors are ignored.
                if (store.inTransaction())
                {
                    try
                    {
                        store.rollbackTransaction();
                    } catch (Exception ex){}
                }
                
            }
        }

        // Clearing the list makes any later call return at the null check instead of deleting the
        // same paths again.
        oldSessions_ = null;

        CMIndications.CMTrace("cmDeletedOldSessions", new CMException.Parm("Count",Integer.toString(objectCount)));
    }
}
