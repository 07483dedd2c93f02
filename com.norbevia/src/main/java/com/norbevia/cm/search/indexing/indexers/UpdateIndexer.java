/*
 * Indexes a single updated object. It fetches the object's indexable JSON using the class stored
 * in the queue item's data and sends it as a one-element batch through the objects-updated call.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.queues.CMIndexQueueData;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class UpdateIndexer extends Indexer {
    
    public UpdateIndexer() throws CMException {
        super();
    }
    
    @Override
    public void index(ICMQueueItem queueItem, CMStore store) throws Exception {
        log("CM.UpdateIndexer: //* Update " + queueItem.getObjectID());      
        JSONArray objectsToIndex = new JSONArray();
        
        // The cast expects the queue item's data to be a CMIndexQueueData; any other data type
        // throws ClassCastException here.
        CMIndexQueueData data = (CMIndexQueueData) queueItem.getData();
        JSONObject json = indexBuilder.getIndexableObject(store, queueItem.getObjectID(), data.getObjectClass());
        log(json);
        // An empty JSON object means nothing is indexable, so no request is sent.
        if (!json.isEmpty()) {
            objectsToIndex.add(json);           
            indexOneBatch(objectsToIndex);
        }
    }
    
    @Override
    protected void indexOneBatch(JSONArray batch) throws CMException {
        IndexConnector connector = IndexConnector.getConnector();
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put(OBJECTS, batch);
        connector.cmObjectsUpdated(jsonPayload);
        log("CM.UpdateIndexer: //* Payload sent, size=" + batch.size());     
    }
}
