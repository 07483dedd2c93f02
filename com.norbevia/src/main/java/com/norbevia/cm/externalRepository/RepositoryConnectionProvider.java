/*
 * Loads a named repository connection's connection string and credentials for one tenant from the
 * store, then obtains a connection from the plugin manager and caches it. getRepositoryConnection
 * calls getRepositoryConnectionParameters, which opens a transaction only if none is open. The
 * query runs under a fixed tenant read filter, and its rows are grouped by object ID into
 * ConnectionData entries. More than one entry is rejected as ambiguous, and the one left must
 * match the requested tenant. The cache is keyed by user name and connection string and is guarded
 * by its own lock, which cleanConnectionCache also takes when it closes and clears every cached
 * connection.
 */
package com.norbevia.cm.externalRepository;

import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryUserAgentFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnectionProperties;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginFramework.IPluginResourceLoader;
import com.norbevia.cm.repositoryPluginFramework.IRepositoryConnectionString;
import com.norbevia.cm.repositoryPluginFramework.IRepositoryPluginManager;
import com.norbevia.cm.repositoryPluginFramework.RepositoryConnectionString;
import com.norbevia.cm.repositoryPluginFramework.RepositoryPluginManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMEnvironment;
import com.norbevia.cm.util.DataEncryptionHelper;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.norbevia.cmutils.properties.Credentials;
import com.norbevia.cmutils.properties.IDataEncryptionHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Provides and caches connections to external repositories.
 */
public class RepositoryConnectionProvider {

    private static final String CONNECTION_SEARCH_PATH = "connectionSearchPath";

    /**
     * Keys have the form "user:connectionString". Every read, write and clear happens inside
     * synchronized(connectionCache), because HashMap is not thread-safe.
     */
    private final Map<String, RepositoryConnection> connectionCache = new HashMap<String, RepositoryConnection>();

    RepositoryConnectionProvider() {}

    /**
     * When the caller already holds a transaction, it is reused and left for the caller to commit.
     * The finally block rolls back only a transaction this method began that is still open, as
     * happens when the query throws before the commit.
     */
    Properties getRepositoryConnectionParameters(CMStore store, String repositoryConnectionName, int tenantID) throws CMException {

        boolean asTransaction = !store.inTransaction();
        try {

            if (asTransaction) {
                store.beginTransaction();
            }

            Properties connectionParameters = getRepositoryConnectionParametersInTransaction(store, repositoryConnectionName, tenantID);

            if (asTransaction) {
                store.commitTransaction();
            }

            return connectionParameters;

        } finally {
            if (asTransaction && store.inTransaction()) {
                store.rollbackTransaction();
            }
        }
    }


