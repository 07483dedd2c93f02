package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskErrorReporter;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.request.delete2;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

import org.dom4j.Element;

/**
 * A simple action for deleting an object and its descendants.
 * 
 */
public class DeleteTaskAction implements IBackgroundTaskAction {
    
    private CMStore store;

    private ICMLockManager lockManager;

    private ITaskErrorReporter errorReporter;

    
    /** {@inheritDoc} */
    public void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement) 
        throws Exception 
    {
        // The reporter is built at initialize time from the context's reporter handler, so success
        // messages go to whatever handler the task configured.
        this.errorReporter = this.createTaskErrorReporter(context);
    }

    /** {@inheritDoc} */
    public void setupExecute(IBackgroundTaskExectutionContext context)
        throws Exception 
    {
        // Store and lock manager are read per execution, so execute must not run before
        // setupExecute.
        this.store = context.getStore();
        this.lockManager = store.getLockManager();
    }

    /** {@inheritDoc} */
    public void execute(IBackgroundTaskExectutionContext context, List<?> items)
        throws Exception 
    {
        // Only single-item execution is supported; GenericTaskHandler calls the batch form only
        // when more than one item is fetched, so maxItemsToHandlePerTransaction must stay at 1 for
        // this action.
        throw new UnsupportedOperationException("Batch execution is not supported");
    }

    /** {@inheritDoc} */
    public void execute(String objectSearchPath, IBackgroundTaskExectutionContext context, Object item)
        throws Exception
    {
        ICMStorePath storeIDPath = this.createStorePath(objectSearchPath);
        // Sets lock-manager usage flags on the path before locks are requested; the flag value is
        // passed through as given.
        storeIDPath.setLockManagerUsageFlag(15);
        
        try {
            this.lockManager.requestLocks(storeIDPath);
            // A success is reported only when at least one object was deleted, so deleting a
            // missing object reports nothing.
            if (this.deleteObject(objectSearchPath) > 0) {
                this.errorReporter.reportSuccess("cmDeleteSuccessMessage", objectSearchPath);
            }
        } catch (CMException e) {
            // wrap the exception in another exception that names the object
            throw new CMException(e, "cmDeleteFailureMessage", 
                                  new CMException.Parm[] { this.createObjectParameter(objectSearchPath) });
        } finally {
            // Locks are released even after a failure, so the next item starts with no locks held.
            this.lockManager.releaseLocks();
        }
    }
    
    private CMException.Parm createObjectParameter(String objectSearchPath) {
        // The OBJECT parameter names the object in the wrapped cmDeleteFailureMessage text.
        return new CMException.Parm("OBJECT", objectSearchPath);
    }
    
    /** {@inheritDoc} */
    public void tearDown() {
    }
    
    /**
     * @return A store path from the passed object search path
     * 
     * @throws CMStoreParseException can't make the store path from the object search path
     */
    protected ICMStorePath createStorePath(String objectSearchPath) throws CMStoreParseException { 
        // A malformed search path throws CMStoreParseException before any lock is requested.
        return new CMStoreXPath(objectSearchPath);
    }
    
    /**
     * Delete the object represented by the objectSearchPath and all of its descendants.
     * 
     * @param objectSearchPath 
     * @return the number of objects deleted
     * @throws CMException error
     */
    protected int deleteObject(String objectSearchPath) throws CMException {
        // Deletes the object with its descendants; the 512 and false arguments are passed through
        // to delete2 unchanged.
        return delete2.deleteDescendants(this.store,
                                          objectSearchPath,  
                                          512,      
                                          false);
    }
    
    /**
     * @return the TaskErrorReporter that knows how to report errors and success from running this action
     */
    protected ITaskErrorReporter createTaskErrorReporter(IBackgroundTaskExectutionContext context) {
        return new BackgroundTaskErrorReporter(context.getReporterHandler());
    }
}
