package com.norbevia.cm.repositoryPluginAPI;

import java.io.Reader;

/**
 * A property value holding text content, which may be large, exposed as a <CODE>Reader</CODE>.
 */
public interface IReaderPropertyValue {
	/**
	 * @return A reader containing the information associated with this property.
	 * @throws RepositoryException 
	 */
	public Reader getReader() throws RepositoryException;
}
