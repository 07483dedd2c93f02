/*
 * Accepts a cache entry only when the current execution context may see objects with that entry's
 * tenant id.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.server.CMExecutionContext;

public class ContextTenantIdFilter implements CacheEntryFilter {

	@Override
	public boolean accept(CacheEntry entry) {
		return CMExecutionContext.get().canSeeObjectsWithTenantId(entry.getTenantId());
	}

}
