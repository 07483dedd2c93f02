package com.norbevia.cm.backgroundTask.periods;

import java.util.Date;
import java.util.List;

/**
 * Schedules background period signals, either per task or for all tasks at once, and cancels or
 * removes them.
 */
public interface IBackgroundPeriodTimer{

	/**
	 * Stop the background period timer.
	 */
	public void stopTimer();
	
	/**
	 * Cancel and remove all tasks' background periods.
	 */
	public void removeAllTasksBackgroundPeriods();

	/**
	 * Create, add, and schedule blackout periods for all tasks.
	 * 
	 * @param backgroundPeriods
	 */
	public void addAllTasksBlackoutPeriods(List<BackgroundPeriod> backgroundPeriods);
	
	/**
	 * Create, add, and schedule execution periods for a specified task.
	 * @param taskName
	 * @param executionPeriods
	 */
	public void addTaskExecutionPeriods(String taskName, List<ExecutionPeriod> executionPeriods);
	
	/**
	 * Cancels and removes a specified task's background periods.
	 * 
	 * @param taskName
	 */
	public void removeTaskBackgroundPeriods(String taskName);

	/**
	 * Schedules a IBackgroundPeriodCancellableSignal for a specified task to start at a 
	 * periods' specified time.
	 * 
	 * @param taskName
	 * @param signal
	 * @param time
	 */
	public void scheduleTaskBackgroundPeriodSignal(String taskName, IBackgroundPeriodCancellableSignal signal, Date time);

	/**
	 * Schedules a IBackgroundPeriodCancellableSignal for all tasks to start at a periods' 
	 * specified time.
	 * 
	 * @param signal
	 * @param time
	 */
	public void scheduleAllTasksBackgroundPeriodSignal(IBackgroundPeriodCancellableSignal signal, Date time);
}
