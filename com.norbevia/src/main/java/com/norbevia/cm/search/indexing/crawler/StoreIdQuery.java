/*
 * Locks a set of store objects, queries their STOREID property and hands back a cursor over the
 * rows; close releases the query results and then the locks. getEncodedStoreIds must be called
 * before close, since close uses the results it stored, and the AutoCloseable form lets callers
 * use try-with-resources.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.Map;

public class StoreIdQuery implements AutoCloseable {
	private static final CMProperty[] PROPERTIES = { CMProperty.STOREID };

	private final CMStore store;
	private final ICMLockManager lockMgr;
	private Results results;

	public StoreIdQuery(CMStore store) {
		this.store = store;
		this.lockMgr = store.getLockManager();
	}

	public Results getEncodedStoreIds(Map<InternalStoreId, CmObject> cmObjects) throws CMException {
		// Locks are requested before the query runs and stay held until close.
		lockMgr.requestLocks(cmObjects.keySet(), 10);
		results = new Results(store.executeQuery(cmObjects.keySet(), PROPERTIES, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null));

		return results;
	}

	@Override
	public void close() throws Exception {
		// The finally block releases the locks even when releasing the results throws.
		try {
			results.close();
		} finally {
			lockMgr.releaseLocks();
		}
	}

	/**
	 * Inner class wrapping the store cursor: call next before each read, then read getStoreId and
	 * getObjectID for the current row.
	 */
	public class Results {
		private CMStoreQueryResults cmResults;

		public Results(CMStoreQueryResults cmResults) {
			this.cmResults = cmResults;
		}

		public boolean next() throws CMException {
			return cmResults.next();
		}

		public String getStoreId() throws CMException {
			// Column 0 is STOREID because PROPERTIES lists only that property.
			return cmResults.getValue(0).toString();
		}

		public int getObjectID() {
			return cmResults.getObjectID();
		}

		public void close() {
			CMQueryUtils.safeQueryResultsRelease(cmResults);
		}
	}
}
