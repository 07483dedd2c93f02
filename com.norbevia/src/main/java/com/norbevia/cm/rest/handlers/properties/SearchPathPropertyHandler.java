/*
 * Supplies the search-path string for CachedPropertyHandler, which handles the lookup, the locking
 * and the plain-text response.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;

public class SearchPathPropertyHandler extends CachedPropertyHandler
{
    @Override
    protected String fetchPropertyValue(CMCache cache, int cmid) throws CMException
    {
        // The search path is built for the locales returned by CMDbStoreCacheUtil.
        int[] locales = CMDbStoreCacheUtil.getCacheSearchLocales();
		return cache.CMCacheGetSearchPath(cmid, locales);
    }
}
