/*
 * Pushes a permission change for one object to the search index. It builds the object's indexable
 * JSON, adds a descendants field computed from the store, and sends the result as a one-element
 * batch. The batch goes through the permissions-updated call rather than the objects-updated one.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.queues.CMIndexQueueData;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class UpdatePermissionsIndexer extends Indexer {

    public UpdatePermissionsIndexer() throws CMException {
        super();
    }

    @Override
    public void index(ICMQueueItem queueItem, CMStore store) throws Exception {
        log("CM.UpdatePermissionsIndexer: //* UpdatePermissions " + queueItem.getObjectID());

        CMIndexQueueData data = (CMIndexQueueData) queueItem.getData();
        JSONObject json = indexBuilder.getIndexableObject(store, queueItem.getObjectID(), data.getObjectClass());
        
        // The descendants field is built, and the JSON is logged, only when the object yields
        // indexable data; otherwise nothing is sent.
        if (!json.isEmpty()) {
            JSONArray objectsToIndex = new JSONArray();
            json.put("descendants", indexBuilder.buildDescendantsField(store, queueItem.getObjectID()));
            log(json);
            objectsToIndex.add(json);
            indexOneBatch(objectsToIndex);
        }
    }
    
    @Override
    protected void indexOneBatch(JSONArray batch) throws CMException {
        IndexConnector connector = IndexConnector.getConnector();
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put(OBJECTS, batch);
        // Differs from the other indexers only in this connector call.
        connector.cmPermissionsUpdated(jsonPayload);
        log("CM.UpdatePermissionsIndexer: //* Payload sent, size=" + batch.size());     
    }

}
