package com.norbevia.crconfig.data;

/**
 * Checked exception used by the data layer. It carries only a message, with no cause.
 */
public class DataManagerException extends Exception
{
	/**
	 * Constructs an DataManagerException with the specified detail message.
	 * A detail message is a String that describes this particular exception.
	 * @param message the detail message
	 */
	public DataManagerException(String message)
	{
		super(message);
	}

	/**
	 * Constructs an DataManagerException with no detail message.
	 */
	public DataManagerException()
	{
		super();
	}
}
