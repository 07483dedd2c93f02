package com.norbevia.cm.util;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cmutils.tempcache.CMTempDataReaderWriter;
import com.norbevia.cmutils.tempcache.CMTempFile;
import com.norbevia.cmutils.tempcache.CMTempFileCacheBase;

import java.io.InputStream;
import java.io.Reader;

/**
 * File-based cache keyed by object and property, so all files for one object can be dropped
 * together.
 */
public interface CMTempFileCache extends CMTempFileCacheBase
{
    /**
     * Add the specified item to the cache using the CMTempDataReaderWriter to
     * read the data from.
     * 
     * @param key the key that is used to identify the temporary file
     * @param dataReaderWriter the data to add
     * @param property the property that defines the temporary file being added
     * @param contentType the content type of the stream being added
     * @param bLockAndReturn indicates if the temporary file being added should
     *            be locked and returned as the return value
     * @return the temporary file just added to the cache, null if none is
     *         returned
     */
    CMTempFile add(Object key, CMTempDataReaderWriter dataReaderWriter,
            CMProperty property, String contentType, boolean bLockAndReturn)
            throws CMException;

    /**
     * Add the specified item to the cache using the data from the given stream
     * 
     * @param key token that is used to identify the temporary file
     * @param dataStream the data stream to add to the temporary file
     * @param property the property that defines the temporary file being added
     * @param contentType the content type of the stream being added
     * @param bLockAndReturn indicates if the temporary file being added should
     *            be locked and returned as the return value
     * @return the temporary file just added to the cache, null if none is
     *         returned
     */
    CMTempFile add(Object key, InputStream dataStream, CMProperty property,
            String contentType, boolean bLockAndReturn) throws CMException;

    /**
     * Add the specified item to the cache using the data from the reader
     * 
     * @param key token that is used to identify the temporary file
     * @param reader the reader with the data to add to the temporary file
     * @param property the property that defines the temporary file being added
     * @param contentType the content type of the stream being added, can be
     *            null
     * @param bLockAndReturn indicates if the temporary file being added should
     *            be locked and returned as the return value
     * @return the temporary file just added to the cache, null if none is
     *         returned
     */
    CMTempFile add(Object key, Reader reader, CMProperty property,
            String contentType, boolean bLockAndReturn) throws CMException;

    /**
     * Remove all the cached file for a specific ObjectId from the cache
     * 
     * @param objectId the id of the object whose cached files are to be removed
     */
    void removeCachedFilesForObjectId(int objectId);

    /**
     * Create a new cached file key for the given information
     * 
     * @param objectId the id of the object to use to create the key
     * @param property the property to use to create the key
     */
    Object getNewTempFileCacheKey(int objectId, CMProperty property);
}
