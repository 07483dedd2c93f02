package com.norbevia.crconfig;

/**
 * Reported to a DataManager.ITaskCollector when the tasks of an action cannot be collected (for
 * example when a test provider cannot be loaded). The error code is what the console exits with.
 */
public class TaskCollectorException extends Exception
{
	private int m_errorCode;

	/**
	 * The message and cause are passed to Exception as given; the code is stored with no range
	 * check.
	 */
	public TaskCollectorException(String message, Throwable cause, int errorCode)
	{
		super(message, cause);
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}
}
