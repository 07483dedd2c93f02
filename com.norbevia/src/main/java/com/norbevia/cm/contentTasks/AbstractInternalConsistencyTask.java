package com.norbevia.cm.contentTasks;

import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.List;
import java.util.Map;

/**
 * An abstract task for sub-tasks that handle internal inconsistenc(ies) within a schema, or
 * one of its related tables. Subclasses are expected to implement the abstract methods
 * checkForInternalInconsistencies() and repairInternalInconsistencies().
 * 
 */
public abstract class AbstractInternalConsistencyTask extends Task {
    protected ICMLockManager lockManager;
    private boolean isInconsistent;              // If no details have been added to the run history, 
                                                 // we default to the assumption that we are consistent
                                                 // so set this flag according how it was determined
    private boolean performedInconsistencyCheck; // Some tasks may or may not perform the check depending
                                                 // on the specific options set on the task.

    private boolean reportOnConsistent;          // If this is true, then at the end, we write an info 
                                                 // into the runHistory that says we are ok.
                                                 // If set to false then we do nothing.

    /**
     * The default constructor requires the same parameters as the base Task class, plus a lock manager,
     * which is available for subclasses.
     * @param store
     * @param lockManager
     * @param runOptions
     */
    public AbstractInternalConsistencyTask(CMStore store, ICMLockManager lockManager, Map<String,Object> runOptions) {
        super(store, runOptions);
        this.lockManager = lockManager;
        // Default is to write a consistency note at the end of a clean run; callers can turn this
        // off with setReportOnConsistent.
        this.reportOnConsistent = true;
    }

    /**
     * Performs the task's initialization routine. Since this class is an abstract, Subclasses
     * may override this if they keep some information for them selves.
     */
    @Override
    public void initialize() {
    }

    /**
     * Executes this task. Checks for and repairs internal inconsistencies as requested by the
     * task options, and reports the outcome.
     */
    @Override
    public void execute() throws CMException {
        CMDbConnection dbcon = null;
        try {
            // Get a connection to the database
            dbcon = CMDbStoreFactory.getConnection();

            // Check for inconsistencies if the check option is set, then repair if the repair option is set.
            if (shouldCheckInternalInconsistency()) {
                // Set before the check runs, so the flag stays true even if the check throws.
                this.performedInconsistencyCheck = true;
                List<CMException> details = checkForInternalInconsistencies(dbcon);
                if (!details.isEmpty()) {
                    this.setInconsistent(true);
                    // Every inconsistency found is recorded as fatal, but execution continues, so
                    // a repair can still run after a failed check.
                    reportErrors(details, "fatal");
                }
            }

            // Repair is independent of the check: it runs whenever its option is on, even if no
            // check ran or nothing was found.
            if (shouldRepairInternalInconsistencies()) {
                repairInternalInconsistencies(dbcon);
            }
            
            // Reached when no check ran, when the check found nothing, or when repair ran after a
            // clean check. A repair alone never clears the flag, so a task that found problems
            // gets no consistency note even after repairing them.
            if (!isInconsistent() && this.reportOnConsistent) {
                CMException error = new CMException("cmConsistentCS");
                reportError(error, "info");
            }
        } catch (CMException e) {
            // Any failure from connecting, checking or repairing is recorded before it is
            // rethrown, so the run history shows why the task stopped.
            reportError(e, "fatal");
            throw e;
        } finally {
            // The connection is null only when getConnection itself failed, so there is nothing to
            // release then.
            if(dbcon != null) {
                CMDbStoreFactory.releaseConnection(dbcon);
            }

            // Locks are released on every exit path, whether the task succeeded or failed, so none
            // outlive the task.
            lockManager.releaseLocks();
        }
    }

    /**
     * This is the checking logic subclasses must implement. This method should return a list of exceptions
     * that detail any inconsistencies that were found  
     * 
     * @param dbcon
     * @return
     * @throws CMConfigurationException
     * @throws CMException
     */
    protected abstract List<CMException> checkForInternalInconsistencies(CMDbConnection dbcon) throws CMConfigurationException, CMException;

    /**
     * This is the repair logic subclasses must implement.  
     * @param dbcon
     * @throws CMConfigurationException
     * @throws CMException
     */
    protected abstract void repairInternalInconsistencies(CMDbConnection dbcon) throws CMConfigurationException, CMException;

    /**
     * Determines if we should repair internal inconsistencies; this is determined by an option.
     * @return true, if we should repair inconsistencies; otherwise, false
     */
    protected boolean shouldRepairInternalInconsistencies() {
        // Both a present option and an on value are required; an absent option means no repair.
        return (hasOption(ContentTaskOption.repairInternalInconsistencies)
                && isOptionOn(ContentTaskOption.repairInternalInconsistencies));
    }

    /**
     * Determines if we should continue checking for internal consistency
     * @return True if such check should be done, False otherwise
     */
    protected boolean shouldCheckInternalInconsistency() {
        /* Get the check Internal Inconsistency option */
        return (hasOption(ContentTaskOption.checkInternalInconsistencies) && isOptionOn(ContentTaskOption.checkInternalInconsistencies));
    }

    /**
     * A failure while reading the option is logged and treated as off, so the task skips that step
     * instead of failing.
     */
    protected boolean isOptionOn(ContentTaskOption option) {
        boolean isOn = false;
        try {
            isOn = this.isBooleanOptionOn(option);
        } catch (CMException e) {
            CMIndications.logException(e);
        }
        return isOn;
    }

    public ICMLockManager getLockManager() {
        return lockManager;
    }

    public boolean isInconsistent() {
        return isInconsistent;
    }

    public void setInconsistent(boolean isInconsistent) {
        this.isInconsistent = isInconsistent;
    }

    public boolean getHavePerformedInconsistencyCheck() {
        return performedInconsistencyCheck;
    }

    /**
     * Lets subclasses mark the check as done when they perform it outside execute.
     */
    protected void setHavePerformedInconsistencyCheck(boolean performed) {
        performedInconsistencyCheck = performed;
    }
    
    public boolean isReportOnConsistent() {
        return reportOnConsistent;
    }

    public void setReportOnConsistent(boolean reportOnConsistent) {
        this.reportOnConsistent = reportOnConsistent;
    }
}
