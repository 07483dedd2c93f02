package com.norbevia.cm.deployment;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.function.Function;

/**
 * Appends to a store id the search path of the object it names, giving "id:searchPath" text that
 * StoreIdDecoder can resolve later.
 */
class StoreIdEncoder implements Function<String, String> {
	private final CMStore store;
		
	public StoreIdEncoder(final CMStore store) {
		this.store = store;
	}

	@Override
	public String apply(String str) {
		if (str.charAt(0) == 'i') {
			CMStoreXPath path = CMStoreXPath.fromStoreID(str);
			CMStoreQueryResults results = null;
			try {
		        results = store.executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY,
		            null);
		        if (results.next()) {
		            // For example, "iABC" becomes "iABC:" followed by its search path. With no
		            // match or a CMException, the same instance is returned, which encodeXml reads
		            // as no change.
		            str += ":" + results.getSearchPath();
		        }
			} catch (CMException e) {
				// leave the value unchanged
			} finally {
				CMQueryUtils.safeQueryResultsRelease(results);
			}
		}
		return str;
	}

}
