package com.norbevia.cm.repositoryPluginAPI;

import java.io.InputStream;

/**
 * A property value holding binary content, which may be large, exposed as an
 * <CODE>InputStream</CODE> (the binary counterpart of {@link IReaderPropertyValue}).
 * 
 */
public interface IInputStreamPropertyValue {
	/**
	 * @return
	 *   The {@link InputStream} for this property.
	 * @throws RepositoryException 
	 */
	public InputStream getStream() throws RepositoryException;
}
