package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;

/*
	A query result List that implements the filter accept method as an abstract method
*/
public abstract class FilteringQueryObjectID_List extends QueryObjectID_List {

	@Override
	public void add(CacheEntry entry, PolicyCacheEntry policy) {
		if (entryPassesFilter(entry)) {
			super.add(entry, policy);
		}
	}

	protected abstract boolean entryPassesFilter(CacheEntry entry);

}
