/*
 * Exposes a temporary file's contents as a byte stream for the repository plugin API, reusing the
 * file, cache and key held by TempFileCleanable. getStream asks the temp file for an input stream
 * on every call and turns a missing file into a RepositoryException.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.repositoryPluginAPI.IInputStreamPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMTempFileCache;
import com.norbevia.cm.util.CMTempFileCacheKey;
import com.norbevia.cmutils.tempcache.CMTempFile;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * IInputStreamPropertyValue implementation that reads stream data from a temporary file.
 */
public class TempFileInputStreamPropertyValue extends TempFileCleanable implements IInputStreamPropertyValue {

	public TempFileInputStreamPropertyValue(CMTempFile tempFile, CMTempFileCache tempFileCache, CMTempFileCacheKey tempFileKey) {
		super(tempFile, tempFileCache, tempFileKey);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.repositoryPluginAPI.IInputStreamPropertyValue#getStream()
	 */
	@Override
	public InputStream getStream() throws RepositoryException {
		InputStream impl = null;
		try {
			impl = getTempFile().getInputStream();
		} catch (FileNotFoundException e) {
			// The FileNotFoundException is first wrapped in a CMException so that the
			// RepositoryException carries the localized cmErrorWritingTempFile message and keeps
			// the CMException as its cause.
			CMException cmex = new CMException(e, "cmErrorWritingTempFile"); //$NON-NLS-1$
			throw new RepositoryException(cmex.getMessage(), cmex);
		}
		return impl;
	}

}
