/*
 * Marks import and export deployments whose history still reads executing as failed. run first
 * calls queryDeploymentStatus, which queries the history objects below the admin folder under a
 * lock. It collects the search paths of histories whose STATUS is exactly executing into
 * deploymentHistories_. updateDeploymentStatus then locks each path, sets STATUS to failed in its
 * own transaction and logs any failure before moving on. Both methods use the store from the
 * context that run sets up, so they must be called in that order within run.
 */
package com.norbevia.cm.maintenanceTasks;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.ArrayList;

/**
 * This class is responsible to update the history of import and export deployments
 * which is still executing, but status-wise should be failed.
 *
 */
public class CMMaintenanceTaskUpdateDeploymentStatus implements CMMaintenanceTask {

    /**
     * This list is created lazily, so it stays null when no executing history is found. It is
     * reset to null after the updates.
     */
    ArrayList deploymentHistories_ = null;
    private boolean isCompleted_ = false;

    /*
     * This query string query for import deployment histories
     */
    private final String ImportDeploymentHistoryQueryStr_ =
            "/" + CMObjectClass.ADMINFOLDER.getName() + "/" +
            "/" + CMObjectClass.IMPORTDEPLOYMENT.getName() + "/" +
            CMObjectClass.HISTORY.getName();

    /*
     * This query string query for export deployment histories
     */
    private final String ExportDeploymentHistoryQueryStr_ =
            "/" + CMObjectClass.ADMINFOLDER.getName() + "/" +
            "/" + CMObjectClass.EXPORTDEPLOYMENT.getName() + "/" +
            CMObjectClass.HISTORY.getName();             

    public boolean isCompleted() {
        return isCompleted_;
    }

    public void run() {
        try {
            CMExecutionContext.setUp();

            CMExecutionContext ctx = CMExecutionContext.get();
            ctx.setRequestContext("DeleteOldSessions_REQ");
            ctx.setSessionContext("DeleteOldSessions_SESS");

            // Get the deployment histories which are still executing
            queryDeploymentStatus();

            // Set the status for these as 'failed'
            updateDeploymentStatus();

        } catch (CMException ex) {
          CMIndications.logException(new CMException(ex, "cmFailedUpdateDeployStatus"));
        } finally {
            CMExecutionContext.tearDown();
        }
        // This is set even when either step threw, so the maintenance thread removes the task on
        // its next pass.
        isCompleted_ = true;

    }

