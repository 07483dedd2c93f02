/*
 * Indexes a single added object. index builds its indexable JSON from the queue item's object id
 * and class, and if that JSON is not empty, wraps it in a one-element array and passes it to
 * indexOneBatch. indexOneBatch sends the array under the key objects through the IndexConnector's
 * add call.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.queues.CMIndexQueueData;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class AddIndexer extends Indexer {

	public AddIndexer() throws CMException {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void index(ICMQueueItem queueItem, CMStore store) throws Exception {
		log("CM.AddIndexer: //* Add " + queueItem.getObjectID());
		CMIndexQueueData data = (CMIndexQueueData) queueItem.getData();
		JSONObject json = indexBuilder.getIndexableObject(store, queueItem.getObjectID(), data.getObjectClass());
		log(json);
		// An empty JSON object means nothing to index, so no request is sent.
		if (!json.isEmpty()) {
			JSONArray objectsToIndex = new JSONArray();
			objectsToIndex.add(json);
			indexOneBatch(objectsToIndex);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void indexOneBatch(JSONArray batch) throws CMException {
		IndexConnector connector = IndexConnector.getConnector();
		JSONObject jsonPayload = new JSONObject();
		// The payload sent has the shape {"objects": [ ... ]} with one entry per indexable object.
		jsonPayload.put("objects", batch);
		connector.cmObjectsAdded(jsonPayload);
		log("CM.AddIndexer: //* Payload sent, size=" + batch.size());
	}
}
