/*
 * Maps query ids to query objects created on first use, with a maximum id that also sizes the free
 * list that hands out ids. allocateQuery takes an id from the free list, QUERY_IDToPtr then
 * fetches or creates the query for it, and deleteQuery drops the query and returns the id to the
 * free list.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.CacheFreeList;

import java.util.HashMap;
import java.util.Map;

public class CacheQueryCache {
	private long max_objects;
	private Map<Integer, CacheQuery> map_;
	private CacheFreeList freelist_;

	
	public ICacheQuery QUERY_IDToPtr(int queryId)
	{	
  		// Ids up to and including max_objects pass; e.g. with a limit of 100, id 100 is accepted
  		// and 101 throws.
  		if (queryId > max_objects)
   			throw new CacheException("CacheQueryCache.QUERY_IDToPtr", "Object id > maximum allowed object id.");

  		final Integer key = new Integer(queryId);
  		synchronized (this)
  		{
  	  		if (!map_.containsKey(key))
  	  		{
  	  	  		map_.put(key, createCacheQuery());
  	  	  	}
  	  		return map_.get(key);
  		}

	}

	protected CacheQuery createCacheQuery() {
		return new CacheQuery(CMCacheJavaImpl.gblCache);
	}

	public CacheQueryCache(long max_num_objs)
	{
		max_objects = max_num_objs;

		map_ = new HashMap<Integer, CacheQuery>();
	    freelist_ = new CacheFreeList(max_num_objs);
	}

	// allocate new query id and return it
	public synchronized int allocateQuery()
	{
		return freelist_.allocateBlock();
	}

	// delete given query id and free the associated memory
	public synchronized void deleteQuery(int id)	
	{
		// The int autoboxes to Integer, matching the keys stored by QUERY_IDToPtr.
		map_.remove(id);
		freelist_.freeBlock(id);
	}
}
