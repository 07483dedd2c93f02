package com.norbevia.cm.deployment;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.Map;
import java.util.function.Function;

/**
 * Resolves "id:searchPath" text, as produced by StoreIdEncoder, to a store id of an object found
 * in the current store, with an optional map of id substitutes consulted first.
 */
class StoreIdDecoder implements Function<String, String> {
	final CMStore store;
	final Map<String, String> storeIDMap;
	
	public StoreIdDecoder(final CMStore store, Map<String, String> storeIDMap) {
		this.store = store;
		this.storeIDMap = storeIDMap;
	}

	@Override
	public String apply(String str) {
		// Only values that start with 'i' and contain a colon are rewritten, and the split is at
		// the first colon. Anything else is returned as the same instance, which encodeXml reads
		// as no change.
		if (str.charAt(0) == 'i') {
			int i = str.indexOf(':');
			if (i != -1) {
				String storeID;
				try {
					// Example: for "iABC:/content/x", a map entry iABC to iXYZ is tried first. If
					// that object is not found, the path /content/x is searched. If both fail, the
					// result is "iABC".
					storeID = storeIDMap.get(str.substring(0, i));
					if (storeID != null) {
						storeID = getStoreID(CMStoreXPath.fromStoreID(storeID));
					}
					if (storeID == null) {
						storeID = str.substring(i + 1, str.length());
						storeID = getStoreID(new CMStoreXPath(storeID));
					}
				} catch (Exception e) {
					storeID = null;
				}
				str = storeID == null ? str.substring(0, i) : storeID; 
			}
		}
		return str;
	}
	
	/**
     * try to get the store identifier from the given search path
     * @param path
     * @return the store identifier, or null if it could not be found
     */
    private String getStoreID(CMStoreXPath path) {
    	// Returns the store id of the first match, or null on no match or any failure. The query
    	// results and the store's locks are released afterwards either way.
    	String storeID = null;
    	CMStoreQueryResults results = null;
    	try {
	        results = store.executeQuery(path, null, null, 0, 8704,
	            null);
	        if (results.next()) {
	            storeID = store.getObjectStoreID(results.getObjectID());
	        }
    	} catch (Exception e) {
    		// ignore
    	} finally {
    		CMQueryUtils.safeQueryResultsRelease(results);
			try {
				store.getLockManager().releaseLocks();
			} catch (CMException e) {
				// ignore
			}
		}
        return storeID;
    }

}
