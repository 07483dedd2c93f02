package com.norbevia.cm.repositoryPluginAPI;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;

import java.util.Properties;

/**
 * A connection to the repository associated with the underlying plugin, allowing
 * data to be written, queried, copied and deleted.
 *
 */

public interface RepositoryConnection
{
  /**
   * Interface fields are implicitly public, static and final. Implementations and callers can use
   * this name without qualification.
   */
  public final static String PUBLIC_TENANT = "";

	/**
	 * @param descriptor
	 *   The description of the data to be written.
	 * @param additionalProperties
	 *   Additional properties for the write.
	 * @return
	 *   The {@link OperationResult} object for the writing of the provided output object 
	 */
    public OperationResult writeData(IDataDescriptor descriptor, Properties additionalProperties) throws RepositoryException;

	/**
	 * @return
	 *   An {@link IGetDataResults} object associated with the data returned from this <CODE>getData</CODE>
	 *   method.   
	 * @deprecated
	 */
	@Deprecated
	public IGetDataResults getData() throws RepositoryException;
	
	/**
	 * Deletes a single object from the underlying repository.
	 * 
	 * @param objectId 	The Repository object Id of the object to be deleted.
	 * @throws RepositoryException if an error occurred while trying to delete the object.
	 */
	public void deleteData(String objectId) throws RepositoryException;

	/**
	 * Test if an object exists in the underlying repository.
	 *
	 * @param objectId 	The Repository object Id of the object to be tested.
	 * @return <code>true</code> if the object exists, <code>false</code> otherwise.
	 * @throws RepositoryException if an error occurred while trying to test if object exists.
	 */
	public boolean objectExists(String objectId) throws RepositoryException;

	/**
	 * Copies the object from the old location to the new location. The object must 
	 * be a document.
	 * 
	 * @param outputId 	The Repository object Id of the object to be copied.
	 * @param destinationId 	The Repository object Id of the destination for the object to be copied to.
	 * @throws RepositoryException if an error occurred while trying to copy the object.
	 */
	public void copyData(String outputId, String destinationId) throws RepositoryException;
	
	/**
	 * Cleans up the implementing connector.  Unlike {@link #close()}, this method may be "heavy".
	 * @throws Exception
	 * @deprecated
	 */
	@Deprecated
	public void clean() throws Exception;

	/**
	 * @param queryName
	 *   The name of the query, see {@link QueryNames}.
	 * @param parameters
	 *   The query parameters.
	 * @param additionalConnectionProperties
	 *   Additional connection properties.
	 * @return
	 *   The result of the query.
	 * @throws RepositoryException
	 */
	public IQueryResult queryObjects(String queryName, IQueryParameters parameters, Properties additionalConnectionProperties) throws RepositoryException;

	/**
	 * @param url
	 *   The URL to validate
	 * @return
	 *   <CODE>true</CODE> iff the passed in argument is valid for this 
	 *   {@link RepositoryConnection} object.
	 */
	public boolean validate(String url);

	/**
	 * Closes this connection.
	 */
	public void close();

	/**
	 * @param outputVersionId
	 *   The ID of the output version 
	 * @return
	 *   The access policies of the report associated with the passed in version
	 * @throws RepositoryException
	 */
	public byte[] fetchReportAccessPolicies(String outputVersionId) throws RepositoryException;

	/**
	 * @return
	 *   The "raw" URL as it was passed into the connection open for this connector
	 */
	public String getUrl();

	/**
	 * @return
	 *   The {@link Properties} object of this connection
	 */
	public Properties getProperties();

	/**
	 * @param timer
	 *   The assignment and use of this method should affect future behavior.
	 */
	void setTimeCounter(IRepositoryTimer timer);

	/**
	 * @param dataSizeCounter
	 *   The assignment and use of this method should affect future behavior.
	 */
	void setDataSizeCounter(IRepositoryDataSizeCounter dataSizeCounter);

	
	/**
	 * @deprecated
	 */
	@Deprecated
	public IRepositoryConnectionConfiguration getConnectionConfiguration();

	/**
	 * When supported, this permits the implementing connector to "ping" the repository to
	 * test that it is available and reasonably ready.  This method should be used sparingly.
	 * @throws RepositoryException
	 */
	public void test() throws RepositoryException;

	/*
	 * return true if the validation done by repo plugin includes testing user privileges on objectStore object
	 * or false if it does not.
	 */
	public boolean doesTestPermissions();
}
