/*
 * Exposes a temporary file's contents as characters for the repository plugin API, sharing the
 * clean-up behaviour of TempFileCleanable. getReader wraps the file's input stream in a reader and
 * turns a missing file into a RepositoryException.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.repositoryPluginAPI.IReaderPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMTempFileCache;
import com.norbevia.cm.util.CMTempFileCacheKey;
import com.norbevia.cmutils.tempcache.CMTempFile;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * IReaderPropertyValue implementation that reads character data from a temporary file.
 */
public class TempFileReaderPropertyValue extends TempFileCleanable implements IReaderPropertyValue {

	public TempFileReaderPropertyValue(CMTempFile tempFile, CMTempFileCache tempFileCache, CMTempFileCacheKey tempFileKey) {
		super(tempFile, tempFileCache, tempFileKey);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.repositoryPluginAPI.IReaderPropertyValue#getReader()
	 */
	@Override
	public Reader getReader() throws RepositoryException {
		Reader impl = null;
		try {
			// InputStreamReader without a charset argument decodes with the JVM's default charset,
			// so the characters returned depend on the platform encoding the server runs with.
			impl = new InputStreamReader(getTempFile().getInputStream());
		} catch (FileNotFoundException e) {
			CMException cmex = new CMException(e, "cmErrorWritingTempFile"); //$NON-NLS-1$
			throw new RepositoryException(cmex.getMessage(), cmex);
		}
		return impl;
	}

}
