/*
 * Keeps blob content in an external object store while the database column itself gets a null:
 * bindData binds that null, then writes the value with its content type, disposition and
 * compression flag through a repository connection from the shared
 * ExternalObjectStoreConnectionProvider. Reading derives a document ID from the row's first
 * column, returns the repository's content stream when that object exists, and otherwise hands
 * over to getBLOBDataFromDatabase. In both directions the document ID is the store cache's
 * internal store ID for an object ID, taken from cmId when writing and from column 1 when reading.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.externalRepository.ExternalObjectStoreConnectionProvider;
import com.norbevia.cm.repositoryPluginAPI.DataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IQueryParameter;
import com.norbevia.cm.repositoryPluginAPI.IQueryParameters;
import com.norbevia.cm.repositoryPluginAPI.IQueryResult;
import com.norbevia.cm.repositoryPluginAPI.IQueryResultObjects;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginFramework.DataDescriptor;
import com.norbevia.cm.repositoryPluginFramework.DefaultQueryParameters;
import com.norbevia.cm.repositoryPluginFramework.QueryParameter;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.util.CMObjectRef;
import com.norbevia.cm.util.ContentDispositionBuilder;
import com.norbevia.cm.util.io.TimedInputStream;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Binder for data stored in the external object store (EOS).
 *
 **/
public class CMDbStoreRepositoryBinder extends AbstractDataBinder implements CMDbStoreDataBinder {
    /**
     * SQL state given to most SQLExceptions wrapped here, whatever the underlying cause;
     * getBlobDataFromEOS wraps a RepositoryException without it.
     */
    private static final String SQL_ERR_CODE_NO_CONNECTION = "08001";
    /**
     * getDocumentID reads the object ID from this fixed column, independent of getIndex, so a
     * query read through this binder must select that ID as its first column.
     */
    private static final int CMID_COL = 1;

    public static final Counter readData = new AccumulatingCounter().makeThreadLocal();
    /**
     * Non-null streams from getBlobDataFromEOS are wrapped in a TimedInputStream with this timer,
     * so time spent reading repository content accumulates in the thread-local counter above.
     */
    public static final Timer READ_DATA_TIMER = new Timer(readData);

    /**
     * Per-column settings fixed at construction and passed into each repository write and content
     * disposition.
     */
    private final String dataType;
    private final String dataSize;
    private final Object isCompressed;
    private final int cmId;
    private final int parentId;

    /**
     * Empty metadata and -1 IDs; getData does not use these fields since it takes the ID from
     * column 1, but bindData and buildContentDisposition do.
     */
    public CMDbStoreRepositoryBinder() {
        this("", "", "", -1, -1);
    }

    public CMDbStoreRepositoryBinder(String dataType, String dataSize, Object isCompressed, int cmId, int parentId) {
        this.dataType = dataType;
        this.dataSize = dataSize;
        this.isCompressed = isCompressed;
        this.cmId = cmId;
        this.parentId = parentId;
    }

    /**
     * bind blob data
     *
     * Binds a null blob into the provided prepared statement and writes the data to the repository.
     *
     * @param stmt - prepared statement to bind to
     * @param bindIndex - index of column to begin binding
     * @param value - actual variable to bind
     * @exception SQLException if the database or repository operation fails
     * @return the next bind index
     */
    public final int bindData(java.sql.PreparedStatement stmt, int bindIndex, Object value)
            throws SQLException {
        try {
            // The database column is always bound to NULL; the actual content goes only to the
            // repository.
            bindNull(stmt, bindIndex);

            CMStore store = CMExecutionContext.get().getStore();
            // The repository document ID is the store cache's internal ID for cmId, the same key
            // getDocumentID derives on read.
            String storeID = store.getCache().getInternalStoreId(cmId).toString();
            String contentDisposition = buildContentDisposition(store);

            // A failed write throws SQLException directly, which passes through uncaught here
            // because only CMException is converted below.
            writeDataToRepository(storeID, value, dataType, contentDisposition, isCompressed);

            // Consumes one parameter slot, the blob column.
            return ++bindIndex;
        } catch (CMException e) {
            throw new SQLException(e.getMessage(), SQL_ERR_CODE_NO_CONNECTION, e);
        }
    }

    /**
     * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#getData(java.sql.ResultSet, int, com.norbevia.cm.util.CMObjectRef)
     */
    public int getData(ResultSet rs, int getIndex, CMObjectRef valueByRef) throws SQLException {
        InputStream value = null;
        try {
            RepositoryConnection repositoryConnection = getRepositoryConnection();
            String documentID = getDocumentID(rs);
            // Existence decides the source: a repository object wins, and only when none exists is
            // the blob column at getIndex read.
            if (repositoryConnection.objectExists(documentID)) {
                getBlobDataFromEOS(valueByRef, repositoryConnection, documentID);
            } else {
                // value is always null when passed here.
                getBLOBDataFromDatabase(rs, getIndex, valueByRef, value);
            }
        } catch (SQLException e) {
            // SQLExceptions are rethrown unchanged so their own SQL state survives; every other
            // exception, including CMException, becomes state 08001.
            throw e;

        } catch (Exception e) {
            throw new SQLException(e.getMessage(), SQL_ERR_CODE_NO_CONNECTION, e);
        }
        // Returns getIndex+1 on both paths, so the blob counts as one column even though column 1
        // is also read.
        return ++getIndex;
    }

