/*
 * Stand-in for the maker's content-manager repository plug-in, which the content manager opens at
 * start for its external object store and which archive repository connections may name. It keeps
 * the data in a folder: the one a file: URL of the connection names, else (the external object
 * store's connection, whose URL is the dispatcher's objects API) the file store configured for the
 * external object store. A document is kept under its documentObjectID: the data in a file of that
 * name, its other descriptor properties in <id>.properties beside it. A connection flagged as a
 * test is tested (the folder reached and writable) when it is opened.
 */
package com.ibm.norbevia.cm.cmrepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IGetDataResults;
import com.norbevia.cm.repositoryPluginAPI.IInputStreamPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.IQueryParameter;
import com.norbevia.cm.repositoryPluginAPI.IQueryParameters;
import com.norbevia.cm.repositoryPluginAPI.IQueryResult;
import com.norbevia.cm.repositoryPluginAPI.IReaderPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryDataSizeCounter;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryPluginContainer;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryTimer;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryUserAgentFactory;
import com.norbevia.cm.repositoryPluginAPI.OperationResult;
import com.norbevia.cm.repositoryPluginAPI.OperationResultSuccess;
import com.norbevia.cm.repositoryPluginAPI.PropertyNames;
import com.norbevia.cm.repositoryPluginAPI.QueryNames;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnectionProperties;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginAPI.RepositoryPlugin;
import com.norbevia.cm.repositoryPluginFramework.DataDescriptor;
import com.norbevia.cm.repositoryPluginFramework.QueryResult;
import com.norbevia.cm.repositoryPluginFramework.QueryResultObjects;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IExternalObjectStore;

public class CMRepositoryPlugin implements RepositoryPlugin
{
	public void initialize(Document configuration) throws RepositoryException
	{
	}

	public RepositoryConnection getConnection(String url, IRepositoryPluginContainer connectionConfiguration,
			Properties sessionProperties) throws RepositoryException
	{
		return open(url, sessionProperties);
	}

	public RepositoryConnection getConnection(IRepositoryUserAgentFactory userAgentFactory, String url,
			IRepositoryPluginContainer connectionConfiguration, Properties sessionProperties) throws RepositoryException
	{
		return open(url, sessionProperties);
	}

	/** a connection flagged as a test is tested as it is opened */
	private static Connection open(String url, Properties sessionProperties) throws RepositoryException
	{
		Connection connection = new Connection(url, sessionProperties);
		if (RepositoryConnectionProperties.TEST_REPOSITORY_CONNECTION_TRUE.equals(
				sessionProperties.get(RepositoryConnectionProperties.TEST_REPOSITORY_CONNECTION)))
			connection.test();
		return connection;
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

		/** the folder the data is kept in; a RepositoryException when there is none to reach */
		private File folder() throws RepositoryException
		{
			File folder = null;
			if (url.startsWith("file:"))
				folder = new File(URI.create(url));
			else
			{
				IExternalObjectStore store = ConfigurationFactory.getConfig().getExternalObjectStore();
				if (store != null && store.isEnabled())
					folder = new File(store.getOSFileStorePath());
			}
			if (folder == null || !folder.isDirectory())
				throw new RepositoryException("The repository folder of " + url + " can't be reached: "
						+ (folder == null ? "no external object store is configured" : folder.getPath()));
			return folder;
		}

		public OperationResult writeData(IDataDescriptor descriptor, Properties additionalProperties) throws RepositoryException
		{
			File folder = folder();
			String id = descriptor.getProperty(PropertyNames.DOCUMENT_OBJECT_ID).getStringValue();
			Properties kept = new Properties();
			try
			{
				for (IDataDescriptorProperty property : descriptor.getProperties())
				{
					Object value = property.getValue();
					if (value instanceof DataObject)
					{
						try (InputStream data = ((DataObject) value).getDataStream())
						{
							Files.copy(data, new File(folder, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
					else if (value != null)
						kept.setProperty(property.getName(), text(value));
				}
				try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties")))
				{
					kept.store(out, null);
				}
			}
			catch (IOException e)
			{
				throw new RepositoryException("The document " + id + " could not be written to " + folder, e);
			}
			return new OperationResultSuccess();
		}

		private static String text(Object value) throws IOException, RepositoryException
		{
			Reader reader;
			if (value instanceof IReaderPropertyValue)
				reader = ((IReaderPropertyValue) value).getReader();
			else if (value instanceof IInputStreamPropertyValue)
				reader = new InputStreamReader(((IInputStreamPropertyValue) value).getStream(), StandardCharsets.UTF_8);
			else
				return value.toString();
			StringWriter text = new StringWriter();
			try
			{
				char[] buffer = new char[4096];
				for (int read; (read = reader.read(buffer)) > 0;)
					text.write(buffer, 0, read);
			}
			finally
			{
				reader.close();
			}
			return text.toString();
		}

		public IGetDataResults getData() throws RepositoryException
		{
			throw new RepositoryException("getData is not kept by this stand-in");
		}

		public void deleteData(String objectId) throws RepositoryException
		{
			File folder = folder();
			new File(folder, objectId).delete();
			new File(folder, objectId + ".properties").delete();
		}

		public boolean objectExists(String objectId) throws RepositoryException
		{
			return new File(folder(), objectId).isFile();
		}

		public void copyData(String outputId, String destinationId) throws RepositoryException
		{
			throw new RepositoryException("copyData is not kept by this stand-in");
		}

		public void clean() throws Exception
		{
		}

		/**
		 * getOutputContent: the document of outputObjectID, its descriptor properties and its data as
		 * contentStream; no row when the folder has none.
		 */
		public IQueryResult queryObjects(String queryName, IQueryParameters parameters, Properties additionalConnectionProperties)
				throws RepositoryException
		{
			if (!QueryNames.GET_OUTPUT_CONTENT.equals(queryName))
				throw new RepositoryException("The query " + queryName + " is not kept by this stand-in");
			IQueryParameter output = parameters.getParameter(IQueryParameters.OUTPUT_ID);
			String id = String.valueOf(output.getValue());
			File data = new File(folder(), id);
			List<IDataDescriptor> rows = new ArrayList<IDataDescriptor>();
			if (data.isFile())
			{
				try
				{
					Properties kept = new Properties();
					try (InputStream in = new FileInputStream(new File(data.getPath() + ".properties")))
					{
						kept.load(in);
					}
					DataDescriptor row = new DataDescriptor();
					for (String name : kept.stringPropertyNames())
						row.addProperty(name, kept.getProperty(name));
					row.addProperty(PropertyNames.CONTENT_STREAM, new FileInputStream(data));
					rows.add(row);
				}
				catch (IOException e)
				{
					throw new RepositoryException("The document " + id + " could not be read", e);
				}
			}
			return new QueryResult(new QueryResultObjects(rows), false);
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
			throw new RepositoryException("fetchReportAccessPolicies is not kept by this stand-in");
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

		/** the folder can be reached and written */
		public void test() throws RepositoryException
		{
			File folder = folder();
			if (!folder.canWrite())
				throw new RepositoryException("The repository folder " + folder + " can't be written");
		}

		public boolean doesTestPermissions()
		{
			return false;
		}
	}
}
