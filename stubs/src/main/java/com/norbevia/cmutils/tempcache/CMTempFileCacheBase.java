/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.tempcache): a cache of temporary
 * files. An entry handed out locked (by get, or by add when asked) stays on disk until the caller
 * gives it back with CMTempFile.release, even if it leaves the cache meanwhile.
 */
package com.norbevia.cmutils.tempcache;

import com.norbevia.cmutils.config.ConfigurationException;

import java.io.InputStream;

public interface CMTempFileCacheBase
{
	/**
	 * Adds an existing file; false when there is no such file.
	 */
	boolean add(Object key, String filePath, boolean lockEntry);

	/**
	 * Stores the data in a new temporary file under the key.
	 *
	 * @return the file, locked, when lockAndReturn is true; otherwise null
	 */
	CMTempFile add(Object key, CMTempDataReaderWriter dataReaderWriter, String contentType, boolean lockAndReturn)
			throws ConfigurationException;

	CMTempFile add(Object key, InputStream dataStream, String contentType, boolean lockAndReturn)
			throws ConfigurationException;

	/**
	 * The file under the key, locked; null when there is none (or it has expired).
	 */
	CMTempFile get(Object key);

	boolean remove(Object key);

	void removeAll();
}
