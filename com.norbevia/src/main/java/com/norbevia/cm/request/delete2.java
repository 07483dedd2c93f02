package com.norbevia.cm.request;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;

import java.util.ArrayList;
import java.util.List;

// Class declaration
public class delete2 extends delete 
{

    public delete2(CMStore rStoreRef_) 
    {
        super(rStoreRef_);  
        
        // Constructor - used to call the request 
        // delete2 in Trace strings
        perfReqName_ = "delete2";
        className_ = "com.norbevia.cm.request.delete2";
    }  
    
    private static int deleteDescendants(CMStore store, CMStorePath path,
                                          int permissions, DeadlockContext context) 
                                          throws CMException
    {
        // Each leaf batch is committed in its own transaction, so an enclosing transaction would
        // have its work committed or rolled back underneath it.
        if (store.inTransaction())
            throw new IllegalStateException("The delete2 operation can not be called within an existing transaction.");
        
        int numOfObjectsDeleted = 0;
        CMStorePath l_descendantQuery = new CMStoreXPath(path, "descendant-or-self::*", false);
        int numLeafObjs = 0;
        
        // Query operation defaults to OP_DELETE and becomes OP_DELETE_FORCE when PERM_FORCE is set in
        // the caller's permissions; PERM_TRAVERSE is then added to the permissions used for the query.
        int op = CMStore.OP_DELETE;
        if ( (permissions & CMStore.PERM_FORCE) != 0 )
            op = CMStore.OP_DELETE_FORCE;

        permissions |= CMStore.PERM_TRAVERSE;
      
        CMProperty[] props = new CMProperty[1]; 
        props[0] = CMProperty.HASCHILDREN;

        CMStoreQueryResults l_descendantResults = null;
        try
        {
            int numNonLeafObjs;
            // Deletes bottom-up: each pass removes only leaves, which turns their parents into
            // leaves for the next pass. The loop ends once a pass sees no object with children, so
            // a tree of depth 4 takes at least 4 passes.
            do 
            {
                numNonLeafObjs = 0;
                numLeafObjs = 0;

                // do the delete using delete2 so that it handles references
                l_descendantResults = store.executeQuery(l_descendantQuery, props, null, op, permissions,null);
    
                while(l_descendantResults.next()) 
                {    
                    String strHasChildren = l_descendantResults.getValue(0).toString();
                    // If this object has children, exclude it from this pass
                    if (strHasChildren != null && strHasChildren.equals("true"))
                    { 
                        // Excluded rows are left out of the delete2 call below; parents must stay
                        // until their children are gone.
                        l_descendantResults.exclude();
                        numNonLeafObjs++;
                        continue;
                    }
                    
                    // This is a leaf, but check if we've gone over the limit
                    numLeafObjs ++;
                    // Leaves past the per-transaction limit are excluded rather than deleted.
                    // numNonLeafObjs is raised for them, so another pass picks up the skipped
                    // leaves.
                    if (numLeafObjs > AdvancedSettings.MAXNUMOBJSINTRANSACTION)
                    {
                        l_descendantResults.exclude();
                        numNonLeafObjs++;
                        continue;
                    }
                    
                    // Check to see if this is a special object.
                    ICMStorePath searchPath = new CMStoreXPath(l_descendantResults.getSearchPath());
                    // A one-step path whose CAMID is special aborts the whole operation, even
                    // though earlier passes may already be committed.
                    if ( searchPath.size() == 1
                         && CMCAMIDHelper.isSpecialCAMID(searchPath.getCAMIDFromFirstStep()) )
                    {
                        // Sorry, can't delete special objects.
                        throw new CMException("cmBadDeleteSelectionSpecial", new CMException.Parm("Path", l_descendantResults.getPath()));
                    }
            
                     
                    //verify the tenant permission
                    if (!CMExecutionContext.get().canSeeObjectsWithTenantId(l_descendantResults.getTenantID()))
                    {
                        // The error names the root path given to this method, not the descendant
                        // whose tenant failed the check.
                        throw new CMException("cmNoWrite",  new CMException.Parm( "object", store.getDisplayPathFromSearchPath( path ) ) );
                    }
                }
    
                // The rows were consumed by the scan above; the cursor is rewound so delete2 sees
                // the non-excluded rows.
                l_descendantResults.reset();
                if (numLeafObjs > 0) 
                {
                    store.beginTransaction();
                    // context.committed is false while a batch is open so a deadlock retry can
                    // tell whether the last batch reached the store.
                    if (context != null)
                        context.committed = false;
                    numOfObjectsDeleted += store.delete2(l_descendantResults, true, new Integer(AdvancedSettings.MAXNUMOBJSINTRANSACTION));
                    store.commitTransaction();
                    if (context != null)
                        context.committed = true;
                }
                l_descendantResults.release();
                l_descendantResults = null;
                
                // The list we just did was all leaf objects, let's query again
                // to do the rest, if we had parents
            } while ( numNonLeafObjs > 0);
            
        }
        finally
        {
            if (l_descendantResults != null)
                l_descendantResults.release();
            // Any batch still open after an exception is rolled back; rollback errors are dropped
            // so the original exception propagates.
            if (store.inTransaction())
                try { store.rollbackTransaction();} catch (Exception ex){}
           
        }

        return numOfObjectsDeleted;
   }
    
    
    private static int deleteDescendants(CMStore rStoreRef_, CMStorePath path, int permissions)
        throws CMException
    {
        // Handle * in the specified path, if any
        CMStorePath[] expandedPaths = getSelectionRoots(rStoreRef_, path).toArray(new CMStorePath[0]);
        int count = 0;

        for (int i = 0; i < expandedPaths.length; i++)
            count += deleteDescendants(rStoreRef_, expandedPaths[i], permissions, null);
        return count;
    }

