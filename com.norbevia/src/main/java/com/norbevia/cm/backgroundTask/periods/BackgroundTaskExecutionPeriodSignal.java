/*
 * Runnable signal that, when run, asks a background tasks manager to start the execution period of
 * one named task with a fixed worker thread count; the name and count are set once at
 * construction.
 */
package com.norbevia.cm.backgroundTask.periods;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.server.CMException;

public class BackgroundTaskExecutionPeriodSignal implements IBackgroundTaskPeriodSignal {

	private String taskName;
	private int numberOfWorkerThreads;
	private IBackgroundTasksManager manager;

	public BackgroundTaskExecutionPeriodSignal(String taskName, int numberOfWorkerThreads) {
		// Uses the shared manager returned by BackgroundTasksManager.getManager().
		this(taskName, numberOfWorkerThreads, BackgroundTasksManager.getManager());
	}

	public BackgroundTaskExecutionPeriodSignal(String taskName, int numberOfWorkerThreads, IBackgroundTasksManager manager) {
		this.taskName = taskName;
		this.numberOfWorkerThreads = numberOfWorkerThreads;
		this.manager = manager;
	}
	
	@Override
	public String getTaskName() {
		return taskName;
	}

	
	/**
	 * Signals a background task periods manager to start its execution period.
	 */
	@Override
	public void run() {
		try {
			// A CMException from the manager is caught and ignored, so run returns normally.
			manager.startExecutionPeriodForTask(taskName, numberOfWorkerThreads);
		} catch (CMException e) {
			// Do nothing.
		}
	}
}