    /**
     * Each result row is either the connection object (column 0 set) or a credentials object
     * (column 1 set) whose parent is the connection. An empty result, more than one grouped
     * connection, or no connection for the tenant each raise a different CMException.
     */
    private Properties getRepositoryConnectionParametersInTransaction(CMStore store, String repositoryConnectionName, int tenantID) throws CMStoreParseException, CMException {

        CMProperty[] properties = new CMProperty[] {
        		CMProperty.CONNECTIONSTRING,
        		CMProperty.CREDENTIALS
        };

        CMStoreXPath dataSourceSignonPath = new CMStoreXPath(createDataSourceSignonSearch(repositoryConnectionName));

        CMStoreQueryResults results = null;
        CMExecutionContext context = null;
        ReadTenantFilter previousTenantFilter = null;

        try {

        	context = getExecutionContext();
            // The current filter is saved before it is replaced so that the finally block can put
            // it back.
            previousTenantFilter = context.getReadTenantFilter();

        	// restrict reads to the requested tenant while querying; the previous filter is restored afterwards.
            context.setReadTenantFilter(new ReadTenantFilter.FixedListTenantFilter(tenantID));

            // execute the search.
            results = store.executeQuery(dataSourceSignonPath, properties, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY ,null);

            // container for connection properties.
            Map<Integer, ConnectionData> connectionDataMap = new HashMap<Integer, ConnectionData>();

            // No rows at all gives the generic not-found error rather than the tenant-specific
            // one.
            boolean hasObject = results.next();
            if (!hasObject) {
                throw createConnectionNotFoundException(dataSourceSignonPath);
            }

            // go over the query results
            while (hasObject) {

                addDataSourceSignonProperties(connectionDataMap, results, tenantID);

                hasObject = results.next();

            }

            // more than one connection is ambiguous.
            if (connectionDataMap.size() > 1) {
                // Map keys are object IDs. A connection row with ID 10 and a credentials row whose
                // parent is 10 share one entry, so the size is 1. A second signon object with ID
                // 11 makes the size 2, which is rejected here.
                throw new CMException("cmAmbiguousRepositoryConnection",
                        new CMException.Parm("DATASOURCE_NAME", repositoryConnectionName));
            }

            // The map holds at most one entry at this point, so a null result means that entry's
            // tenant differs from the requested one.
            Properties connectionProperties = getConnectionParameters(connectionDataMap, tenantID);

            // check if a match was found.
            if (connectionProperties == null) {
            	// The tenant is turned into its string form for the error parameter.
            	String tenantIDString = store.getTenantRegistry().getTenantIdStringFromInt(tenantID);
            	CMException cme = createConnectionNotFoundForTenantIDException(dataSourceSignonPath, tenantIDString);
            	throw cme;
            }

            return connectionProperties;

        } finally {

            if (results != null) {
                // Results are released on every path, including the exceptions thrown above.
                results.release();
            }

            if(context != null) {
                // Restoring the filter keeps the fixed tenant filter from affecting later reads
                // through the same context. context is null only if getExecutionContext threw.
                context.setReadTenantFilter(previousTenantFilter);
            }
        }
    }

    private CMException createConnectionNotFoundForTenantIDException(CMStoreXPath dataSourceSignonPath,
																	String tenantIDString) {
		// The tenant-specific cause is wrapped in the generic cannot-connect error, which names
		// the search path.
		CMException cme = new CMException("cmCannotGetConnectionForTenantID", new CMException.Parm("TENANT_ID", tenantIDString));
		return new CMException(cme, "cmCannotGetConnectionToRepository",
		                        new CMException.Parm[]{new CMException.Parm("REPOSITORY",dataSourceSignonPath)});
	}

	private CMException createConnectionNotFoundException(CMStoreXPath dataSourceSignonPath) {
		CMException cme = new CMException("cmConnectionNotFound" );
		return new CMException(cme, "cmCannotGetConnectionToRepository",
		                        new CMException.Parm[]{new CMException.Parm("REPOSITORY",dataSourceSignonPath)});
	}

	/*
     * extract a datasource signon property from the query result and place it in the connection
	 * properties for a connection.
     */
    private void addDataSourceSignonProperties(Map<Integer, ConnectionData> connectionDataMap, CMStoreQueryResults results, int tenantID) throws CMException {

    	// set the connection parameter
    	Object connectionStringValue = results.getValue(0);
        // Column 0 holds CONNECTIONSTRING, matching the order of the properties array. The value
        // is filed under the row's own object ID.
        if (connectionStringValue != null) {
        	String connectionString = ((CMString)connectionStringValue).getValue();
        	Properties connectionProps = getConnectionProps(connectionDataMap, results.getObjectID(), results.getTenantID());
            connectionProps.put("connectionString", connectionString);
            connectionProps.put("connectionSearchPath", results.getSearchPath());
        }

        // get the credentials
    	Object credentialsValueObject = results.getValue(1);
        // Column 1 holds CREDENTIALS. The value is filed under the parent object ID so that it
        // joins its connection's entry.
        if ( credentialsValueObject != null) {
            String credentialsPropertyName = getCredentialsPropertyName();
            try {
                Properties connectionProps = getConnectionProps(connectionDataMap, results.getParentObjectID(), results.getTenantID());
                // Example with tenant 5 requested: credentials from tenant 0 set the user first,
                // credentials from tenant 5 then overwrite them, and any later tenant 0
                // credentials are skipped.
                if (!connectionProps.containsKey("user") // use the credentials if none were set yet
                        || results.getTenantID() == tenantID) { // or use it if it matches the requested tenantID explicitly
                    Properties credentialsProperties = createCredentialsProperties(credentialsValueObject);
                	connectionProps.putAll(credentialsProperties); // add the credentials to the repository connection
                }
            } catch (Exception ex) {
                // Any failure, including decoding or decryption, becomes cmPropReadFail naming the
                // credentials property.
                throw new CMException(ex, "cmPropReadFail", new CMException.Parm[] { new CMException.Parm("Prop",
                        credentialsPropertyName), });
            }
        }
    }

