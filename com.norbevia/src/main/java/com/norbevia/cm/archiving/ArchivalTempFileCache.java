/*
 * Archiving's temp-file cache: a single static instance wraps an LRU temp-file cache and forwards
 * every CMTempFileCache call to it unchanged. Callers reach the instance through get(). The
 * constructor calls createCMTempFileCache once to build the backing cache, and a subclass can
 * override that method to supply a different one. No method adds behaviour of its own, so
 * eviction, locking and timeout rules are those of the backing cache.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMTempFileCache;
import com.norbevia.cm.util.CMTempFileLRUCache;
import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.cmutils.tempcache.CMTempDataReaderWriter;
import com.norbevia.cmutils.tempcache.CMTempFile;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;

import java.io.InputStream;
import java.io.Reader;

public class ArchivalTempFileCache implements CMTempFileCache
{

    /**
     * Created eagerly when the class is initialized; this is the object get() returns, so every
     * caller shares one backing cache.
     */
    private static CMTempFileCache archivalTempFileCache = new ArchivalTempFileCache();
    /**
     * The backing cache that every interface method delegates to; assigned once in the
     * constructor.
     */
    private CMTempFileCache tempFileCache;

    protected ArchivalTempFileCache()
    {
        tempFileCache = createCMTempFileCache();
    }

    protected CMTempFileCache createCMTempFileCache()
    {
        // Built from the shared temp-file factory, AdvancedSettings.TASKDATACACHEMAXK and the
        // timeout setting. The timeout is converted with intValue() at construction, so the value
        // used is the one current when the static instance is created.
        return new CMTempFileLRUCache(CMTempFileFactory.getInstance(), AdvancedSettings.TASKDATACACHEMAXK, AdvancedSettings.TEMPFILETIMEOUT.intValue());
    }

    public static CMTempFileCache get()
    {
        return archivalTempFileCache;
    }

    /**
     * Each add overload passes its arguments through as-is. Return values and exceptions
     * (CMException for the CMProperty variants, ConfigurationException for the others) come
     * straight from the backing cache.
     */
    @Override
    public CMTempFile add(Object key, CMTempDataReaderWriter dataReaderWriter, CMProperty property, String contentType, boolean lockAndReturn)
            throws CMException
    {
        return tempFileCache.add(key, dataReaderWriter, property, contentType, lockAndReturn);
    }

    @Override
    public CMTempFile add(Object key, InputStream dataStream, CMProperty property, String contentType, boolean lockAndReturn)
            throws CMException
    {
        return tempFileCache.add(key, dataStream, property, contentType, lockAndReturn);
    }

    @Override
    public CMTempFile add(Object key, Reader reader, CMProperty property, String contentType, boolean lockAndReturn)
            throws CMException
    {
        return tempFileCache.add(key, reader, property, contentType, lockAndReturn);
    }

    /**
     * Keys come from the backing cache, so entries added with them are looked up in the same cache
     * by get and remove.
     */
    @Override
    public Object getNewTempFileCacheKey(int objectId, CMProperty property)
    {
        return tempFileCache.getNewTempFileCacheKey(objectId, property);
    }

    @Override
    public void removeCachedFilesForObjectId(int objectId)
    {
        tempFileCache.removeCachedFilesForObjectId(objectId);
    }

    @Override
    public boolean add(Object key, String filePath, boolean lockEntry)
    {
        return tempFileCache.add(key, filePath, lockEntry);
    }

    @Override
    public CMTempFile add(Object key, CMTempDataReaderWriter dataReaderWriter, String contentType,
            boolean lockAndReturn) throws ConfigurationException
    {
        return tempFileCache.add(key, dataReaderWriter, contentType, lockAndReturn);
    }

    @Override
    public CMTempFile add(Object key, InputStream dataStream, String contentType,
            boolean lockAndReturn) throws ConfigurationException
    {
        return tempFileCache.add(key, dataStream, contentType, lockAndReturn);
    }

    @Override
    public CMTempFile get(Object key)
    {
        return tempFileCache.get(key);
    }

    @Override
    public boolean remove(Object key)
    {
        return tempFileCache.remove(key);
    }

    @Override
    public void removeAll()
    {
        tempFileCache.removeAll();
    }

}
