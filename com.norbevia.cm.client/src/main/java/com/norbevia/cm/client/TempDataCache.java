/*
 * Contract for a cache of temporary files that are looked up, removed or cleared by arbitrary
 * object keys, plus a keyed stream transfer.
 */
package com.norbevia.cm.client;

import com.norbevia.cmutils.tempcache.CMTempFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A simple cache
 * 
 */
public interface TempDataCache
{    
    CMTempFile getCachedFile(Object o);
    void removeFromCache(Object o);
    void emptyCache();
    void transfer(Object o, InputStream is, OutputStream os) throws IOException;
}
