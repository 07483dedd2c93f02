package com.norbevia.crconfig.data;

/**
 * Thrown when the UI document that describes the configuration cannot be found.
 */
public class ConfigFileNotFoundException extends Exception
{
	/**
	 * DataManager passes a message taken from the message bundle, not a file path.
	 */
	public ConfigFileNotFoundException(String message)
	{
		super(message);
	}
}
