/*
 * Sets the archive status of the one object found at a search path and reports the outcome.
 * execute locks the path and runs its own transaction unless the caller already has one open. It
 * reads the object's current archive status, asks updateStatus whether to change it, and writes
 * the new status through the archive status updater. Locks, query results and any transaction it
 * opened are released in finally, so a failure rolls back only work this call began. Subclasses
 * can narrow when the update happens by overriding updateStatus.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.constants.ArchiveStatus;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskContext;
import com.norbevia.cm.dbstore.ArchiveStatusUpdater;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.IArchiveStatusUpdater;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

public class ArchiveStatusAction extends TaskObjectAction
{
    static final String ACTIONCLASSNAME = "archiveStatus";
    
    private ArchiveStatus status;
    private IArchiveStatusUpdater archiveStatusUpdater;
    private IActionReporter actionReporter;

    public ArchiveStatusAction(ArchiveStatus status, ITaskContext taskContext, IActionReporter actionReporter)
    {
        super(taskContext);
        this.status = status;
        // The updater comes from an overridable method called during construction, so an override
        // runs before the subclass's own fields are initialized.
        this.archiveStatusUpdater = getArchiveStatusUpdater();
        this.actionReporter = actionReporter;
    }

    /* 
     * Default is to always update the archive status, whatever the current value.
     */
    protected boolean updateStatus(String currentStatus)
    {
        return true;
    }
    
    protected IArchiveStatusUpdater getArchiveStatusUpdater()
    {
        return new ArchiveStatusUpdater();
    }

    public void execute(String objectSearchPath) throws CMException
    {
        CMStore store = getStore();
        ICMLockManager lockManager = getLockManager();
        // Captured before any work: if the caller already holds a transaction, this call neither
        // begins, commits nor rolls it back.
        boolean manageTransactionsInternally = !store.inTransaction();

        ICMStorePath searchStorePath = getStorePath(objectSearchPath);

        // Locks are requested before the transaction begins and are released in finally even when
        // the query or update fails.
        lockManager.requestLocks(searchStorePath);

        CMStoreQueryResults results = null;

        try
        {
            if (manageTransactionsInternally)
            {
                store.beginTransaction();
            }

            results = store.executeQuery(searchStorePath, new CMProperty[] {CMProperty._ARCHIVESTATUS}, null, 0, 0, null);
            // Only the first matching row is used. With no match nothing is updated or reported,
            // and the transaction is still committed.
            if (results.next())
            {
                int objectID = results.getObjectID();
                
                // Column 0 holds _ARCHIVESTATUS, the only property requested, and is cast to
                // CMString.
                String currentStatus = ((CMString) results.getValue(0)).getValue();
                
                if (updateStatus(currentStatus))
                {
                    try
                    {
                        // Controlled by the advanced setting and this action's class name; when it
                        // fires, a simulated failure is raised before the update, so the failure
                        // path below runs.
                        if (simulatedException.doCreateSimulatedException(AdvancedSettings.CLEANUPTASKTESTVARIABLE, ACTIONCLASSNAME))
                        {
                            simulatedException.throwNewSimulatedException(getClass().getName());
                        }
                        archiveStatusUpdater.updateArchiveStatus(objectID, status, store);
                        // Success is reported inside the try, so an error while reporting is also
                        // reported as a failure and wrapped.
                        reportSuccess(objectSearchPath);
                    }
                    catch (Throwable ex)
                    {
                        reportFailureThrowable(objectSearchPath, ex);

                        // Any throwable, including the simulated one, is reported first and then
                        // rethrown as a CMException with the same message key and parameters.
                        throw new CMException(ex, "cmArchiveStatusFailureMessage", createParameters(objectSearchPath));
                        
                    }
                }
            }
            
            if (manageTransactionsInternally)
            {
                store.commitTransaction();
            }
        }
        finally
        {
            if (results != null)
            {
                results.release();
            }

            if (manageTransactionsInternally)
            {
                // The store is still in a transaction here only when commit was not reached, so
                // this rolls back the work of a failed call.
                if (store.inTransaction())
                {
                    store.rollbackTransaction();
                }
            }

            lockManager.releaseLocks();
            // The counter advances on every call, whether it succeeded or not.
            simulatedException.incrementCounter();
        }
    }

    private void reportSuccess(String objectSearchPath) throws CMException
    {
        actionReporter.reportSuccess("cmArchiveStatusSuccessMessage", createParameters(objectSearchPath));
    }
    
    private void reportFailureThrowable(String objectSearchPath, Throwable e) throws CMException
    {
        actionReporter.reportFailureThrowable("cmArchiveStatusFailureMessage", e, createParameters(objectSearchPath));
    }
    
    private CMException.Parm[] createParameters(String objectSearchPath)
    {
        return new CMException.Parm[] {new CMException.Parm("OBJECT", objectSearchPath),
            new CMException.Parm("ARCHIVESTATUS", status.getValue())};
    }

    protected ICMStorePath getStorePath(String objectSearchPath) throws CMStoreParseException
    {
        return new CMStoreXPath(objectSearchPath);
    }

}
