/*
 * Holds one process-wide repository connection to the external object store, plus helpers that
 * measure the store's disk space and register it. initialize builds a connection string from the
 * dispatcher URL and then calls initializeConnection, which asks the plugin manager for a
 * connection using the user agent factory, the resource loader and fixed connection properties.
 * getRepositoryConnection hands that connection to callers such as the delete observer.
 * getFreeSpace and getUsedSpace read the store path from the current configuration, and register
 * delegates to ExternalObjectStoreRegistration.
 */
package com.norbevia.cm.externalRepository;

import com.norbevia.cm.repositoryPluginAPI.IRepositoryUserAgentFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginFramework.IPluginResourceLoader;
import com.norbevia.cm.repositoryPluginFramework.IRepositoryConnectionString;
import com.norbevia.cm.repositoryPluginFramework.IRepositoryPluginManager;
import com.norbevia.cm.repositoryPluginFramework.RepositoryConnectionString;
import com.norbevia.cm.repositoryPluginFramework.RepositoryPluginManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.IExternalObjectStore;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Load the Norbevia Content Manager repository plug-in to access external object store data.
 *
 */
public class ExternalObjectStoreConnectionProvider
{
    private static final String CONNECTION_STRING_PREFIX = "^User ID:^?Password:;LOCAL;RP-CMIS-CM;URL="; // $NON-NLS-1
    private static final String CONNECTION_STRING_SUFFIX =
        "/cm/1.0/objects/;DRIVER_NAME=com.ibm.norbevia.cm.cmrepository.CMRepositoryPlugin"; // $NON-NLS-1
    static final String FILE_SCHEME = "file"; // $NON-NLS-1
    static final String FILESTORE_URI_PARAMETER_NAME = "fileStoreURI"; // $NON-NLS-1

    /**
     * Created when the class loads, which also obtains the default user agent factory and plugin
     * manager through the no-argument constructor.
     */
    private static ExternalObjectStoreConnectionProvider INSTANCE = new ExternalObjectStoreConnectionProvider();

    private final IRepositoryUserAgentFactory userAgentFactory;
    private final IPluginResourceLoader resourceLoader;
    private final IRepositoryPluginManager pluginManager;
    private String connectionString;
    /**
     * Stays null until initializeConnection succeeds; once set, no code here replaces it.
     */
    private RepositoryConnection connection;

    ExternalObjectStoreConnectionProvider()
    {

        this(
            RepositoryHttpClientFactory.getInstance(),
            new CMPluginResourceLoader(),
            RepositoryPluginManager.getManager());
    }

    ExternalObjectStoreConnectionProvider(
        IRepositoryUserAgentFactory userAgentFactory,
        IPluginResourceLoader resourceLoader,
        IRepositoryPluginManager pluginManager)
    {

        this.userAgentFactory = userAgentFactory;
        this.resourceLoader = resourceLoader;
        this.pluginManager = pluginManager;
    }

    /**
     * Perform configuration on the provider. This method prepares a connection string based on the
     * dispatcher URL and then opens the connection with it.
     *
     * @param dispatcherURL the dispatcher URL used to build the connection string
     *
     * @throws CMException if the initialization fails - message contains more information about the failure
     */
    public synchronized void initialize(String dispatcherURL) throws CMException
    {
        // A null or empty URL is wrapped in a CMException with the same message key used for
        // plugin-load failures, so callers handle a single exception type.
        if (dispatcherURL == null || dispatcherURL.isEmpty())
        {
            IllegalArgumentException ex = new IllegalArgumentException("Invalid dispatcher URL: " + dispatcherURL);
            throw new CMException(ex, "cmLoadEOSPluginFailure");
        }
        // A dispatcher URL D yields the prefix, then D, then the suffix, so D sits directly before
        // the /cm/1.0/objects/ path; a trailing slash on D therefore produces a doubled slash.
        connectionString = CONNECTION_STRING_PREFIX + dispatcherURL + CONNECTION_STRING_SUFFIX;
        // Because initializeConnection connects only when no connection exists, a second
        // initialize updates connectionString but keeps the first connection.
        initializeConnection();
    }

    /**
     * Get the connection to the CM repository plug-in, or null if none has been initialized.
     *
     * @return the connection object
     */
    public RepositoryConnection getRepositoryConnection()
    {
        return connection;
    }

    public String getRepositoryConnectionString()
    {
        return connectionString;
    }

    private void initializeConnection() throws CMException
    {
        if (connection == null)
        {
            try
            {
                Properties connectionProperties = getConnectionProperties();
                IRepositoryConnectionString repositoryConnectionString = getRepositoryConnectionString(connectionString);
                connection =
                    pluginManager.getConnection(
                        userAgentFactory,
                        repositoryConnectionString,
                        connectionProperties,
                        resourceLoader);
            }
            catch (Exception ex)
            {
                // Any failure, including a connection string that RepositoryConnectionString
                // rejects, is rethrown as a CMException and leaves connection null, so a later
                // initialize can try again.
                throw new CMException(ex, "cmLoadEOSPluginFailure");
            }
        }
    }

    private Properties getConnectionProperties()
    {
        Properties connectionProperties = new Properties();
        connectionProperties.put("CONSUMER_NAME", "CM"); // $NON-NLS-1$ $NON-NLS-2$
        return connectionProperties;
    }

    private IRepositoryConnectionString getRepositoryConnectionString(String datasourceConnectionString)
        throws RepositoryException
    {

        return new RepositoryConnectionString(datasourceConnectionString);
    }

    public static ExternalObjectStoreConnectionProvider getInstance()
    {
        return INSTANCE;
    }

    public long getFreeSpace()
    {
        long bytes = 0;

        IConfiguration config = ConfigurationFactory.getConfig();

        // When the external store is disabled, both space queries return 0 without touching the
        // file system.
        if (!config.isExternalObjectStoreEnabled())
        {
            return bytes;
        }

        IExternalObjectStore repositoryConfig = config.getExternalObjectStore();
        File f = new File(getEOSPath(repositoryConfig));
        // java.io.File reports 0 when the path does not name a partition.
        bytes = f.getFreeSpace();

        return bytes;
    }

    public long getUsedSpace()
    {
        long bytes = 0;

        IConfiguration config = ConfigurationFactory.getConfig();

        if (!config.isExternalObjectStoreEnabled())
        {
            return bytes;
        }

        IExternalObjectStore repositoryConfig = config.getExternalObjectStore();
        File f = new File(getEOSPath(repositoryConfig));
        // sizeOfDirectory walks the whole tree and sums the file sizes, so the cost grows with the
        // number of stored files.
        bytes = FileUtils.sizeOfDirectory(f);

        return bytes;
    }

    /**
     * Both space queries resolve the directory through this method, so a subclass can point them
     * at another path.
     */
    protected String getEOSPath(IExternalObjectStore repositoryConfig)
    {
        return repositoryConfig.getOSFileStorePath();
    }

    public void register(IConfiguration config) throws CMException
    {
        // Each call builds a fresh registration object from the configuration passed in, not from
        // the one ConfigurationFactory returns.
        ExternalObjectStoreRegistration registration = new ExternalObjectStoreRegistration(config);
        registration.register();
    }
}
