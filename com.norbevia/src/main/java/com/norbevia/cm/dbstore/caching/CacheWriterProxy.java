/*
 * Fills an LRU cache with each row's cacheable property values while results are stepped through,
 * then serves those properties from the filled object instead of the wrapped results. next() must
 * run before getValue, because next() picks or builds the current row's cache entry. Rows without
 * a store ID fall back to source.
 */
package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.InternalStoreId;

import java.util.Set;

public class CacheWriterProxy extends CMDbStoreObjectsProxy {
	private LRUStoreObjectCache lruCache;
	private ICMProperty[] requestedProps;
	private Set<ICMProperty> cacheableProps;
	private StoreObjectWithProperties currentObject;

	public CacheWriterProxy(CMDbStoreObjects source,
			ICMProperty[] requestedProps, Set<ICMProperty> cacheableProps,
			LRUStoreObjectCache cache) {
		super(source);
		this.requestedProps = requestedProps;
		this.cacheableProps = cacheableProps;
		this.lruCache = cache;
		this.currentObject = null;
	}

	@Override
	public boolean next() throws CMException {
		boolean hasNext = super.next();
		if (hasNext) {
			InternalStoreId storeID = getInternalStoreID();
			if (storeID == null)
				currentObject = null;
			else {
				currentObject = getCachedObject(storeID);
				// Only a mutable object is filled. Missing props are read through super.getValue
				// so they come from source rather than from this class's override. The object is
				// made immutable before it goes into the cache.
				if (currentObject.isMutable()) {
					for (ICMProperty prop : cacheableProps) {
						if (!currentObject.hasProperty(prop))
							currentObject.put(prop, super.getValue(prop));
					}
					currentObject.immutable();
					lruCache.put(currentObject);
				}
			}
		}
		return hasNext;
	}

	/**
	 * Example: the cache holds version 3 but the row reports 4, so a new empty object for version
	 * 4 is built. With the same version but a cacheable prop missing, a new object is built from
	 * the cached one. Otherwise the cached object is reused as is.
	 */
	private StoreObjectWithProperties getCachedObject(InternalStoreId storeID) {
		int version = getVersion();
		StoreObjectWithProperties obj = lruCache.get(storeID);
		if (obj == null || version != obj.getVersion().intValue())
			obj = new StoreObjectWithProperties(storeID, version);
		else if (!obj.properties().containsAll(cacheableProps))
			obj = new StoreObjectWithProperties(obj);
		return obj;
	}

	@Override
	public Object getValue(ICMProperty prop) throws CMException {
		Object value;
		// Props outside cacheableProps, and rows with no store ID, go to source.
		if (currentObject != null && cacheableProps.contains(prop))
			value = currentObject.get(prop);
		else
			value = super.getValue(prop);
		return value;
	}
    
	@Override
	public Object getValue(int index) throws CMException {
		return getValue(requestedProps[index]);
	}
}
