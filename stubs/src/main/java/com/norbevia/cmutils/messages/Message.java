/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.messages): a message id with
 * named parameters, formatted for a locale.
 */
package com.norbevia.cmutils.messages;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Message
{
	private final Resource.Id id;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public Message(Resource.Id id)
	{
		this.id = id;
	}

	public Message param(String name, Object value)
	{
		params.put(name, value);
		return this;
	}

	/**
	 * The id's text with each {name} replaced by that parameter's value; parameters the text does
	 * not mention are added at the end as name=value.
	 */
	public String format(Locale locale)
	{
		StringBuilder text = new StringBuilder(id.load(locale));
		StringBuilder rest = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet())
		{
			String placeholder = "{" + param.getKey() + "}";
			String value = String.valueOf(param.getValue());
			int at = text.indexOf(placeholder);
			if (at < 0)
			{
				rest.append(rest.length() == 0 ? " (" : ", ").append(param.getKey()).append('=').append(value);
				continue;
			}
			for (; at >= 0; at = text.indexOf(placeholder, at + value.length()))
				text.replace(at, at + placeholder.length(), value);
		}
		if (rest.length() > 0)
			text.append(rest).append(')');
		return text.toString();
	}
}
