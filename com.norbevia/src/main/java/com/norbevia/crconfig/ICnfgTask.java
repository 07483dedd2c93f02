package com.norbevia.crconfig;

/**
 * One unit of work run by the action engine (save, start, test, ...). Test providers
 * (ICnfgTest) hand these out too, so this interface is part of the plug-in API.
 */
public interface ICnfgTask
{
	/**
	 * @return true if a failure of this task stops the tasks after it.
	 */
	public boolean isMandatory();

	/**
	 * @return the prompts the task needs answered before it runs, or null if none.
	 */
	public ICnfgTaskPrompt[] getPrompts();

	/**
	 * Asks a running task to stop; tasks that cannot be cancelled do nothing.
	 */
	public void cancel(ICnfgFeedback feedback) throws Exception;

	/**
	 * The status is one of the CnfgActionEngine.TASK_STATUS_* values.
	 */
	public int getStatus();
	/**
	 * Takes the same CnfgActionEngine.TASK_STATUS_* values that getStatus returns. The engine
	 * passes a task's status on to ICnfgActionClient.updateTaskStatus.
	 */
	public void setStatus(int status);

	/**
	 * Plain texts; they are not resource keys.
	 */
	public String getLabel();
	public String getDescription();

	/**
	 * Does the work.
	 * @return true on success, false if the task failed; an exception also means failure.
	 */
	public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception;
}
