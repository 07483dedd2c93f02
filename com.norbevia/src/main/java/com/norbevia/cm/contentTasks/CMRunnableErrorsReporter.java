package com.norbevia.cm.contentTasks;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.util.CMDateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The runnable errors reporter is used to add information to the CMStore.
 * When a content task runs, it can record its results and state information 
 * in the CMstore as history detail items under its run history.
 * This class manages the saving of such information from the content tasks.
 * 
 */
public class CMRunnableErrorsReporter extends RunnableErrorsReporter
{
    private CMStore                store_;
    private CMStorePath            spRunHistoryStorePath_;
    private ICMLockManager         lockMgr_;

    // This is just a counter to distinguish the property value with a number
    // which will allow for history detail items to be stored in the correct order,
    // even if they are saved within the same millisecond.
    private static int             count_ = 0;    
    
    /**
     * Constructor.
     * 
     * @param store
     * @param lockManager
     * @param spRunHistoryStorePath
     */
    public CMRunnableErrorsReporter( CMStore store, ICMLockManager lockManager, CMStorePath spRunHistoryStorePath )
    {
        store_ = store;
        lockMgr_ = lockManager;
        spRunHistoryStorePath_ = spRunHistoryStorePath;
    }

    /**
     * Add a new history detail item to the CMStore.
     */
    @Override
    public void addHistoryDetail( String detail, String severity ) throws CMException
    {
        // List that will contain the property names
        List<CMProperty>propNames = new ArrayList<CMProperty>();
        // List that will contain the matching property values
        List<Object>propValues = new ArrayList<Object>();
        
        // Add any details provided
        if (detail != null) {
            propNames.add(CMProperty.DETAIL);
            propValues.add(detail);
        }
        
        // Capture the time that this occurred
        String now = CMDateUtils.getIsoDate();
        
        // Add the time to the properties list
        propNames.add(CMProperty.DETAILTIME);
        propValues.add(now);
        
        // Add any severity information
        if(severity != null && severity.length() > 0) {
            propNames.add(CMProperty.SEVERITY);
            propValues.add(severity);
        }
        
        // Append the now timestamp with the count number (handy for multiple steps occurring 
        // in less than a ms and getting their chronological order by appending count number)
        now = now + "." + ((Integer)count_).toString();
        // The counter is static and shared by all reporters, and it is not synchronized. It only
        // grows; after Integer.MAX_VALUE it wraps to a negative number.
        count_++;

        // make the storeString be the timestamp of the detail entry
        CMDbStoreString objectName = new CMDbStoreString( now );
        
        // Release any existing locks
        lockMgr_.releaseLocks();
        // The path's obtained-locks state is cleared after releasing, so the next request starts
        // fresh and does not assume a lock is still held.
        spRunHistoryStorePath_.clearLocksHaveBeenObtained();
        // Set the lock manager usage flag
        spRunHistoryStorePath_.setLockManagerUsageFlag(11);
        // Request locks
        lockMgr_.requestLocks(spRunHistoryStorePath_);
        // Save the new object in the store
        try {
            // check for an open transaction
            boolean closeTransaction = false;
            // A transaction is opened and committed here only when the caller has none open.
            // Inside a caller's transaction the add becomes part of it and the caller decides the
            // outcome.
            if (!store_.inTransaction()) {
                store_.beginTransaction();
                closeTransaction = true;
            }
            CMStoreQueryResults addResult = null;
            try {
                // Call the add function
                addResult = store_.addObject(spRunHistoryStorePath_, objectName, CMObjectClass.HISTORYDETAIL, propNames, propValues);
                
                if (closeTransaction) {
                    // If closetransaction is true, then commit the transaction
                    store_.commitTransaction();
                }
          
            } finally {
                // Discard the results if they exist
                if (addResult != null) {
                    // Results are released even when the add or commit fails.
                    addResult.release();
                }
                // If transaction was opened for this function and is still open, roll it back.
                if (closeTransaction && store_.inTransaction()) {
                    try {
                        // Do not let a rollback throw an exception
                        store_.rollbackTransaction();
                    } catch (Exception e) {
                    }
                }           
            }
        } finally {
            // Release the locks
            lockMgr_.releaseLocks();
            // Runs after every attempt, even a failed one, so the run history path is left
            // unlocked.
            spRunHistoryStorePath_.clearLocksHaveBeenObtained();
        }
    }

    @Override
    public boolean isComplete() throws CMException
    {
        // For this implementation, this method always returns true.
        return true;
    }
}
