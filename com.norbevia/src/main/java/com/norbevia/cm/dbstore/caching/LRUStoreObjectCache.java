/*
 * Holds recently used store objects with their property values, keyed by internal store ID, and
 * hands out the two proxies that use them. getCacheReader checks that every object a query will
 * return is cached at the right version with all needed properties, and only then wraps the
 * results in a CacheReaderProxy. getCacheWriter wraps results in a CacheWriterProxy that fills the
 * cache as rows are read. Every access to the map is synchronized on it, while debug logging runs
 * outside the lock.
 */
package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.LRUMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LRUStoreObjectCache {
	private static final Log log = LogFactory
			.getLog(LRUStoreObjectCache.class);
	private LRUMap<InternalStoreId, StoreObjectWithProperties> lruMap;
	private ICMProperty versionProp;

	public LRUStoreObjectCache(int capacity) {
		this(capacity, CMProperty.VERSION);
	}

	protected LRUStoreObjectCache(int capacity, ICMProperty versionProp) {
		this.versionProp = versionProp;
		lruMap = new LRUMap<InternalStoreId, StoreObjectWithProperties>(
				capacity);
	}

	public void setCapacity(int capacity) {
		synchronized (lruMap) {
			lruMap.setMaxSize(capacity);
		}
		if (log.isDebugEnabled())
			log.debug("setCapacity(" + capacity + ")");
	}

	public int getCapacity() {
		int maxSize;
		synchronized (lruMap) {
			maxSize = lruMap.getMaxSize();
		}
		return maxSize;
	}

	/**
	 * The stored entry is a new StoreObjectWithProperties built from the given one and keyed by
	 * its store ID, so a later put for the same ID replaces it.
	 */
	public void put(StoreObjectWithProperties object) {
		StoreObjectWithProperties immutableObject = new StoreObjectWithProperties(
				object, false);
		synchronized (lruMap) {
			lruMap.put(immutableObject.getStoreID(), immutableObject);
		}
		if (log.isDebugEnabled())
			log.debug("put(" + immutableObject.getStoreID() + ")");
	}

	/**
	 * Returns null when any requested property is uncacheable, when any validator lacks a valid
	 * entry, or when validators is empty, since cachedResults is only created inside the loop.
	 */
	public CMDbStoreObjects getCacheReader(CMDbStoreObjects source,
			Set<StoreObject> validators, ICMProperty[] props) {
		Set<ICMProperty> cacheableProps = getCacheableProps(props);
		if (cacheableProps == null)
			return null;
		HashMap<InternalStoreId, StoreObjectWithProperties> cachedResults = null;
		Iterator<StoreObject> iter = validators.iterator();
		while (iter.hasNext()) {
			StoreObject validator = iter.next();
			InternalStoreId storeID = validator.getStoreID();
			StoreObjectWithProperties cachedObject = get(storeID);
			// One failing validator discards the map built so far. A stale entry is also evicted
			// inside validated.
			if (!validated(validator, cachedObject, cacheableProps)) {
				cachedResults = null;
				break;
			}
			if (cachedResults == null)
				cachedResults = new HashMap<InternalStoreId, StoreObjectWithProperties>();
			cachedResults.put(storeID, cachedObject);
		}
		CacheReaderProxy reader = null;
		if (cachedResults != null)
			reader = new CacheReaderProxy(source, props, cachedResults);
		if (log.isDebugEnabled())
			log.debug("getCacheReader returning " + reader);
		return reader;
	}

	/**
	 * Properties whose isCached() is true are skipped, not added. Example: [A cached, B uncached
	 * and cacheable] gives {B}. Adding C, uncached and inheritable, gives null. An empty array
	 * gives an empty set.
	 */
	public Set<ICMProperty> getCacheableProps(ICMProperty[] props) {
		Set<ICMProperty> cacheableProps = new HashSet<ICMProperty>();
		for (ICMProperty prop : props) {
			if (!prop.isCached()) {
				if (!isCacheable(prop)) {
					if (log.isDebugEnabled())
						log.debug("No caching support for property " + prop);
					cacheableProps = null;
					break;
				} else
					cacheableProps.add(prop);
			}
		}
		return cacheableProps;
	}

	public CMDbStoreObjects getCacheWriter(CMDbStoreObjects results,
			CMProperty[] properties, Set<ICMProperty> cacheableProps) {
		return new CacheWriterProxy(results, properties, cacheableProps, this);
	}

	
    public void evict(InternalStoreId storeID) {
        synchronized (lruMap) {
            lruMap.remove(storeID);
        }
        if (log.isDebugEnabled()) {
            log.debug("evict " + storeID);
        }
    }
    
    public void clear() {
    	synchronized (lruMap) {
    		lruMap.clear();
    	}
        if (log.isDebugEnabled()) {
            log.debug("clear");
        }
    }
    
    public int size() {
    	int size;
    	synchronized (lruMap) {
    		size = lruMap.size();
    	}
    	return size;
    }
    
    protected StoreObjectWithProperties get(InternalStoreId storeID) {
    	StoreObjectWithProperties properties;
    	synchronized (lruMap) {
    		properties = lruMap.get(storeID);
		}
    	return properties;
    }

	/**
	 * Versions compare by equals on boxed values. A mismatch also removes the entry from the cache
	 * before returning false.
	 */
	private boolean validated(StoreObject validator,
			StoreObjectWithProperties cachedObject,
			Set<ICMProperty> cacheableProps) {
		boolean validated = true;
		if (cachedObject == null)
			validated = false;
		else if (!validator.getVersion().equals(cachedObject.getVersion())) {
			evict(cachedObject.getStoreID());
			validated = false;
		} else {
			if (!cachedObject.properties().containsAll(cacheableProps))
				validated = false;
		}
		return validated;
	}
	
	/**
	 * Inheritable and default multilingual properties count as calculated and are never cacheable.
	 */
	protected boolean isCacheable(ICMProperty prop) {
		boolean isCalculated = prop.isInheritable() || prop.isDefaultMultilingualProperty();
		return !isCalculated;
	}
}
