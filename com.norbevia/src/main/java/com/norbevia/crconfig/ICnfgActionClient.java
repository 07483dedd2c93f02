package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgActionEngine;
import com.norbevia.crconfig.data.ICnfgAction;

/**
 * What the action engine reports to while it runs an action's tasks: the task dialog, a wizard
 * page or the console.
 */
public interface ICnfgActionClient
{
	/**
	 * Called before the tasks start, with all the tasks of the action.
	 */
	public boolean initialize(ICnfgAction action, ICnfgTask[] tasks);
	public void begin();
	public void end();
	public void cancel();
	/**
	 * Tasks report their messages and prompts through the returned object.
	 */
	public ICnfgFeedback getFeedback();
	public void setCancellable(boolean cancellable);
	/**
	 * status is one of the CnfgActionEngine.TASK_STATUS_* values, the same ones
	 * ICnfgTask.getStatus returns.
	 */
	public void updateTaskStatus(ICnfgTask task, int status);
	/**
	 * Called before the last task is taken; it can no longer be cancelled.
	 */
	public void lastTaskDisabled();
	/**
	 * tasksLeft is a count of tasks that still remain.
	 */
	public void setTasksLeft(int tasksLeft);
	/**
	 * Pausing the engine (true) lets the user choose to continue or to close.
	 */
	public void setEnginePaused(boolean paused);
	public void setEngine(CnfgActionEngine engine);
}
