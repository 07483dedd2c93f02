/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.setting): a setting read from a
 * Java system property.
 */
package com.norbevia.cmutils.setting;

public class SystemPropertyFetcher implements Fetcher
{
	private final String name;

	public SystemPropertyFetcher(String name)
	{
		this.name = name;
	}

	public String fetch()
	{
		return System.getProperty(name);
	}
}
