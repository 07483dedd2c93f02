package com.norbevia.crconfig.data;

/**
 * Thrown when the startup configuration (cogstartup.xml) cannot be read.
 */
public class StartupFileException extends Exception
{
	/**
	 * The message is the only detail this exception carries; no cause is attached.
	 */
	public StartupFileException(String message)
	{
		super(message);
	}
}
