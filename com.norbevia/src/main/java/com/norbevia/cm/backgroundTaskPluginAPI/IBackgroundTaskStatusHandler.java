package com.norbevia.cm.backgroundTaskPluginAPI;

/**
 * Supplies the text shown on a task status.
 */
public interface IBackgroundTaskStatusHandler
{
	/**
	 * Method to return a stats string
	 * 
	 * @return - string stats to be printed on a task status
	 */
	public String getTaskStatus();
}
