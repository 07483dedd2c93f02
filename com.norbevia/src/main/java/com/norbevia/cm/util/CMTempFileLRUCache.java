/*
 * A temporary-file LRU cache that can fill a file on a background thread for chosen content types,
 * and that records which cache keys belong to each object id so all of an object's files can be
 * dropped together. The add overloads all end in the data-reader/writer add. That add either
 * reserves an entry and starts a CMDbAsyncLOBReadRunnable on the thread pool, or copies the data
 * synchronously through the base class. addEntry and releaseTempFile keep the objectIds map in
 * step with the cache entries, and releaseTempFile stops any running writer first. The objectIds
 * lists, the content-type set and the pool are shared state, changed in methods synchronized on
 * this.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.dbstore.CMDbAsyncLOBReadRunnable;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.cmutils.tempcache.CMTempDataReaderWriter;
import com.norbevia.cmutils.tempcache.CMTempFile;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;
import com.norbevia.cmutils.tempcache.CMTempFileLRUCacheBase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CMTempFileLRUCache extends CMTempFileLRUCacheBase implements CMTempFileCache
{
    public final static String TEMP_FILE_THREAD_POOL_WRITER = "threadPoolWriter";
    public final static String ASYNC_DATA_READ_THREAD_NAME = "CMAsyncDataRead";

    /**
     * Initial size of the ObjectIDs HashMap
     */
    public final static int OBJECT_ID_INIT_MAP_SIZE = 100;
    /**
     * Initial size of the ObjectIDs HashMap's inner lists
     */
    public final static int OBJECT_ID_INIT_LIST_SIZE = 10;

    private CMTempFileFactory tempFileFactory;
    /**
     * Map used to track the objectIds to their keys in the cache
     */
    private Map<Integer, List<Object>> objectIds;

    /**
     * Null when async reads are disabled at construction; isAsyncDataReadNeeded then always
     * answers false, so no entry ever gets writer metadata that would need this pool.
     */
    private CMThreadPool asyncDataReadThreadPool;
    /**
     * Lowercased content types parsed from the setting; contentTypesString holds the setting text
     * last parsed, so parsing only runs again when the text changes.
     */
    private Set<String> contentTypes;
    private String contentTypesString;

    /**
     * Constructor
     * 
     * @param tempFileFactory
     * @param maxSize
     * @param fileLifeTimeMinutes
     */
    public CMTempFileLRUCache(CMTempFileFactory tempFileFactory, int maxSize, int fileLifeTimeMinutes)
    {
        this(tempFileFactory, new CMInt(maxSize), fileLifeTimeMinutes);
    }

    /**
     * Constructor
     * 
     * @param tempFileFactory
     * @param maxSize
     * @param fileLifeTimeMinutes
     */
    public CMTempFileLRUCache(CMTempFileFactory tempFileFactory, CMInt maxSize, int fileLifeTimeMinutes)
    {
        super(tempFileFactory, maxSize, fileLifeTimeMinutes);
        this.tempFileFactory = tempFileFactory;

        contentTypes = new HashSet<String>();
        contentTypesString = null;

        Map<Integer, List<Object>> objIdsMap = new HashMap<Integer, List<Object>>(OBJECT_ID_INIT_MAP_SIZE);
        // The map wrapper guards only the map itself; the inner ArrayLists are changed only inside
        // methods synchronized on this.
        objectIds = Collections.synchronizedMap(objIdsMap);

        if (AdvancedSettings.ASYNCDATAREAD_ENABLED)
        {
            asyncDataReadThreadPool = new CMThreadPool(AdvancedSettings.ASYNCDATAREAD_MAXTHREADS,
                    AdvancedSettings.ASYNCDATAREAD_MAXIDLETHREADS);
        }
        else
        {
            asyncDataReadThreadPool = null;
        }
    }

    public CMTempFile add(Object key, CMTempDataReaderWriter dataReaderWriter, CMProperty property, String contentType, boolean bLockAndReturn)
            throws CMException
    {
        // If the add being done is associated with an asyncDataRead, we handle
        // it separately. The flow for adding with AsyncDataRead is handled
        // completely within one method.
        CMTempFile ret = null;
        // On the async path ret stays null, so the caller gets no file even if it asked for one;
        // the data is to be found through the cache.
        boolean bAsyncDataRead = isAsyncDataReadNeeded(contentType);
        if (bAsyncDataRead)
        {
            // If data is being read asynch then it is expected that the
            // returned object not be returned through the reader/writer but
            // through the cache.
            bLockAndReturn = false;

            bAsyncDataRead = doAddWithAsyncDataRead(key, property);
        }

        try
        {
            // Reached when async reading was not chosen or failed to start, so the data is copied
            // synchronously, with bLockAndReturn already forced to false if async had been chosen.
            if (!bAsyncDataRead)
            {
                ret = super.add(key, dataReaderWriter, contentType, bLockAndReturn);
            }
        }
        catch (ConfigurationException e)
        {
            throw new CMException(e);
        }

        return ret;
    }

    public CMTempFile add(Object key, InputStream dataStream, CMProperty property, String contentType, boolean bLockAndReturn) throws CMException
    {
        CMTempDataReaderWriter dataReaderWriter = new CMTempDataReaderWriter(dataStream);
        return add(key, dataReaderWriter, property, contentType, bLockAndReturn);
    }

    public CMTempFile add(Object key, Reader reader, CMProperty property, String contentType, boolean bLockAndReturn) throws CMException
    {
        CMTempDataReaderWriter dataReaderWriter = new CMTempDataReaderWriter(reader);
        return add(key, dataReaderWriter, property, contentType, bLockAndReturn);
    }

    private boolean doAddWithAsyncDataRead(Object key, CMProperty property)
    {
        CMTempFile entry = null;
        try
        {
            // allocate and create the file buffer
            CMTempFile file = tempFileFactory.createCMTempFile(AdvancedSettings.ASYNCDATAREAD_BUFFERSIZE);
            // Holding the cache lock covers adding the entry, marking its size unknown and
            // starting the writer, so the synchronized cache methods never see the entry partly
            // set up.
            synchronized (this)
            {
                // The entry is added locked; the finally block releases that lock whether the read
                // started, failed or threw.
                entry = addEntry(key, file, true);

                // Set the data size to -1, indicating "no data yet"
                file.setMetadata("tempFileDataSize", new Long(-1));

                // Start the asynchronous read once the data size metadata is set
                boolean isCreateSuccessful = startAsyncDataRead(entry, property);

                if (!isCreateSuccessful)
                {
                    // A writer that could not start leaves no entry behind, and the false result
                    // makes add fall back to the synchronous copy.
                    remove(key);
                }

                return isCreateSuccessful;
            }
        }
        catch (FileNotFoundException ex)
        {
            // returning false means the data is not read asynchronously
            return false;
        }
        catch (IOException ex)
        {
            // returning false means the data is not read asynchronously
            return false;
        }
        finally
        {
            if (entry != null)
            {
                entry.release();
            }
        }
    }

    /**
     * Stops any background writer before the file is released, then unlinks the key from its
     * object's list. Example: object 42 with keys [k1, k2]; releasing k1 leaves [k2]; releasing k2
     * removes 42 from the map, so no empty lists remain.
     */
    protected synchronized void releaseTempFile(CMTempFile entry)
    {
        stopWriting(entry);

        // Remove the objectId entry from the objectIds Map
        Object key = entry.getMetadata("tempFileCacheKey");
        if (key instanceof CMTempFileCacheKey)
        {
            int objectId = ((CMTempFileCacheKey) key).objectId_;

            List<Object> cacheKeys = objectIds.get(objectId);
            if (cacheKeys != null)
            {
                cacheKeys.remove(key);
                if (cacheKeys.isEmpty())
                {
                    objectIds.remove(objectId);
                }
            }
        }

        super.releaseTempFile(entry);
    }

    private synchronized void stopWriting(CMTempFile entry)
    {
        // Only entries whose async read was started carry the writer metadata, so synchronously
        // filled files are skipped.
        if (entry.hasMetadata(TEMP_FILE_THREAD_POOL_WRITER))
        {
            CMThreadPoolRunnable runnable = (CMThreadPoolRunnable) entry.getMetadata(TEMP_FILE_THREAD_POOL_WRITER);
            asyncDataReadThreadPool.stop(runnable);
        }
    }

    /**
     * Async reading needs all of these: a non-null content type, no encryption on the temp files,
     * an existing pool, and the lowercased type in the configured set. Example: "Image/PNG"
     * matches the setting "image/png,text/plain".
     */
    private synchronized boolean isAsyncDataReadNeeded(String contentType)
    {
        boolean isAsyncDataReadNeeded = (contentType != null);
        isAsyncDataReadNeeded = isAsyncDataReadNeeded && !tempFileFactory.isEncryptionActive();
        isAsyncDataReadNeeded = isAsyncDataReadNeeded && asyncDataReadThreadPool != null;

        if (isAsyncDataReadNeeded)
        {
            updateContentTypes();
            isAsyncDataReadNeeded = contentTypes.contains(contentType.toLowerCase());
        }

        return isAsyncDataReadNeeded;
    }

    private synchronized void updateContentTypes()
    {
        boolean shouldUpdate = (AdvancedSettings.ASYNCDATAREAD_CONTENTTYPES != null);
        shouldUpdate = shouldUpdate && !((AdvancedSettings.ASYNCDATAREAD_CONTENTTYPES.equals(contentTypesString)));

        // A null setting empties the set; a changed string is split on commas with no trimming, so
        // "a, b" yields " b", which matches only a type that starts with a space.
        if (AdvancedSettings.ASYNCDATAREAD_CONTENTTYPES == null)
        {
            contentTypes.clear();
            contentTypesString = null;
        }
        else
        {
            if (!AdvancedSettings.ASYNCDATAREAD_CONTENTTYPES.equals(contentTypesString))
            {
                // A copy of the setting is kept so the equals check can spot the next change.
                contentTypesString = new String(AdvancedSettings.ASYNCDATAREAD_CONTENTTYPES);
                String[] contentTypes = contentTypesString.toLowerCase().split(",");
                this.contentTypes.clear();
                this.contentTypes.addAll(Arrays.asList(contentTypes));
            }
        }
    }

    /**
     * Writer metadata is stored before the runnable is queued so stopWriting can find it as soon
     * as it may be running. The thread name is the fixed prefix followed by the key's toString.
     */
    private boolean startAsyncDataRead(CMTempFile entry, CMProperty property)
    {
        // Register the writer in the metadata so it can be stopped later
        Object entryKey = entry.getMetadata("tempFileCacheKey");
        if (entryKey instanceof CMTempFileCacheKey)
        {
            int objectId = ((CMTempFileCacheKey) entryKey).objectId_;
            try
            {
                CMThreadPoolRunnable writer = new CMDbAsyncLOBReadRunnable(this, objectId, property);
                entry.setMetadata(TEMP_FILE_THREAD_POOL_WRITER, writer);

                String threadName = ASYNC_DATA_READ_THREAD_NAME;
                threadName = threadName + entryKey.toString();

                asyncDataReadThreadPool.execute(writer, threadName);
                return true;
            }
            catch (Exception ex)
            {
                CMIndications.logException(ex);
                return false;
            }
        }
        else
        {
            // Thrown past doAddWithAsyncDataRead, which catches only IO exceptions, so it reaches
            // the caller of add after the entry was added.
            throw new IllegalStateException("Only CMTempFileCacheKey is supported as a temporary file key");
        }
    }

    /**
     * Besides the base insert, files keyed by CMTempFileCacheKey are indexed by objectId so
     * removeCachedFilesForObjectId can find them; other keys are cached but not indexed.
     */
    protected synchronized CMTempFile addEntry(Object key, CMTempFile file, boolean bLockEntry)
    {
        CMTempFile entry = super.addEntry(key, file, bLockEntry);

        // Add the key to the ObjectIds Map
        if (key instanceof CMTempFileCacheKey)
        {
            int objectID = ((CMTempFileCacheKey) key).objectId_;

            List<Object> cacheKeys = objectIds.get(objectID);
            if (cacheKeys == null)
            {
                cacheKeys = new ArrayList<Object>(OBJECT_ID_INIT_LIST_SIZE);
                objectIds.put(objectID, cacheKeys);
            }
            cacheKeys.add(key);
        }

        return entry;
    }

    /**
     * Remove all the cached file for a specific ObjectId from the cache
     * 
     * @param objectId
     */
    public void removeCachedFilesForObjectId(int objectId)
    {
        // The keys are copied under the lock and removed afterwards, so the loop never walks the
        // live list, which removing entries may change.
        Object[] keys = null;
        synchronized (this)
        {
            List<Object> cacheKeys = objectIds.get(objectId);
            if (cacheKeys != null)
            {
                // create a copy of the key array to get around the thread
                // synchronization problem
                keys = cacheKeys.toArray();
            }
        }
        if (keys != null)
        {
            for (int i = 0; i < keys.length; i++)
            {
                remove(keys[i]);
            }
        }
    }

    public Object getNewTempFileCacheKey(int objectId, CMProperty property)
    {
        // The objectId inside this key is what addEntry and releaseTempFile use to index the file.
        return new CMTempFileCacheKey(objectId, property);
    }

    protected boolean hasEntry(Object key)
    {
        return super.hasEntry(key);
    }

    /**
     * Stops every background writer still attached to a cached file before the base class
     * finalizes.
     */
    protected void finalize() throws Throwable
    {
        Iterator<CMTempFile> iter = getEntries().values().iterator();
        while (iter.hasNext())
        {
            CMTempFile value = iter.next();
            stopWriting(value);
        }

        // Now, call the finalize() routine of the super class
        super.finalize();
    }
}
