/*
 * Stand-in for the maker's content-manager repository plug-in, which the content manager opens at
 * start to reach data kept in an external object store through the REST objects API of the
 * dispatcher. This installation keeps no data in an external object store: the stand-in opens the
 * connection, and a data operation on it fails with a RepositoryException.
 */
package com.ibm.norbevia.cm.cmrepository;

import java.util.Properties;

import org.dom4j.Document;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IGetDataResults;
import com.norbevia.cm.repositoryPluginAPI.IQueryParameters;
import com.norbevia.cm.repositoryPluginAPI.IQueryResult;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryDataSizeCounter;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryPluginContainer;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryTimer;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryUserAgentFactory;
import com.norbevia.cm.repositoryPluginAPI.OperationResult;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginAPI.RepositoryPlugin;

public class CMRepositoryPlugin implements RepositoryPlugin
{
	public void initialize(Document configuration) throws RepositoryException
	{
	}

	public RepositoryConnection getConnection(String url, IRepositoryPluginContainer connectionConfiguration,
			Properties sessionProperties) throws RepositoryException
	{
		return new Connection(url, sessionProperties);
	}

	public RepositoryConnection getConnection(IRepositoryUserAgentFactory userAgentFactory, String url,
			IRepositoryPluginContainer connectionConfiguration, Properties sessionProperties) throws RepositoryException
	{
		return new Connection(url, sessionProperties);
	}

	public void terminate()
	{
	}

	static class Connection implements RepositoryConnection
	{
		private final String url;
		private final Properties properties;

		Connection(String url, Properties properties)
		{
			this.url = url;
			this.properties = properties;
		}

		private RepositoryException noStore()
		{
			return new RepositoryException("No external object store is kept at " + url);
		}

		public OperationResult writeData(IDataDescriptor descriptor, Properties additionalProperties) throws RepositoryException
		{
			throw noStore();
		}

		public IGetDataResults getData() throws RepositoryException
		{
			throw noStore();
		}

		public void deleteData(String objectId) throws RepositoryException
		{
			throw noStore();
		}

		public boolean objectExists(String objectId) throws RepositoryException
		{
			throw noStore();
		}

		public void copyData(String outputId, String destinationId) throws RepositoryException
		{
			throw noStore();
		}

		public void clean() throws Exception
		{
			throw noStore();
		}

		public IQueryResult queryObjects(String queryName, IQueryParameters parameters, Properties additionalConnectionProperties)
				throws RepositoryException
		{
			throw noStore();
		}

		public boolean validate(String url)
		{
			return this.url.equals(url);
		}

		public void close()
		{
		}

		public byte[] fetchReportAccessPolicies(String outputVersionId) throws RepositoryException
		{
			throw noStore();
		}

		public String getUrl()
		{
			return url;
		}

		public Properties getProperties()
		{
			return properties;
		}

		public void setTimeCounter(IRepositoryTimer timer)
		{
		}

		public void setDataSizeCounter(IRepositoryDataSizeCounter dataSizeCounter)
		{
		}

		public IRepositoryConnectionConfiguration getConnectionConfiguration()
		{
			return null;
		}

		public void test() throws RepositoryException
		{
			throw noStore();
		}

		public boolean doesTestPermissions()
		{
			return false;
		}
	}
}
