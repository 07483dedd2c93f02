package com.norbevia.cm.repositoryPluginAPI;

/**
 * A utility interface to plug in a counter that records how much data was transferred
 * by a plugin.
 *
 */
public interface IRepositoryDataSizeCounter {
	/**
	 * @param bytesRead
	 *   The number of bytes to add to the counter.
	 */
	void increment(long bytesRead);
}
