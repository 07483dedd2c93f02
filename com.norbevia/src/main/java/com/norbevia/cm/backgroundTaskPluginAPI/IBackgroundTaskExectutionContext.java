package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;

/**
 * Per-task view that a worker gives its handler, covering execution context, store, queue,
 * reporting and reconcile.
 */
public interface IBackgroundTaskExectutionContext
{
	CMExecutionContext getCMExecutionContext();

	String getTaskName();

	/**
	 * 
	 * @return the store available to the task worker thread, if the task worker
	 *         has store(s) configured.
	 * @throws CMStoreNotAvailable
	 *             , CMStoreUnexpected
	 */
	CMStore getStore() throws CMStoreNotAvailable, CMStoreUnexpected;

	/**
	 * Handlers use the queue manager to fetch and complete their queue items.
	 */
	ICMQueueManager getQueueManager();

	IBackgroundTaskReporterHandler getReporterHandler();

	/**
	 * Rendezvous point that all workers of one reconciler group must reach together.
	 */
	IBackgroundTaskWorkerReconcileSynchronizer getReconcileSynchronizer();
}
