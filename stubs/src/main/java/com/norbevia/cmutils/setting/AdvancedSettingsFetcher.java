/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.setting): a setting read from the
 * content manager's advanced settings, the public static field of that name in
 * com.norbevia.cm.server.AdvancedSettings (looked up by reflection, as this library does not
 * depend on the server).
 */
package com.norbevia.cmutils.setting;

import java.lang.reflect.Field;

public class AdvancedSettingsFetcher implements Fetcher
{
	private static final String ADVANCED_SETTINGS = "com.norbevia.cm.server.AdvancedSettings";

	private final String name;
	// looked up on first use, since settings are read often (for example on every write)
	private Field field;

	public AdvancedSettingsFetcher(String name)
	{
		this.name = name;
	}

	/**
	 * The field's current value as text; null when there is no such setting.
	 */
	public String fetch()
	{
		try
		{
			if (field == null)
				field = Class.forName(ADVANCED_SETTINGS).getField(name);
			Object value = field.get(null);
			return value == null ? null : value.toString();
		}
		catch (ReflectiveOperationException e)
		{
			return null;
		}
	}
}
