package com.norbevia.cm.archiving;

import com.norbevia.cm.server.CMException;

/**
 * Defines behaviour needed in classes that writes archived documents to external repositories.
 */
public interface IExternalRepositoryWriter {

	/**
	 * Creates a connection to an external repository allowing writting of a archived version of an archivable class object.
	 * @param config object that represents the configuration of an external repository
	 * @param archiveWriterThreadId the id of the current archive writer worker
	 */
	void initialize(IArchivedDataConfiguration config, int archiveWriterThreadId) throws CMException;
	
	/**
	 * Creates an archived version of an archivable class object version in an external repository.
	 * 
	 * @param archivableClassObjectId identifier of the archivable class object to be archived
	 */
	void archiveArchivableClassObject(String archivableClassObjectId) throws CMException;
	
	/**
	 * Closes the current external repository connection and opens a new one for the specified
	 * archive writer worker.
	 */
	void resetRepositoryConnection(int archiveWriterThreadId) throws CMException;
	
	/**
	 * Disposes the connection to the external repository and its resources.
	 */
	void close();
}
