/*
 * Result list that adds an entry, with its policy, only when the given filter accepts it; rejected
 * entries are dropped without notice.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;

/*
	A query result List that filters on CacheEntries
*/
public class FilteredQueryObjectID_List extends QueryObjectID_List {

	private CacheEntryFilter filter;

	public FilteredQueryObjectID_List(CacheEntryFilter filter) {
		this.filter = filter;
	}

	@Override
	public void add(CacheEntry entry, PolicyCacheEntry policy) {
		if (filter.accept(entry)) {
			super.add(entry, policy);
		}
	}
}