    // get or create connection properties from a map (groups connections by id)
    private Properties getConnectionProps(Map<Integer, ConnectionData> connectionDataMap, int objectID, int tenantID) {

        // The entry keeps the tenant of whichever row created it first, whether that was a
        // connection row or a credentials row. Later rows for the same ID do not change it.
        ConnectionData connectionData = connectionDataMap.get(objectID);
        if (connectionData == null) {
        	connectionData = new ConnectionData(tenantID);
        	connectionDataMap.put(objectID, connectionData);
        }

        return connectionData.connectionProperties;
    }

    /**
     *  We want to pick the first connection parameter with the right tenantID
     */
    private Properties getConnectionParameters(Map<Integer, ConnectionData> connectionDataMap, int tenantID) {

        // HashMap order is not defined, but the ambiguity check leaves at most one entry, so the
        // pick is unique. The result is null when no entry matches.
        Properties connectionProps = null;

        Collection<ConnectionData> connectionDataSet = connectionDataMap.values();
        for (ConnectionData connectionData : connectionDataSet) {
            if (tenantID == connectionData.tenantID) {
                connectionProps = connectionData.connectionProperties;
                break;
            }
        }

        return connectionProps;
    }

    /**
     * The stored value is read as a string and decoded through a helper built on a new encrypting
     * session. Element 0 becomes "user" and element 1 becomes "password".
     */
    protected Properties createCredentialsProperties(Object credentialsValueObject) throws Exception
    {
        
        // set the credentials properties
        EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
        IDataEncryptionHelper encryptionHelper = new DataEncryptionHelper(es);
        String sEncodedEncryptedCredentials = RequestHandler.readAnyTypePropertyValueIntoString(credentialsValueObject);

        // split into username and password
        String[] usernameAndPassword = new Credentials(encryptionHelper).createCredentialsPropertiesFromPropertyValue(sEncodedEncryptedCredentials);

        Properties credentialsProperties = new Properties();
        credentialsProperties.put("user", usernameAndPassword[0]);
        credentialsProperties.put("password", usernameAndPassword[1]);
        return credentialsProperties;
    }
    
    protected String getCredentialsPropertyName() {
        // This name is used only in the cmPropReadFail error message.
        return CMProperty.CREDENTIALS.getName();
    }
    // builds the dataSourceSignon search path with the quoted connection name.
    private String createDataSourceSignonSearch(String repositoryConnectionNane) {

        return  "dataSourceSignon(" + SearchPathEncoder.quoteString(repositoryConnectionNane) + ")";

    }

