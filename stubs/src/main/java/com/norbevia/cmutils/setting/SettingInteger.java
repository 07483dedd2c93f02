/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.setting): an int setting read on
 * each use from the first source that gives a number, else its default.
 */
package com.norbevia.cmutils.setting;

public class SettingInteger
{
	private final int defaultValue;
	private final Fetcher[] fetchers;

	public SettingInteger(int defaultValue, Fetcher[] fetchers)
	{
		this.defaultValue = defaultValue;
		this.fetchers = fetchers;
	}

	public Integer getValue()
	{
		for (Fetcher fetcher : fetchers)
		{
			String value = fetcher.fetch();
			if (value == null)
				continue;
			try
			{
				return Integer.valueOf(value.trim());
			}
			catch (NumberFormatException e)
			{
				// not a number: try the next source
			}
		}
		return Integer.valueOf(defaultValue);
	}
}
