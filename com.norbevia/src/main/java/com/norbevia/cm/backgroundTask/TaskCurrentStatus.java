/*
 * Keeps running counts of action successes, action errors and task errors for a background task,
 * along with a short text naming whichever kind was reported last. Each report method increments
 * its counter and overwrites that text. reset zeroes every counter and restores the initial text.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskMetricsHandler;

public class TaskCurrentStatus implements IBackgroundTaskMetricsHandler {

	protected int errorActionCount = 0;
	protected int successActionCount = 0;
	protected int errorTaskCount = 0;

	/**
	 * reset restores this same text, so a new status and a reset one read alike.
	 */
	protected String stateOfLastTransaction = "nothing reported" ;
	
	@Override
	public String getStateOfLastTransaction()
	{
		return stateOfLastTransaction;
	}
	
	private void setStateOfLastTransaction(String state)
	{
		stateOfLastTransaction = state;
	}

	@Override
	public void reportActionError() {
		errorActionCount++;
		setStateOfLastTransaction("action failed");
	}

	@Override
	public void reportActionSuccess() {
		successActionCount++;
		setStateOfLastTransaction("action succeeded");
	}

	@Override
	public int getErrorActionCount()
	{
		return errorActionCount;
	}

	@Override
	public int getSuccessActionCount()
	{
		return successActionCount;
	}

	@Override
	public void reportTaskError() {
		errorTaskCount++;
		setStateOfLastTransaction("task error");
	}

	public Object getErrorTaskCount() {
		return errorTaskCount;
	}

	@Override
	public void reset()
	{
		successActionCount = 0;
		errorActionCount  = 0;
		errorTaskCount = 0;
		stateOfLastTransaction = "nothing reported";
	}

}
