/*
 * Wraps streams and readers as data descriptor property values, either directly or after copying
 * them into a CMTempFileCache. The temp-file variants build a key from batch ID and property, add
 * the source to the cache under the "archiving" content type, and pass the resulting temp file,
 * the cache and the key to the returned value object.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IInputStreamPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.IReaderPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.InputStreamPropertyValue;
import com.norbevia.cm.repositoryPluginAPI.ReaderPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMTempFileCache;
import com.norbevia.cm.util.CMTempFileCacheKey;
import com.norbevia.cmutils.tempcache.CMTempFile;

import java.io.InputStream;
import java.io.Reader;

public class DataDescriptorPropertyValueBuilder implements
		IDataDescriptorPropertyValueBuilder {
	static final String ARCHIVING_CONTENT_TYPE = "archiving";

	/**
	 * Cache supplied by the caller; every temp-file method adds to it.
	 */
	CMTempFileCache tempFileCache;

	public DataDescriptorPropertyValueBuilder(CMTempFileCache tempFileCache) {
		this.tempFileCache = tempFileCache;
	}
	
	public IInputStreamPropertyValue createInputStreamPropertyValue(InputStream stream) {
		return new InputStreamPropertyValue(stream);
	}

	public IReaderPropertyValue createReaderPropertyValue(Reader reader) {
		return new ReaderPropertyValue(reader);
	}
	
	public IInputStreamPropertyValue createTempFileInputStreamPropertyValue(InputStream stream, CMProperty property, int batchID) throws CMException {
		// The key depends only on batchID and property, so two calls with the same pair produce
		// equal key arguments for the cache.
		CMTempFileCacheKey key = new CMTempFileCacheKey(batchID, property);
		CMTempFile tempFile = tempFileCache.add(key, stream, property, ARCHIVING_CONTENT_TYPE, true);
		return new TempFileInputStreamPropertyValue(tempFile, tempFileCache, key);
	}

	/**
	 * Takes a Reader but returns an input-stream value over the cached temp file, unlike
	 * createTempFileReaderPropertyValue, which returns a reader value.
	 */
	public IInputStreamPropertyValue createTempFileInputStreamPropertyValue(
			Reader reader, CMProperty property, int batchID) throws CMException {
		CMTempFileCacheKey key = new CMTempFileCacheKey(batchID, property);
		CMTempFile tempFile = tempFileCache.add(key, reader, property, ARCHIVING_CONTENT_TYPE, true);
		return new TempFileInputStreamPropertyValue(tempFile, tempFileCache, key);
	}
	
	public IReaderPropertyValue createTempFileReaderPropertyValue(Reader reader, CMProperty property, int batchID) throws CMException {
		CMTempFileCacheKey key = new CMTempFileCacheKey(batchID, property);
		CMTempFile tempFile = tempFileCache.add(key, reader, property, ARCHIVING_CONTENT_TYPE, true);
		return new TempFileReaderPropertyValue(tempFile, tempFileCache, key);
	}

}
