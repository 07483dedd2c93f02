/*
 * Wraps binary content for a repository plugin as a DataObject, taking either a byte array or a
 * CMInputStreamWithSize. The constructor fixes the stream and its length once. getDataStream and
 * getDataLength return those two values, and getProperties reports the length again as a
 * Content-Length string beside a fixed octet-stream Content-Type. release closes nothing here.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.util.CMInputStreamWithSize;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * A simple {@link com.norbevia.cm.repositoryPluginAPI.DataObject} implementation
 * built from either a byte array or a {@link CMInputStreamWithSize}
 * wrapping an InputStream.
 *
 */
public class ExternalRepositoryDataObject implements DataObject {
  InputStream data;
	long  dataLength;

	
	/**
	 * A null value gives no stream and length 0, so getProperties reports Content-Length "0". A
	 * 3-byte array gives a ByteArrayInputStream and length 3. Any other type throws
	 * IllegalStateException.
	 */
	ExternalRepositoryDataObject(Object value) {
		if (value == null) {
			data = null;
			dataLength = 0;
		} else if (value instanceof byte[]) {
			byte[] theValue = (byte[]) value;
			data = new ByteArrayInputStream(theValue);
			dataLength = theValue.length;
		} else if (value instanceof CMInputStreamWithSize) {
			CMInputStreamWithSize wrapper = (CMInputStreamWithSize) value;
			data = wrapper.stream();
			dataLength = wrapper.length();
		} else
			throw new IllegalStateException("Unknown data type passed to CMDbStoreRepositoryBinder: " + value.getClass().getName());  //$NON-NLS-1$
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.repositoryPluginAPI.DataObject#getDataStream()
	 */
	public InputStream getDataStream() throws RepositoryException {
		// Each call returns the same stream object, so a second reader starts wherever the first
		// one stopped.
		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.repositoryPluginAPI.DataObject#getProperties()
	 */
	public Properties getProperties() throws RepositoryException {
		Properties properties = new Properties();
		properties.put("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("Content-Length", String.valueOf(dataLength)); //$NON-NLS-1$
		return properties;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.repositoryPluginAPI.DataObject#release()
	 */
	@Override
	public void release() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.repositoryPluginAPI.DataObject#getDataLength()
	 */
	public long getDataLength() throws RepositoryException {
		return dataLength;
	}

}
