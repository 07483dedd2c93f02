package com.norbevia.crconfig;

/**
 * An action client that supports the pause after the tests of a start action
 * (DataManager.TestActionPauseTask).
 */
public interface CnfgActionClient extends ICnfgActionClient
{
	/**
	 * Shows the choice to close or to continue while the engine is paused.
	 */
	public void pauseToCloseOrContinue();
	public void continueRunning();
	public int getNumberOfFailedTasks();
}
