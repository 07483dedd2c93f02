/*
 * Chooses, for each value read, between a prebuilt map of cached objects and the wrapped results.
 * The current row's internal store ID selects the map entry.
 */
package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.InternalStoreId;

import java.util.Map;

/**
 * CacheReaderProxy
 * 
 * Serves property values from cached objects where available and
 * falls back to the source results otherwise.
 *
 */
public class CacheReaderProxy extends CMDbStoreObjectsProxy {
	private ICMProperty[] requestedProps;
	private Map<InternalStoreId, StoreObjectWithProperties> cachedObjects;

	public CacheReaderProxy(
			CMDbStoreObjects source,
			ICMProperty[] requestedProps,
			Map<InternalStoreId, StoreObjectWithProperties> cachedObjects) {
		super(source);
		this.requestedProps = requestedProps;
		this.cachedObjects = cachedObjects;
	}

	@Override
	public Object getValue(int index) throws CMException {
		// Index i names the i-th entry of requestedProps, so the caller's column order must match
		// the array given at construction. An index past its end throws.
		ICMProperty prop = requestedProps[index];
		return getValue(prop);
	}

	@Override
	public Object getValue(ICMProperty prop) throws CMException {
		Object value;
		StoreObjectWithProperties cachedObj = getCachedObject();
		if (cachedObj != null && cachedObj.hasProperty(prop))
			value = cachedObj.get(prop);
		else
			value = super.getValue(prop);
		return value;
	}

	/**
	 * Looked up again on every getValue call, because the current row changes with next(). A null
	 * store ID skips the map.
	 */
	private StoreObjectWithProperties getCachedObject() {
		StoreObjectWithProperties cachedObj = null;
		InternalStoreId storeID = getInternalStoreID();
		if (storeID != null)
			cachedObj = cachedObjects.get(storeID);
		return cachedObj;
	}

}
