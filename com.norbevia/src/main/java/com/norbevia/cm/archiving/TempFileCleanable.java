package com.norbevia.cm.archiving;

import com.norbevia.cm.util.CMTempFileCache;
import com.norbevia.cm.util.CMTempFileCacheKey;
import com.norbevia.cmutils.tempcache.CMTempFile;

/**
 * Common methods for "propertyValue" instances backed by a temporary file.
 * The "clean" method releases the temporary file and removes it from the temporary file cache.
 */
public class TempFileCleanable implements ICleanable {
	protected CMTempFile tempFile;
	protected CMTempFileCache tempFileCache;
	protected CMTempFileCacheKey tempFileKey;
	
	public TempFileCleanable(CMTempFile tempFile, CMTempFileCache tempFileCache, CMTempFileCacheKey tempFileKey) {
		super();
		this.tempFile = tempFile;
		this.tempFileCache = tempFileCache;
		this.tempFileKey = tempFileKey;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.archiving.ICleanable#clean()
	 */
	@Override
	public void clean() {
		// The temp file is released before its cache entry is removed; neither step is guarded, so
		// calling clean twice repeats both.
		tempFile.release();
		tempFileCache.remove(tempFileKey);
	}

	/**
	 * @return the tempFile
	 */
	protected CMTempFile getTempFile() {
		return tempFile;
	}
}
