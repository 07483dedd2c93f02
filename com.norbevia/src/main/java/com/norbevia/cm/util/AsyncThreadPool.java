package com.norbevia.cm.util;

import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.diagnostics.DiagnosticsContext;
import com.norbevia.cm.request.contentManagerService.v1.run;
import com.norbevia.cm.server.ASyncRequestManager;
import com.norbevia.cm.server.AsyncRequest;
import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.Request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs async requests on a fixed-size pool and keeps their status in the ASyncRequestManager in
 * step with cancel and shutdown.
 */
public class AsyncThreadPool {

	// Maps from request ID to RunRequestTask.  Used for determining CM shutdown status and also for cancelling (an) async request(s)
	private Map<String, RunRequestTask> id2Task = Collections.synchronizedMap(new HashMap<String, RunRequestTask>());

	private ThreadPoolExecutor executorPool;


	// Runs a single async request on a pool thread and tracks its status.

	private class RunRequestTask implements Runnable {

		private run runHandler;
		private AsyncRequest request;
		private String id;
		private CMExecutionContext execCtx;
		private DeploymentExecutionContext deployCtx;
		private DiagnosticsContext diagCtxCopy;
		private Object statusMutex;
		/**
		 * Status values: 4 queued, 0 running, 1 done, 2 cancelled, 3 failed, 5 shut down. Changes
		 * are made under statusMutex so the status held here and the one in the manager agree.
		 */
		private volatile int status;

		//status codes for cancelled and shut-down requests

		final static int CANCEL = 2;
		final static int SHUTDOWN = 5;

		private RunRequestTask(run h, AsyncRequest rq, String id, CMExecutionContext ectx, DeploymentExecutionContext dctx) {
			runHandler = h;
			request = rq;
			this.id = id;
			execCtx = ectx;
			deployCtx = dctx;
			statusMutex = new Object();
			status = AsyncRequestState.REQUEST_QUEUED;
			// The diagnostics context is captured on the submitting thread so it can be restored
			// on the pool thread.
			diagCtxCopy = DiagnosticsContext.get().save();
		}

		private void cancel() {
			synchronized (statusMutex) {

				//If the request has not been done yet, change the status to canceled.

				if(status!=AsyncRequestState.REQUEST_COMPLETED) {
					status = CANCEL;
					getAsyncRequestManager().updateRequestStatus(id, CANCEL);
				}
			}
		}

		private void cmShutdown() {
			synchronized (statusMutex) {
				//Note: Here, we don't update the request status to SHUTDOWN if the state was done.

				if(status!=AsyncRequestState.REQUEST_COMPLETED) {
					status = SHUTDOWN;
					getAsyncRequestManager().updateRequestStatus(id, SHUTDOWN);
				}
			}
		}

		public void run() {

			boolean shouldRun = false;;

			//test to ensure the request has not already been canceled
			synchronized (statusMutex) {
				// A task cancelled or shut down while queued is skipped, but it is still removed
				// from id2Task below.
				if ((status != CANCEL) && (status != SHUTDOWN)) {
					status = AsyncRequestState.REQUEST_RUNNING;
					getAsyncRequestManager().updateRequestStatus(id, status);
					shouldRun = true;
				}
			}
			if (shouldRun) {
				CMExecutionContext.setUp();
				CMExecutionContext.set(execCtx);
				DeploymentExecutionContext.set(deployCtx);

				//Make sure the diagnostics subsystem does it's reset/update around this statement's execution.
				ContentManager.diagnosticsManager.reset();
				DiagnosticsContext.get().restore(diagCtxCopy);
				// The saved context is used once and dropped so it is not held for the rest of the
				// task.
				diagCtxCopy = null;
				try {
					request.doAsyncRequest();
					synchronized (statusMutex) {
						// A cancel or shutdown that arrives during the run is not overwritten by
						// "done".
						if(status!=CANCEL && status!=SHUTDOWN) {
							status = AsyncRequestState.REQUEST_COMPLETED;
							getAsyncRequestManager().updateRequestStatus(id, status);
						} 
					}
				}
				catch (Exception exc) {
					// Failures set status 3 even after a cancel, since this path does not check
					// for CANCEL or SHUTDOWN.
					getAsyncRequestManager().updateRequestStatus(id, AsyncRequestState.REQUEST_EXCEPTION, exc);
				} finally {
					// The cleanup order undoes the setup above, so the pooled thread keeps no
					// context for its next task.
					runHandler.done();
					ContentManager.diagnosticsManager.update();
					CMExecutionContext.tearDown();
					DeploymentExecutionContext.clear();
				}
			} 
			id2Task.remove(id);
		}
	}

	public AsyncThreadPool(int nThreads) {
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// beyond nThreads and the timeout only matters if core threads are allowed to time out.
		executorPool = new ThreadPoolExecutor(nThreads, nThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable> ());
		executorPool.prestartAllCoreThreads();
	}

	protected ASyncRequestManager getAsyncRequestManager() {
		return ASyncRequestManager.getInstance();
	}

	public int getMaxThreads() {
		return executorPool.getMaximumPoolSize();
	}

	public void setMaxThreads(int max) {
		// Values below 1 are ignored, because ThreadPoolExecutor would reject them.
		if (max < 1) {
			return;
		}
		// The maximum is raised first when growing and lowered last when shrinking, so the core
		// size never exceeds the maximum.
		if (max > executorPool.getMaximumPoolSize()) {
			executorPool.setMaximumPoolSize(max);
			executorPool.setCorePoolSize(max);
		} else {
			executorPool.setCorePoolSize(max);
			executorPool.setMaximumPoolSize(max);
		}
		executorPool.prestartAllCoreThreads();
	}

	/**
	 * Cancel worker thread
	 *
	 * @param sThreadId a String value
	 */
	public void cancelWorkerThread(String sThreadId) {

		RunRequestTask task = id2Task.get(sThreadId);
		if (task != null) {
			task.cancel();
		}
	}

	public void execute(AsyncRequest request, run handler, Request rq, CMExecutionContext ectx, DeploymentExecutionContext dctx) {
		// place the request on the executor queue.
		String sId = rq.threadId;
		RunRequestTask task = new RunRequestTask(handler, request, sId, ectx, dctx);
		// The status entry and the map entry exist before the task is queued, so a cancel or a
		// fast-running task always finds them.
		getAsyncRequestManager().createRequestStatus(sId, new AsyncRequestState(4));
		id2Task.put(sId, task);
		executorPool.execute(task);
	}

	/**
	 * Shut down the pool and mark all pending requests as shut down.
	 */
	public void terminateWorkerThreads() {
		executorPool.shutdown();
		String key;
		Iterator<String> tasksIt;
		RunRequestTask task;
		// The lock on the synchronized map is required while iterating it. Tasks that run on after
		// shutdown() remove themselves by locking the same map, so they wait until this loop ends.
		synchronized (id2Task) {
			tasksIt = id2Task.keySet().iterator();

			while (tasksIt.hasNext()) {
				key = tasksIt.next();
				task = id2Task.get(key);
				task.cmShutdown();
			}
		}
	}
}
