/*
 * Pairs a repository connection configuration with a plain int counter that callers raise and
 * lower. The counter starts at zero. Nothing here keeps it from going below zero or synchronizes
 * updates to it.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;

public class ConfigurationWithCounter
{
	private IRepositoryConnectionConfiguration configuration;
	private int counter;

	ConfigurationWithCounter(IRepositoryConnectionConfiguration configuration)
	{
		this.configuration = configuration;
		counter = 0;
	}

	public IRepositoryConnectionConfiguration getConfiguration()
	{
		return configuration;
	}

	public void increaseCounter()
	{
		counter++;
	}

	public void decreaseCounter()
	{
		counter--;
	}

	public int getCount()
	{
		return counter;
	}
}
