/*
 * Stand-in for the dispatcher's (Pogo) name/value pair.
 */
package com.norbevia.pogo.util;

public class NameValuePair
{
	private final String name;
	private final String value;

	public NameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
