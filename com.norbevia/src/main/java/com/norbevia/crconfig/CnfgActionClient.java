package com.norbevia.crconfig;

/**
 * An action client that supports the pause after the tests of a start action
 * (DataManager.TestActionPauseTask).
 */
public interface CnfgActionClient extends ICnfgActionClient
{
	/**
	 * Tasks of the current action that were reported as failed.
	 */
	public int getNumberOfFailedTasks();
}
