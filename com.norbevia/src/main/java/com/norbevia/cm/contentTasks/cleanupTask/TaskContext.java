package com.norbevia.cm.contentTasks.cleanupTask;

import java.util.HashMap;

/**
 * Task context. Stores context objects used by a task. It can store context
 * objects using a name.
 */
public class TaskContext implements ITaskContext {
	/**
	 * Key for task security context
	 */
	private static final String TASK_SECURITY_CONTEXT = "taskSecurityContext";

	/**
	 * Key for store with lock manager
	 */
	private static final String TASK_STORE_WITH_LOCK_MANAGER = "taskStoreWithLockManager";

	/**
	 * Key for task error reporter
	 */
	private static final String TASK_ERROR_REPORTER = "taskErrorReporter";

	/**
	 * HashMap which stores the context objects
	 */
	private final HashMap<String, Object> contextObjectsMap = new HashMap<String, Object>();

	/**
	 * Add a new context object
	 * 
	 * @param name
	 *            the name of the object
	 * @param contextObject
	 *            the context object
	 */
	public void addContextObject(String name, Object contextObject) {
		contextObjectsMap.put(name, contextObject);
	}

	/**
	 * Get the context object with the specifed name
	 * 
	 * @param name
	 *            the name of the object
	 * @return the context object if it exists in the context otherwise return
	 *         null
	 */
	public Object getContextObject(String name) {
		return contextObjectsMap.get(name);
	}

	/**
	 * Add the task security context
	 * 
	 * @param taskSecurityContext
	 *            the task security context
	 */
	public void addTaskSecurityContext(TaskSecurityContext taskSecurityContext) {
		addContextObject(TASK_SECURITY_CONTEXT, taskSecurityContext);
	}

	/**
	 * Get the task security context
	 * 
	 * @return the task security context if it exists otherwise return null
	 */
	public TaskSecurityContext getTaskSecurityContext() {
		return (TaskSecurityContext) getContextObject(TASK_SECURITY_CONTEXT);
	}

	/**
	 * Add the store with lock manager to the context
	 * 
	 * @param storeWithLockManager
	 *            the store with lock manager
	 */
	public void addStoreWithLockManager(
			IStoreWithLockManager storeWithLockManager) {
		addContextObject(TASK_STORE_WITH_LOCK_MANAGER, storeWithLockManager);
	}

	/**
	 * Get the store with lock manager from the context
	 * 
	 * @return the store with lock manager if it exists otherwise return null
	 */
	public StoreWithLockManager getStoreWithLockManager() {
		// Cast to the concrete class although the setter accepts the interface, so storing any
		// other implementation throws ClassCastException here.
		return (StoreWithLockManager) getContextObject(TASK_STORE_WITH_LOCK_MANAGER);
	}

	/**
	 * Add the task error reporter to the context
	 * 
	 * @param taskErrorReporter
	 *            the task error reporter
	 */
	public void addTaskErrorReporter(ITaskErrorReporter taskErrorReporter) {
		addContextObject(TASK_ERROR_REPORTER, taskErrorReporter);
	}

	/**
	 * Get the task error reporter from the context
	 * 
	 * @return the task error reporter if it exists otherwise return null
	 */
	public ITaskErrorReporter getTaskErrorReporter() {
		// Returns null if no reporter was added.
		return (ITaskErrorReporter) getContextObject(TASK_ERROR_REPORTER);
	}
}
