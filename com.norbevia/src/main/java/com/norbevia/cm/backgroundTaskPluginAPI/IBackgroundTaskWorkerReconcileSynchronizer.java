package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.server.CMException;

/**
 * Blocks the calling worker, so every worker in the group must call it or the others wait.
 */
public interface IBackgroundTaskWorkerReconcileSynchronizer
{
	/**
	 * This method is synchronized across all task handlers associated with one
	 * queue reconciler. A call to this method will wait until all task workers
	 * of a group have called it (closed formed group).
	 */
	public void reconcile() throws CMException;
}
