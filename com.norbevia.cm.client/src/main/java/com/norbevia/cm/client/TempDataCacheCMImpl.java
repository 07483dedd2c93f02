/*
 * Implements TempDataCache by handing each call to a CMTempFileLRUCacheBase. The public
 * constructor builds that cache over a "cm-client" subdirectory of the given directory, with temp
 * files prefixed "GD_" and fixed size and lifetime limits; the protected one takes a ready-made
 * cache instead. transfer passes the cache a CMTempDataReaderDualWriter built over the caller's
 * streams under the given key, and times the call.
 */
package com.norbevia.cm.client;

import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.cmutils.tempcache.CMTempDataReaderWriter;
import com.norbevia.cmutils.tempcache.CMTempFile;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;
import com.norbevia.cmutils.tempcache.CMTempFileLRUCacheBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class TempDataCacheCMImpl implements TempDataCache
{
    private Logger log = Hierarchy.getDefaultHierarchy().getLoggerFor(TempDataCacheCMImpl.class.getName());
        
    private CMTempFileLRUCacheBase cache;
    
    public TempDataCacheCMImpl(File tmpDir)
    {
        File cmTmpDir = new File(tmpDir, "cm-client");
        // The return value is ignored, so an existing directory is not an error here.
        cmTmpDir.mkdirs();
        
        CMTempFileFactory tempFileFactory = new CMTempFileFactory("GD_", cmTmpDir);
        // 1024*1024*100 = 104,857,600, which still fits in an int.
        int MAXSIZE_100MB = 1024*1024*100;
        int MAXLIFE_30MINS = 30;
        cache = new CMTempFileLRUCacheBase(tempFileFactory, MAXSIZE_100MB, MAXLIFE_30MINS);
    }

    
    protected TempDataCacheCMImpl(CMTempFileLRUCacheBase cache)
    {
        this.cache = cache;
    }


    /* (non-Javadoc)
     * @see com.norbevia.cm.client.TempDataCache#transfer(java.lang.Object, java.io.InputStream, java.io.OutputStream)
     */
    @Override
    public void transfer(Object o, InputStream is, OutputStream os)
            throws IOException
    {
        long nanos = System.nanoTime();
        CMTempDataReaderWriter dualWriter = new CMTempDataReaderDualWriter(is, os);
        try
        {
            cache.add(o, dualWriter, null, false);
        }
        catch (ConfigurationException e)
        {
            // Only the message survives the conversion; the original exception is not attached as
            // the cause.
            throw new IOException(e.getMessage());
        }
        finally
        {
            // Measured in finally, but the log line below runs only when add returns normally.
            nanos = System.nanoTime() - nanos;
        }
        // Nanoseconds divided by 1,000,000.0 give fractional milliseconds, e.g. 2,500,000 ns logs
        // as 2.5.
        log.info("transfered " + o.toString() + " from cache in " + nanos / 1000000.0 + " milliseconds");
    }
    

    /* (non-Javadoc)
     * @see com.norbevia.cm.client.TempDataCache#getCachedFile(java.lang.Object)
     */
    @Override
    public CMTempFile getCachedFile(Object o)
    {
        return cache.get(o);
    }


    /* (non-Javadoc)
     * @see com.norbevia.cm.client.TempDataCache#removeFromCache(java.lang.Object)
     */
    @Override
    public void removeFromCache(Object o)
    {
        cache.remove(o);
    }


    /* (non-Javadoc)
     * @see com.norbevia.cm.client.TempDataCache#emptyCache()
     */
    @Override
    public void emptyCache()
    {
        cache.removeAll();
    }
    

}
