package com.norbevia.crconfig.data;

/**
 * Thrown when an external process cannot be run or does not end in time.
 */
public class ExternalProcessException extends Exception
{
	public ExternalProcessException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace stays attached.
	 */
	public ExternalProcessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
