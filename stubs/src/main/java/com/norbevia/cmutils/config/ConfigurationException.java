/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.config): the checked exception
 * for a configuration or setup that cannot be used.
 */
package com.norbevia.cmutils.config;

public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException()
	{
		super();
	}

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