    /**
     * Gets the deployment history object search paths which are still executing.
     * @throws CMException 
     */
    private void queryDeploymentStatus() throws CMException{

        // This is set only after the import lock request succeeds. The single releaseLocks call in
        // the finally block is the only release for both lock requests.
        boolean locked = false;
        CMStoreQueryResults results = null;
        CMStore store = CMExecutionContext.get().getStore();

        ICMLockManager lockMgr = store.getLockManager();

        try {

            CMStorePath importQueryPath = new CMStoreXPath(ImportDeploymentHistoryQueryStr_);
            importQueryPath.clearLocksHaveBeenObtained();
            importQueryPath.setLockManagerUsageFlag(10);
            lockMgr.requestLocks(importQueryPath);
            locked = true;

            CMProperty[] props = {CMProperty.SEARCHPATH, CMProperty.STATUS};

            // The order of props fixes the column indexes: getValue(0) is the search path and
            // getValue(1) is the status.
            results = store.executeQuery(importQueryPath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            while (results.next()) {
                // Rows without a status are skipped. The comparison is exact and case-sensitive,
                // so a value such as Executing is not collected.
                if (results.getValue (1) != null) {
                    String status = results.getValue(1).toString();
                    if (status.equals("executing")) {
                        if (deploymentHistories_ == null){
                            deploymentHistories_ = new ArrayList(); 
                        }
                        deploymentHistories_.add(results.getValue(0).toString());
                    }
                }
            }

           // Releasing and nulling here keeps the finally block from releasing the import result
           // set a second time if the export query throws.
           results.release();
           results = null;    

           CMStorePath exportQueryPath = new CMStoreXPath(ExportDeploymentHistoryQueryStr_);
            exportQueryPath.clearLocksHaveBeenObtained();
            exportQueryPath.setLockManagerUsageFlag(10);
            lockMgr.requestLocks(exportQueryPath);

            results = store.executeQuery(exportQueryPath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            while (results.next()) {
                if (results.getValue (1) != null) {
                    String status = results.getValue(1).toString();
                    if (status.equals("executing")) {
                        if (deploymentHistories_ == null){
                            deploymentHistories_ = new ArrayList();
                        }
                        deploymentHistories_.add(results.getValue(0).toString());
                    }
                }
            }

      } catch (Exception ex) {
            // Any failure, including a lock request, is wrapped and thrown to run, which logs it
            // and skips updateDeploymentStatus. Paths collected before the failure stay in
            // deploymentHistories_.
            throw new CMException(ex, "cmFailedQueryDeployStatus");
      } finally {
            if (results != null) {
              results.release();
            }            
            if (locked) {
              lockMgr.releaseLocks();
            }
      }
      
    }

    /**
     * Update the deployment histories and set the status for all as failed.
     * @throws CMException
     */
    private void updateDeploymentStatus() throws CMException {

        // There is nothing to update when the query found no executing history.
        if (deploymentHistories_ == null || deploymentHistories_.isEmpty()){
            return;
        }

        CMStore store = CMExecutionContext.get().getStore();

        ICMLockManager lockMgr = store.getLockManager();
        CMStoreQueryResults results = null;
        boolean locked = false;

        String searchPath = null;
        CMStorePath deployHistoryStorePath = null;
   
        for (int i = 0; i < deploymentHistories_.size(); i++) {
            searchPath =(String)deploymentHistories_.get(i);
            deployHistoryStorePath = new CMStoreXPath(searchPath);
              try {
                deployHistoryStorePath.clearLocksHaveBeenObtained();
                // Each path gets its own lock request with usage flag 13 and its own transaction,
                // so a failure on one history is logged and the loop continues with the next.
                deployHistoryStorePath.setLockManagerUsageFlag(13);
                lockMgr.requestLocks(deployHistoryStorePath);
                locked = true;

                store.beginTransaction();
                
                // No properties are requested because the query only selects the node for update.
                // An empty result means the history is no longer at the collected path.
                results = store.executeQuery(deployHistoryStorePath, null, null, CMStore.OP_UPDATE, CMStore.PERM_WRITE, null);
                //check that there is a deploy history node
                if (!results.next()) {
                    throw new CMStoreObjectNotFound();
                }

                // The existence check consumed the first row, so the cursor is reset before update
                // reads it.
                results.reset();
                // propNames and propValues are parallel lists, so each name takes the value at the
                // same index; here STATUS is set to failed.
                ArrayList propNames = new ArrayList();
                ArrayList propValues = new ArrayList();
                propNames.add(CMProperty.STATUS);
                propValues.add("failed");

                store.update(results, propNames, propValues);
                store.commitTransaction();            
            } catch (CMStoreObjectNotFound ex) {
                com.norbevia.cm.indications.CMIndications.logException(new CMException("cmMissingDeployHistory", new CMException.Parm("path", searchPath)));
           } catch (Exception e) {
                CMIndications.logException(new CMException(e, "cmFailedUpdateDeployStatus"));
           }
            finally {
               if (results != null)
                 results.release();
               // An open transaction here means the commit was not reached, so this path's update
               // is rolled back. A rollback failure is only logged, so lock release still runs.
               if (store.inTransaction()) {
                 try {
                    store.rollbackTransaction();
                 } catch (Exception ex) {
                    CMIndications.logException(new CMException(ex, "cmFailedToRollbackUpdate"));
                 }
               }
               if (locked) {
                  lockMgr.releaseLocks();
               }
            }//end of finally block 
        }// end of for loop

        // Clearing the list stops a later call from updating the same paths again.
        deploymentHistories_ = null;
    } //end of method updateDeploymentStatus()
}