    public static int deleteDescendants(CMStore store, String path, int permissions, boolean clearInvalidReferences)
        throws CMException
    {
        return deleteDescendants (store, new CMStoreXPath(path), permissions);
    }
    
    public int deleteDescendantsWithLocking(CMStore store, String path, int permissions, boolean clearInvalidReferences)
        throws CMException
    {
         return deleteDescendantsWithLocking (store, new CMStoreXPath(path), permissions, clearInvalidReferences);
    }
    
    /**
     * Delete descendants of the given node
     * @param store BI store
     * @param path the path of the parent node of nodes whose descendants are to be deleted
     * @param permissions permissions of the user
     * @param clearInvalidReferences not used by this implementation
     * @return the number of objects deleted
     */
    public static int deleteDescendants(CMStore store, CMStorePath path, int permissions, boolean clearInvalidReferences)
        throws CMException
    {
        return deleteDescendants(store, path, permissions);
    }
     
    public int deleteDescendantsWithLocking(CMStore store, CMStorePath path, int permissions, boolean clearInvalidReferences)
        throws CMException
    {           
        // Checked before locking so no locks are taken for a call that would be rejected.
        if (store.inTransaction())
            throw new IllegalStateException("The delete2 operation can not be called within an existing transaction.");
        
        int count = 0;
        if(path == null)
            return count;
        try 
        {
            // Locks are always released in finally, also when the delete throws.
            lockPath(path);            
            count = deleteDescendants(store, path, permissions, clearInvalidReferences);
        } 
        finally 
        {
            // Unlock
            lockMgr_.releaseLocks();
        }
        return count;
    }
    
    private void lockPath(CMStorePath searchPath) throws CMException 
    {
        // Drop any held locks, then lock the given path
        lockMgr_.releaseLocks();
        // Flag value 15 is passed through to the lock manager as given.
        searchPath.setLockManagerUsageFlag(15);
        lockMgr_.requestLocks(searchPath);
    }
    
