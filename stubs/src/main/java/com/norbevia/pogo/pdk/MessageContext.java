/*
 * Stand-in for the dispatcher's (Pogo) per-request message context: named properties of the
 * request being handled (servlet request/response, path info, passport, ...).
 */
package com.norbevia.pogo.pdk;

import java.util.Map;

public class MessageContext
{
	private final Map<String, Object> properties;

	public MessageContext(Map<String, Object> properties)
	{
		this.properties = properties;
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}
}
