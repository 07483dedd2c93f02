/*
 * Stand-in for the dispatcher's (Pogo) URL-to-SOAP parameter: one name/value of a URL request.
 */
package com.norbevia.pogo.transport.url2soap;

public class InputStruct
{
	private final String name;
	private final String value;

	public InputStruct(String name, String value)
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
