/*
 * Removes deleted-object entries that nothing references any more. run sets up its own execution
 * context and opens a transaction on that context's store. Inside it, CMDbStoreIDReferencesUtil
 * finds the unreferenced IDs, StubFolder deletes them, and the transaction commits. The finally
 * block rolls back any transaction a failed step left open, releases the store's locks and tears
 * down the context.
 */
package com.norbevia.cm.maintenanceTasks;

import com.norbevia.cm.dbstore.CMDbStoreIDReferencesUtil;
import com.norbevia.cm.dbstore.StubFolder;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;

public class CMMaintenanceTaskCleanDeletedObjects implements CMMaintenanceTask {

  /**
   * This is never set to true here, so the maintenance thread keeps this task in its list and runs
   * it on every cycle.
   */
  private boolean isCompleted_ = false;

  public boolean isCompleted() {
    return isCompleted_;
  }

  public void run() {

    CMStore store = null;

    try {

      CMExecutionContext.setUp();

      CMExecutionContext ctx = CMExecutionContext.get();
      ctx.setRequestContext("CleanDeletedObjects_REQ");
      ctx.setSessionContext("CleanDeletedObjects_SESS");
      store = ctx.getStore();

      store.beginTransaction();
      CMDbStoreIDReferencesUtil helper = new CMDbStoreIDReferencesUtil();
      int[] objectIDs = helper.getUnreferencedObjects(store, CMObjectClass._DELETEDOBJECT);
      StubFolder.deleteObjects(store, objectIDs);

      store.commitTransaction();

    } catch (com.norbevia.cm.server.CMException ex) {
      CMIndications.logException(new CMException(ex, "cmFailedCleanDeletedObjects"));
    } finally {
      if (store != null) {
        if (store.inTransaction()) {
          try {
            store.rollbackTransaction();
          } catch (Exception ex) {
            CMIndications.logException(ex);
          }
        }

        releaseLocks(store);
      }

      CMExecutionContext.tearDown();
    }
  }

  /**
   * Failures are logged rather than thrown, so the tearDown call in run's finally block still
   * runs.
   */
  private void releaseLocks(CMStore store) {
    try {
      store.getLockManager().releaseLocks();
    } catch (CMException e) {
      CMIndications.logException(e);
    }

  }
}
