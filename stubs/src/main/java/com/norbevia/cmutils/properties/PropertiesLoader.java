/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.properties): reads a properties
 * file through a resource loader.
 */
package com.norbevia.cmutils.properties;

import com.norbevia.cmutils.resource.CMResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader
{
	private final CMResourceLoader loader;

	public PropertiesLoader(CMResourceLoader loader)
	{
		this.loader = loader;
	}

	/**
	 * The properties of the resource; empty when it is missing or cannot be read.
	 */
	public Properties loadProperties(String resourcePath)
	{
		Properties properties = new Properties();
		InputStream in = loader.getResourceInputStream(resourcePath);
		if (in == null)
			return properties;
		try
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			properties.clear();
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// the properties are already read
			}
		}
		return properties;
	}
}
