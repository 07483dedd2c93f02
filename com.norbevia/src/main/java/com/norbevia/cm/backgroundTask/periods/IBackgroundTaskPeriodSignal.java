package com.norbevia.cm.backgroundTask.periods;

/**
 * A Runnable fired at a period boundary on behalf of a named task.
 */
public interface IBackgroundTaskPeriodSignal extends Runnable {
	
	/**
	 * Get the name of the scheduled task pertaining to the BackgroundPeriod.
	 * 
	 * @return the task name
	 */
	public String getTaskName();

}