    /**
     * Deletes the objects selected by the context, one object per query.
     */
    public static void executeInDeadlockLoop(DeadlockContext context, Integer deadlockRetryNumber ) 
    throws CMException 
{
    // Store IDs are collected in a first query and released before any deletion, so each object is
    // then handled by its own query and transactions, keeping few objects and references held at
    // once.
    context.objectCount = 0; 
    
    // get the store
    CMStore store = CMExecutionContext.get().getStore();
     
    CMStoreQueryResults results = null;
    CMStoreXPath searchPath;
    
    // Get paths of objects to be deleted, in case deadlock auto-magically recovery happens
    List<String> storeIDsToDelete = new ArrayList<String>();
    
    try
    {
        // First get all of the query results
        results = store.executeQuery(
            context.objectContext, null, null, CMStore.OP_QUERY, context.permissions, null);
        if (results == null) 
        {
            throw new CMException("cmObjectNotFound", new CMException.Parm("Path", context.objectContext.getOriginalPath()));
        }
        
        // Convert to store IDs for deadlock case so we don't need to do the same here
        while (results.next())
        {
            storeIDsToDelete.add(store.getObjectStoreID(results.getObjectID()));
        }
    }
    finally 
    {
        if (results != null) 
        {
            results.release();
            results = null;
        }
    } 

    // Do the same for each element so that we don't end up with a ton of objects held with associated refs
    for (int i = 0; i < storeIDsToDelete.size(); i++)
    {
        searchPath = CMStoreXPath.fromStoreID(storeIDsToDelete.get(i));
        CMProperty[] props = null;
        if (context.objectVersion == null)
        {
            // VERSION is fetched only when the request carries an object version, for the
            // validator to compare.
            props = new CMProperty[]{ CMProperty.HASCHILDREN, CMProperty.ID };
        } 
        else
        {
            props = new CMProperty[]{ CMProperty.HASCHILDREN, CMProperty.ID, CMProperty.VERSION };
        }
    
        try {
            results = store.executeQuery(
                searchPath, props, null, CMStore.OP_DELETE, context.permissions, null);
            if (results == null) 
            {
                throw new CMException("cmObjectNotFound",
                new CMException.Parm("Path", context.objectContext.getOriginalPath()));
            }
            else if (results != null) 
            {
                // validate the deletion of an object compared to certain rules.
                context.deleteValidator.validateDeleteRules(results, context, store);
                // The validator walks the results, so they are rewound before the deletion loop.
                results.reset(); 
                // for performance reason, exclude Component_Member when we delete objects' descendants in loop
                int permissions = (context.permissions & ~0x10);
                while(results.next()) 
                {
                    if (context.parms != null) 
                    {
                        String objSearchPath = results.getSearchPath();
                        context.parms.configurationModified(objSearchPath, results.getObjectClass() );
                    }
                    
                    if (context.recursive)
                    {
                        String storeID = store.getObjectStoreID( results.getObjectID() );
                        searchPath = CMStoreXPath.fromStoreID(storeID);
                  
                        // In recursive mode each root is removed by deleteDescendants, whose
                        // descendant-or-self query includes the root itself, in committed batches.
                        context.objectCount += deleteDescendants(store, searchPath, permissions, context);
                        CMWhileDeadlockExecutor.checkSimulateDeadlock( deadlockRetryNumber );
                    } 
                    else
                    {
                        context.objectCount++;
                    }
                }
                
                // Non-recursive mode deletes the queried rows in one transaction; objectCount
                // being above 0 means the query returned at least one row.
                if (context.recursive == false && context.objectCount > 0)
                {
                    // we have the root in question, and are non-recursive - just delete it
                    store.beginTransaction();
                    context.committed = false;
                    store.delete2(results, true, new Integer(AdvancedSettings.MAXNUMOBJSINTRANSACTION));
                    
                    // Simulated deadlock fires before commit, so the rollback in finally undoes
                    // this delete and committed stays false.
                    CMWhileDeadlockExecutor.checkSimulateDeadlock( deadlockRetryNumber );
                    
                    store.commitTransaction();
                    context.committed = true;
                }
            }
        }
        finally 
        {   
            if (results != null)
            {
                results.release();
            }
                
            if (store.inTransaction())
            {
                try {store.rollbackTransaction();} catch (Exception ex){}
            }
        }
    }
}

}
// End of class delete2
