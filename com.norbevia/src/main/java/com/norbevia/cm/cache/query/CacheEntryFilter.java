/*
 * Predicate over cache entries; NO_FILTERING accepts every entry.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.entry.CacheEntry;

public interface CacheEntryFilter {

	CacheEntryFilter NO_FILTERING = entry -> true;

	boolean accept(CacheEntry entry);
}