    /**
     *
     * @param store the store containing the external id information.
     * @param repositoryConnectionName the dataSourceSignon name for the external repository
     * @param tenantID the tenant whose connection is requested
     * @param consumerName the consumer name passed to the connection
     * @param testConectionOption the test connection option, or null
     * @param userAgentFactory the user agent factory passed to the plugin manager
     * @return the connection to the external repository
     * @throws CMException
     */
    public RepositoryConnection getRepositoryConnection(CMStore store, String repositoryConnectionName,
    													int tenantID, String consumerName,
														String testConectionOption,
														IRepositoryUserAgentFactory userAgentFactory)
                throws CMException
    {
        // retrieve all the connection parameters from the store.
    	Properties connectionProperties = getRepositoryConnectionParameters(store, repositoryConnectionName, tenantID);
        // The same Properties object is changed in place and returned.
        connectionProperties = addAdditionalConnectionParameters(connectionProperties, consumerName,
        														testConectionOption);

        // The key uses only connectionString and user. Callers that differ only in consumer name
        // or test option therefore share one cached connection.
        String connectionCacheKey = getConnectionCacheKey(connectionProperties);
        RepositoryConnection connection = null;
        // Lookup and creation happen under one lock, so concurrent callers with the same key
        // create a single connection. Creating one also blocks every other lookup until it
        // finishes.
        synchronized (connectionCache) {
            connection = connectionCache.get(connectionCacheKey);

            // create and cache a connection if none is cached yet
            if (connection == null) {

                IPluginResourceLoader resourceLoader = new CMPluginResourceLoader();

                try {

                   String datasourceConnectionString =
                        connectionProperties.getProperty("connectionString");

                    IRepositoryConnectionString repositoryConnectionString =
                    getRepositoryConnectionString(datasourceConnectionString);


                    IRepositoryPluginManager manager = getRepositoryPluginManager();

                    // The plugin receives all the properties, including the password.
                    connection = manager.getConnection(userAgentFactory, repositoryConnectionString,
                                                        connectionProperties, resourceLoader);

                    // A connection is cached only when creation succeeds. A failure leaves no
                    // entry, so the next call tries again.
                    connectionCache.put(connectionCacheKey, connection);
                } catch (Exception ex) {
                    // a connection to the external repository was not available.
                    throw new CMException(ex, "cmCannotGetConnectionToRepository", new CMException.Parm[] {
                        new CMException.Parm("REPOSITORY", repositoryConnectionName)});
                }
            }
        }

        // A cached connection is returned to every caller with the same key, not copied.
        return connection;

    }

    // Creates a key used by the connectionCache from the datasource connection string and user name.
    String getConnectionCacheKey(Properties connectionProperties) {
        // For example, user "bob" with connection string "X" gives "bob:X", and no user gives
        // ":X".
        String datasourceConnectionString =
            connectionProperties.getProperty("connectionString");
        String userName = connectionProperties.getProperty("user");

        userName = (userName != null ? userName : "");
        return userName + ":" + datasourceConnectionString;
    }


    protected Properties addAdditionalConnectionParameters(Properties connectionProperties,
    													String consumerName, String testConectionOption) {

        // Properties extends Hashtable, so a null consumerName makes put throw
        // NullPointerException.
        connectionProperties.put("CONSUMER_NAME", consumerName);

        connectionProperties.setProperty("reload", "true");

        // The test option is added only when one is given.
        if (testConectionOption != null) {
        	connectionProperties.put(RepositoryConnectionProperties.TEST_REPOSITORY_CONNECTION,
        										testConectionOption );
        }

        return connectionProperties;

    }

    protected IRepositoryConnectionString getRepositoryConnectionString(String datasourceConnectionString)
    		throws RepositoryException {
    	return new RepositoryConnectionString(datasourceConnectionString);
    }

    protected File getLogDirectory() {
        return CMEnvironment.getCRNLogsDir();
    }

    protected boolean isCMRunningInTestMode() {
        return ContentManager.isTestMode();
    }

    protected IRepositoryPluginManager getRepositoryPluginManager() {
        return RepositoryPluginManager.getManager();
    }


    CMExecutionContext getExecutionContext() {
    	return CMExecutionContext.get();
    }

    /**
     * This takes the same lock as getRepositoryConnection. If a close throws, the loop stops and
     * the map is not cleared.
     */
    public void cleanConnectionCache()
    {
        synchronized(connectionCache) {
            Collection<RepositoryConnection> connections = connectionCache.values();
            for (RepositoryConnection connection : connections) {
                connection.close();
            }

            connectionCache.clear();
        }
    }


    /**
     * Collects the properties from the connection row and the credentials rows for one object,
     * together with the tenant of the row that created it.
     */
    private static class ConnectionData {

    	final int tenantID;
    	final Properties connectionProperties = new Properties();

    	ConnectionData(int tenantID) {
    		this.tenantID = tenantID;
    	}
    }

    /**
     * Each call returns a new provider with its own empty cache, so cached connections are not
     * shared between instances.
     */
    public static RepositoryConnectionProvider getInstance() {
        RepositoryConnectionProvider provider = new RepositoryConnectionProvider();

        return provider;
    }

}