    String buildContentDisposition(CMStore store) throws CMException {

        return ContentDispositionBuilder.buildContentDisposition(cmId, store, dataType, dataSize, parentId);
    }

    private void writeDataToRepository(String storeID, Object value, Object dataType, String contentDisposition, Object compressed)
            throws SQLException {
        IDataDescriptor metadata = buildDataDescriptor(storeID, value, dataType, contentDisposition, compressed);
        Properties properties = new Properties();

        try {
            RepositoryConnection repositoryConnection = getRepositoryConnection();
            repositoryConnection.writeData(metadata, properties);
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), SQL_ERR_CODE_NO_CONNECTION, e);
        }
    }

    /**
     * A null connection from the provider is turned into a CMException naming the connection
     * string, so callers never receive null.
     */
    RepositoryConnection getRepositoryConnection() throws CMException {
        ExternalObjectStoreConnectionProvider repositoryConnectionProvider = ExternalObjectStoreConnectionProvider.getInstance();
        RepositoryConnection repositoryConnection = repositoryConnectionProvider.getRepositoryConnection();
        if (repositoryConnection == null) {
            throw new CMException("cmFaiedToConnectToRepository",
                                  new CMException.Parm("Connection", repositoryConnectionProvider.getRepositoryConnectionString()));
        }
        return repositoryConnection;
    }

    private IDataDescriptor buildDataDescriptor(String storeID, Object value, Object contentType, String contentDisposition, Object compressed) {
        IDataDescriptor metadata = new DataDescriptor();
        metadata.addProperty(new DataDescriptorProperty("documentObjectID", storeID));
        metadata.addProperty(new DataDescriptorProperty("contentType", contentType));
        metadata.addProperty(new DataDescriptorProperty("contentDisposition", contentDisposition));
        metadata.addProperty(new DataDescriptorProperty("compressed", compressed));
        // The value itself travels as the data property alongside the metadata; writeData receives
        // an empty Properties object.
        DataObject dataObject = new ExternalRepositoryDataObject(value);
        metadata.addProperty(new DataDescriptorProperty("data", dataObject));
        return metadata;
    }

    private void bindNull(java.sql.PreparedStatement stmt, int bindIndex)
            throws SQLException {
        // On Sybase a null blob is bound as an empty binary stream of length 0 instead of setNull
        // with Types.BLOB.
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
            stmt.setBinaryStream(bindIndex, null, 0);
        } else {
            stmt.setNull(bindIndex, java.sql.Types.BLOB);
        }
    }

    /**
     * @param valueByRef
     * @param repositoryConnection
     * @param documentID
     * @throws SQLException
     */
    private void getBlobDataFromEOS(CMObjectRef valueByRef, RepositoryConnection repositoryConnection, String documentID) throws SQLException {
        IQueryParameter parameter = new QueryParameter("outputObjectID", documentID);
        IQueryParameters parameters = new DefaultQueryParameters();
        parameters.put(parameter);
        IQueryResult result = null;
        try {
            // Queries the repository's getOutputContent operation with the single document ID as
            // outputObjectID.
            result = repositoryConnection.queryObjects("getOutputContent", parameters, null);
        } catch (RepositoryException e) {
            throw new SQLException(e);
        }
        IQueryResultObjects objects = result.getObjects();
        // Only the first result object is used; its contentStream property becomes the returned
        // value.
        objects.next();
        InputStream value = (InputStream) objects.getPropertyValue("contentStream");
        // A null stream is stored as null; a non-null one is wrapped so reading it is timed by
        // READ_DATA_TIMER.
        if (value != null) {
            value = new TimedInputStream(value, READ_DATA_TIMER);
        }
        valueByRef.set(value);
    }

    /**
     * @param rs
     * @throws SQLException
     * @throws CMStoreNotAvailable
     * @throws CMStoreUnexpected
     */
    private String getDocumentID(ResultSet rs) throws SQLException, CMStoreNotAvailable, CMStoreUnexpected {
        // Example: an object ID 42 in column 1 maps through the store cache to that object's
        // internal store ID string, which becomes the document ID passed to objectExists.
        int objectID = rs.getInt(CMID_COL);
        CMExecutionContext executionContext = CMExecutionContext.get();
        CMStore store = executionContext.getStore();
        return store.getCache().getInternalStoreId(objectID).toString();
    }

}
