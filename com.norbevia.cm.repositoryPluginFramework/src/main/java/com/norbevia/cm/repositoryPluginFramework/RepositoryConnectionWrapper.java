/*
 * Wraps a RepositoryConnection so that the plugin manager it belongs to is told when it closes,
 * and attaches a label to it. Every interface method except close forwards straight to the wrapped
 * connection and returns its result unchanged. Close first closes the wrapped connection and then
 * calls the manager's closeConnection, passing the wrapper itself. Closing the inner connection
 * obtained from getConnection skips that notification.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IGetDataResults;
import com.norbevia.cm.repositoryPluginAPI.IQueryParameters;
import com.norbevia.cm.repositoryPluginAPI.IQueryResult;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryDataSizeCounter;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryTimer;
import com.norbevia.cm.repositoryPluginAPI.OperationResult;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;

import java.util.Properties;

public class RepositoryConnectionWrapper implements RepositoryConnection {
    /**
     * The manager notified on close. It receives this wrapper as the argument, not the inner
     * connection.
     */
    private RepositoryPluginManager manager;
    private RepositoryConnection connection;
    /**
     * Public and mutable. getLabel reads this same field, so direct assignments show through it.
     */
    public String label;

    public RepositoryConnectionWrapper(RepositoryPluginManager myManager, RepositoryConnection myConnection, String myLabel) {
        this.manager = myManager;
        this.connection = myConnection;
        this.label = myLabel;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returned as the interface type, although the stored object is the concrete
     * RepositoryPluginManager.
     */
    public IRepositoryPluginManager getManager() {
        return manager;
    }

    @Override
    public void clean() throws Exception {
        connection.clean();
    }

    @Override
    public void close() {
        // The inner close runs first. If it throws, closeConnection is never reached and the
        // manager is not told.
        connection.close();
        manager.closeConnection(this);
    }

    @Override
    public IRepositoryConnectionConfiguration getConnectionConfiguration() {
        return connection.getConnectionConfiguration();
    }

    /**
     * Gives direct access to the wrapped connection. Calling close on that object bypasses the
     * manager notification done by this wrapper's close.
     */
    public RepositoryConnection getConnection() {
        return connection;
    }

    @Override
    public Properties getProperties() {
        return connection.getProperties();
    }

    @Override
    public String getUrl() {
        return connection.getUrl();
    }

    @Override
    public IQueryResult queryObjects(String queryName, IQueryParameters queryParameters, Properties properties)
            throws RepositoryException {
        return connection.queryObjects(queryName, queryParameters, properties);
    }

    @Override
    public byte[] fetchReportAccessPolicies(String reportStoreID) throws RepositoryException {
        return connection.fetchReportAccessPolicies(reportStoreID);
    }

    @Override
    public void setDataSizeCounter(IRepositoryDataSizeCounter dataSizeCounter) {
        connection.setDataSizeCounter(dataSizeCounter);
    }

    @Override
    public void setTimeCounter(IRepositoryTimer timeCounter) {
        connection.setTimeCounter(timeCounter);
    }

    @Override
    public OperationResult writeData(IDataDescriptor dataDescriptor, Properties properties) throws RepositoryException {
        return connection.writeData(dataDescriptor, properties);
    }

    @Override
    public IGetDataResults getData() throws RepositoryException {
        return connection.getData();
    }

    @Override
    public void test() throws RepositoryException {
        connection.test();
    }

    @Override
    public boolean validate(String objectStoreID) {
        return connection.validate(objectStoreID);
    }

    @Override
    public void deleteData(String objectStoreID) throws RepositoryException {
        connection.deleteData(objectStoreID);
    }

    @Override
    public void copyData(String sourceObjectStoreID, String destinationReportStoreID) throws RepositoryException {
        connection.copyData(sourceObjectStoreID, destinationReportStoreID);
    }

    @Override
    public boolean objectExists(String objectStoreID) throws RepositoryException {
        return connection.objectExists(objectStoreID);
    }

    @Override
    public boolean doesTestPermissions() {
        return connection.doesTestPermissions();
    }
}
