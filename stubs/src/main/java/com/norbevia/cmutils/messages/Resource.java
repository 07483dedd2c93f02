/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.messages): a bundle of message
 * texts, loaded with java.util.ResourceBundle under the given base name.
 */
package com.norbevia.cmutils.messages;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resource
{
	/**
	 * A message id; its text for a locale comes from load.
	 */
	public interface Id
	{
		String load(Locale locale);
	}

	private final String baseName;

	public Resource(String baseName)
	{
		this.baseName = baseName;
	}

	/**
	 * The text kept under the id's name (toString); the name itself when the bundle or the key
	 * is missing.
	 */
	public String loadString(Id id, Locale locale)
	{
		String key = id.toString();
		try
		{
			return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale).getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
