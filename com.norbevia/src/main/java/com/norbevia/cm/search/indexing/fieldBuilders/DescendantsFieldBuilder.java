/*
 * Collects the store ids of every descendant of one object and keeps only those whose policy
 * object lies outside that descendant set. getAllDescendants locks the XPath descendant axis below
 * the root, reads each object id and store id, and releases the results and locks in a finally
 * block. getImpactedDescendants then filters the map through the store cache and returns the kept
 * store ids as a JSON array.
 */
package com.norbevia.cm.search.indexing.fieldBuilders;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.ibm.json.java.JSONArray;

import java.util.HashMap;

public class DescendantsFieldBuilder {

	public JSONArray build(CMStore store, String storeID) throws Exception {
		HashMap<Integer, String> allDescendants = getAllDescendants(store, storeID);
		return getImpactedDescendants(store, allDescendants);
	}

	private HashMap<Integer, String> getAllDescendants(CMStore store, String rootStoreID) throws Exception {
		ICMLockManager lockManager = getLockManager(store);
		CMStoreQueryResults queryResults = null;
		HashMap<Integer, String> descendants = new HashMap<Integer, String>();
		try {
			// The XPath descendant axis excludes the root itself, so the map holds only objects
			// below it.
			CMStorePath path = new CMStoreXPath(CMStoreXPath.encodeStoreIdToPathString(rootStoreID)
			        + "/descendant::*");
			lockManager.requestLocks(path);
			queryResults = store.executeQuery(path, new CMProperty[] { CMProperty.STOREID }, null, CMStore.OP_QUERY,
			        getPermissions(), null);

			while (queryResults.next()) {
				int objectId = queryResults.getObjectID();
				String storeId = queryResults.getValue(0).toString();

				// Keyed by object id so getImpactedDescendants can test a policy object's
				// membership with a single map lookup.
				descendants.put(new Integer(objectId), storeId);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (queryResults != null) {
				queryResults.release();
			}
			lockManager.releaseLocks();
		}
		return descendants;
	}

	private JSONArray getImpactedDescendants(CMStore store, HashMap<Integer, String> descendants) {
		CMCache cache = store.getCache();
		JSONArray impacted = new JSONArray();

		for (Integer id : descendants.keySet()) {
			// Example: descendants 5 and 7. If 7's policy object is 5, then 7 is skipped because 5
			// is in the map, while 5 is kept if its own policy object is not in the map.
			int policyContainingObjectId = cache.getPolicyObject(id);
			if (!descendants.containsKey(policyContainingObjectId)) {
				impacted.add(descendants.get(id));
			}
		}
		return impacted;
	}

	private int getPermissions() {
		return 33280;
	}

	private ICMLockManager getLockManager(CMStore store) {
		return store.getLockManager();
	}
}
