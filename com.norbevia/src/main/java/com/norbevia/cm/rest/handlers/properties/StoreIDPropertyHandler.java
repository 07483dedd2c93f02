/*
 * Supplies the object's store id string from the cache for CachedPropertyHandler, which handles
 * the lookup, the locking and the plain-text response.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;

public class StoreIDPropertyHandler extends CachedPropertyHandler
{
    @Override
    protected String fetchPropertyValue(CMCache cache, int cmid) throws CMCacheException
    {
        return cache.CMCacheGetStoreId(cmid, true);
    }
}
