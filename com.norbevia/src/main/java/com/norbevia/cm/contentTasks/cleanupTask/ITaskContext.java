package com.norbevia.cm.contentTasks.cleanupTask;

/**
 * The ITaskContext interface design allows for the ability to pass common context information to and amongst the
 * various task implemented. The information is generic approached to be of any data type.
 * 
 * 
 */
public interface ITaskContext
{
    /** add a context object under the given typeKey */
    public void addContextObject(String typeKey, Object value);

    /** get the context object specified by the typeKey */
    public Object getContextObject(String typeKey);

    /** add the task security context */
    public void addTaskSecurityContext(TaskSecurityContext taskSecurityContext);

    /** get the task security context */
    public TaskSecurityContext getTaskSecurityContext();

    /** add the store with its lock manager */
    public void addStoreWithLockManager(IStoreWithLockManager storeWithLockManager);

    /** get the store with its lock manager */
    IStoreWithLockManager getStoreWithLockManager();
    
    /** add the task error reporter */
    public void addTaskErrorReporter(ITaskErrorReporter errorReporter);

    /** get the task error reporter */
    ITaskErrorReporter getTaskErrorReporter();
}
