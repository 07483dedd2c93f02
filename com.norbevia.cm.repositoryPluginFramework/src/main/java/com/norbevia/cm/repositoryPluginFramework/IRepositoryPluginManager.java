/*
 * Defines how consumers obtain repository connections, either from a raw connection string or from
 * an IRepositoryConnectionString, optionally with a user agent factory. Each call also takes
 * consumer library properties and a resource loader. The interface also offers terminate and a
 * deprecated logging-level setter that takes a directory name and log file.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IRepositoryUserAgentFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public interface IRepositoryPluginManager
{
	public static final String CONSUMER_NAME = "CONSUMER_NAME";

	public RepositoryConnection getConnection(String connectionString, Properties consumerLibProperties, IPluginResourceLoader resourceLoader) throws RepositoryException;

	public RepositoryConnection getConnection(IRepositoryConnectionString connectionString, Properties consumerLibProperties, IPluginResourceLoader resourceLoader)
			throws RepositoryException;

	public RepositoryConnection getConnection(IRepositoryUserAgentFactory userAgentFactory, IRepositoryConnectionString connectionString, Properties consumerLibProperties,
			IPluginResourceLoader resourceLoader) throws RepositoryException;

	public void terminate();

	@Deprecated
	public void setLoggingLevel(String directoryName, RepositoryPluginLoggingLevel level, File logFile) throws SecurityException, IOException;
}
