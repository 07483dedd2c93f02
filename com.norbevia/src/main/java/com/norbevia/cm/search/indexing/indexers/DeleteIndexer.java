/*
 * Removes a single object from the search index. index wraps the queue item's object id in a
 * one-element array, and indexOneBatch sends it under the key objectIds through the
 * IndexConnector's delete call.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class DeleteIndexer extends Indexer {

	private static final String OBJECTIDS = "objectIds";

	public DeleteIndexer() throws CMException {
	}

	@Override
	@SuppressWarnings("unchecked")
	public void index(ICMQueueItem queueItem, CMStore store) throws Exception {
		log("CM.DeleteIndexer: //* Delete " + queueItem.getObjectID());
		JSONArray objectsToIndex = new JSONArray();
		// Only the object id is sent, since a delete needs no indexable properties from the store.
		objectsToIndex.add(queueItem.getObjectID());
		indexOneBatch(objectsToIndex);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void indexOneBatch(JSONArray batch) throws CMException {
		IndexConnector connector = IndexConnector.getConnector();
		JSONObject jsonPayload = new JSONObject();
		jsonPayload.put(OBJECTIDS, batch);
		connector.cmObjectsDeleted(jsonPayload);
		log("CM.DeleteIndexer: //* Payload sent, size=" + batch.size());
	}
}
