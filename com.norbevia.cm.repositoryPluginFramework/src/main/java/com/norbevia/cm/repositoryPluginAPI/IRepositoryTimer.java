package com.norbevia.cm.repositoryPluginAPI;

/**
 * A utility interface to plug in a timer to time a plugin.
 *
 */
public interface IRepositoryTimer {
	/**
	 * Causes the timer to start tracking time.
	 */
	void start();

	/**
	 * Causes the timer to stop tracking time.
	 */
	void stop();
}
