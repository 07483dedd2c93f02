package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskReporterHandler;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskWorkerReconcileSynchronizer;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;

public class BackgroundTaskExecutionContext implements
		IBackgroundTaskExectutionContext {

	private ICMQueueManager queueManager;
	private IBackgroundTaskReporterHandler reportHandler;
	private CMExecutionContext executionContext;
	private String taskName;
	private IBackgroundTaskWorkerReconcileSynchronizer reconcileSynchronizer;	
	
	/**
	 * Holds per-run references; the worker builds a new instance each time its execution context
	 * is set up again.
	 */
	public BackgroundTaskExecutionContext(CMExecutionContext executionContext, ICMQueueManager queueManager, String taskName, 
			IBackgroundTaskReporterHandler reporterHandler, IBackgroundTaskWorkerReconcileSynchronizer reconcileSynchronizer) {
		this.queueManager = queueManager;
		this.reportHandler = reporterHandler;
		this.taskName = taskName;
		this.executionContext = executionContext;
		this.reconcileSynchronizer = reconcileSynchronizer;
	}

	@Override
	public ICMQueueManager getQueueManager() {
		return queueManager;
	}

	@Override
	public IBackgroundTaskReporterHandler getReporterHandler() {
		return reportHandler;
	}

	@Override
	public CMExecutionContext getCMExecutionContext() {
		return executionContext;
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public CMStore getStore() throws CMStoreNotAvailable, CMStoreUnexpected {
		// Resolved on every call through the current execution context, so the store follows a
		// context that was torn down and set up again.
		return executionContext.getStore();
	}

	@Override
	public IBackgroundTaskWorkerReconcileSynchronizer getReconcileSynchronizer() {
		// The task's worker synchronizer, shared by all its workers so that reconciliation runs
		// once per execution.
		return reconcileSynchronizer;
	}

}
