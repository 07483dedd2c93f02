package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.contentTasks.cleanupTask.IStoreWithLockManager;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskErrorReporter;
import com.norbevia.cm.contentTasks.cleanupTask.TaskContext;
import com.norbevia.cm.contentTasks.cleanupTask.TaskSecurityContext;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.SimulatedException;

/**
 * Base class for actions of the Content Maintenance Tasks.
 */
public abstract class TaskObjectAction implements IContentObjectAction
{
    private ITaskContext taskContext;

    /** Used for testing. */
    protected SimulatedException simulatedException;

    /**
     * Constructor.
     * 
     * @param taskContext
     *            ITaskContext to which this action belongs.
     */
    public TaskObjectAction(ITaskContext taskContext)
    {
        // Kept as the interface; getTaskContext() casts it, so subclasses using that getter need a
        // TaskContext.
        this.taskContext = taskContext;

        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are set.
        createExceptionSimulator();
    }

    // All derived classes override execute.
    @Override
    public abstract void execute(String objectSearchPath) throws CMException;

    /**
     * Returns a reference to the store with lock manager of the task context.
     * 
     * @return reference to the task context store with lock manager.
     */
    protected IStoreWithLockManager getStoreWithLockManager()
    {
        return taskContext.getStoreWithLockManager();
    }

    /**
     * Returns a reference to the cm store of the tasks' store with lock
     * manager.
     * 
     * @return reference to the cm store.
     */
    protected CMStore getStore()
    {
        return taskContext.getStoreWithLockManager().getStore();
    }

    /**
     * Returns a reference to the lock manager of the tasks' store with lock
     * manager.
     * 
     * @return reference to the lock manager.
     */
    protected ICMLockManager getLockManager()
    {
        return taskContext.getStoreWithLockManager().getLockManager();
    }

    /**
     * Returns the task error reporter of the task to which the action belongs.
     * 
     * @return reference to the ITaskErrorReporter.
     */
    protected ITaskErrorReporter getTaskErrorReporter()
    {
        return taskContext.getTaskErrorReporter();
    }

    /**
     * Returns the reference to the task security context of the task to which
     * the action belongs.
     * 
     * @return reference to the task security context.
     */
    protected TaskSecurityContext getTaskSecurityContext()
    {
        return taskContext.getTaskSecurityContext();
    }

    /**
     * Returns the reference to the ITaskContext of the task to which the action
     * belongs.
     * 
     * @return reference to the task context.
     */
    protected TaskContext getTaskContext()
    {
        // Throws ClassCastException if the context passed in is not a TaskContext.
        return (TaskContext) taskContext;
    }

    /**
     * Create a simulated exception creator.
     */
    protected void createExceptionSimulator()
    {
        simulatedException = new SimulatedException();
    }
}
