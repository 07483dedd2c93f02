package com.norbevia.cm.repositoryPluginAPI;

import java.io.InputStream;
import java.util.Properties;

/**
 * A simple "holder" object that gives access to a stream of data, its properties and
 * its length, so that the data can be streamed to a client without first being
 * copied into memory.  {@link IGetDataResults} objects hand out instances of this
 * interface for the current row.
 */
public interface DataObject {
	/**
	 * @return
	 *   {@link InputStream} associated with the output of a report.
	 *   <P>
	 *   Important Note: this method may or may not clear the buffer for subsequent calls to
	 *   this method (and {@link #getProperties getProperties}.  A good practice (unless you know
	 *   for certain that the buffer reset method is suppored) is to call <CODE>getDataStream</CODE>
	 *   only once and store the returned value for subsequent use. 
	 * @throws RepositoryException 
	 */
	public InputStream getDataStream() throws RepositoryException;
	/**
	 * @return
	 *   The {@link Properties} associated with the data content.
	 * 
	 * @throws RepositoryException
	 */
	public Properties getProperties() throws RepositoryException;
	/**
	 * @return
	 *   This method attempts to detect the length (un-compressed) of the data content
	 *   
	 */
	public long getDataLength() throws RepositoryException;
	/**
	 * This method is designed to be called when the <CODE>InputStream</CODE>
	 * associated with this <CODE>DataObject</CODE> is known to be finished with.  
	 */
	void release();
}
