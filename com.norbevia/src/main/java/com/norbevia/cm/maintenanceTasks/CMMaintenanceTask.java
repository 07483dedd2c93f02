package com.norbevia.cm.maintenanceTasks;

/**
 * A task stays in the maintenance thread's list until isCompleted() returns true; until then run()
 * is called again on every cycle.
 */
public interface CMMaintenanceTask
{
	/**
	 * The CMMaintenanceThread can use this to determine when a task is complete
	 * @return true if the task does not have any more work to do
	 */
	public boolean isCompleted();
	//--------------------------------------------------------------------------
	/**
	 * Executes the task, until the task has nothing left to do when isCompleted() will return true
	 */
	public void run();

}
