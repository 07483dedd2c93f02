/*
 * Declares the control surface for background tasks. It starts and stops the manager itself, every
 * configured task at once, or one task by name. It reports whether a task is running or scheduled,
 * and gives its status, run options and the set of configured names. It also opens and closes a
 * blackout period, sets the core pool size and exposes the executor service. Every operation
 * except isStarted, setCorePoolSize and getExecutorService can fail with CMException.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.server.CMException;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.dom4j.Element;

public interface IBackgroundTasksManager
{
	void start(boolean forRequestDispatching) throws CMException;

	void stop() throws CMException;

	void startAllTasks(boolean forRequestDispatching) throws CMException;

	void stopAllTasks() throws CMException;

	void startTask(String taskName, boolean removeFromBlackList) throws CMException;

	void stopTask(String taskName) throws CMException;

	void ensureTaskIsRunning(String taskName) throws CMException;

	boolean isTaskRunning(String taskName) throws CMException;

	boolean isTaskScheduled(String taskName) throws CMException;

	Set<String> getConfiguredTaskNames() throws CMException;

	String getTaskStatus(String taskName) throws CMException;

	Element getTaskRunOptions(String taskName) throws CMException;

	void startBlackoutPeriod() throws CMException;

	void stopBlackoutPeriod() throws CMException;

	boolean isStarted();

	void setCorePoolSize(int eagerCount);

	void startExecutionPeriodForTask(String taskName, int initialDelay) throws CMException;

	public ExecutorService getExecutorService();
}
