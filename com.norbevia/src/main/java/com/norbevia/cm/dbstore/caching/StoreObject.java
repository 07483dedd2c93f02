/*
 * Pairs an internal store ID with a version. NULL uses a null ID and version -1, and getVersion
 * boxes the int so versions compare with equals.
 */
package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.store.InternalStoreId;

public class StoreObject {
	public static final StoreObject NULL = new StoreObject(null, -1);
	private final InternalStoreId storeID;
	private final int version;

	public StoreObject(InternalStoreId storeID, int version) {
		this.storeID = storeID;
		this.version = version;
	}

	public InternalStoreId getStoreID() {
		return storeID;
	}

	public Integer getVersion() {
		return version;
	}
}
