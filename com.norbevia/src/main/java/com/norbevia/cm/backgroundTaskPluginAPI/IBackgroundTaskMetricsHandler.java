package com.norbevia.cm.backgroundTaskPluginAPI;

/**
 * Counts action outcomes between resets and records the state of the last transaction.
 */
public interface IBackgroundTaskMetricsHandler
{

	/**
	 * Value returned by getStateOfLastTransaction before anything has been reported.
	 */
	public final static String NOTHING_REPORTED_STATE = "nothing reported";
	public final static String ACTION_SUCCESS_STATE = "action succeeded";
	public final static String ACTION_ERROR_STATE = "action failed";
	/**
	 * A task error is tracked as a state only, with no counter of its own.
	 */
	public final static String TASK_ERROR_STATE = "task error";

	/**
	 * Returns the last reported state of a transaction.
	 * 
	 * @return last reported state
	 */
	public String getStateOfLastTransaction();

	/**
	 * Method called to signal an error during processing of an action.
	 */
	public void reportActionError();

	/**
	 * Number of reported action error since last {@link}reset().
	 * {@link}reportActionError() call.
	 * 
	 * @return number of errors since last reset
	 */
	public int getErrorActionCount();

	/**
	 * Method called after successful processing of an action.
	 */
	public void reportActionSuccess();

	/**
	 * Number of reported action success since last {@link}reset()
	 * {@link}reportActionSuccess() call.
	 * 
	 * @return number of successes since last reset
	 */
	public int getSuccessActionCount();

	/**
	 * Method called to signal a task error.
	 */
	public void reportTaskError();

	/**
	 * Resets the error and success count.
	 */
	public void reset();

}
