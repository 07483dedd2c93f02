/*
 * Reindexes a moved object and everything beneath it. It encodes the queue item's object ID as a
 * store path, builds an index tree from that root and runs the shared batched indexing, which
 * sends each batch as an object update. It then logs the object count and the elapsed time.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.search.indexing.initialSync.IndexTree;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class MoveIndexer extends Indexer {

    public MoveIndexer() throws CMException {
        super();
    }

    @Override
    public void index (ICMQueueItem queueItem, CMStore store) throws Exception {
        log("CM.MoveIndexer: //* Move " + queueItem.getObjectID());
        final long tStart = System.currentTimeMillis();
        final String storeID = CMStoreXPath.encodeStoreIdToPathString(queueItem.getObjectID());
        final IndexTree tree = buildIndexTree(storeID);
        
        final int count = index(tree);
        // Integer division truncates to whole seconds, so a run of 1999 ms logs 1.
        final long duration = (System.currentTimeMillis() - tStart) / 1000;

        String msg = "Indexed " + count + " moved objects. " + "Duration: " + duration + " (seconds)";
        log(msg);
    }
    
    @Override
    protected void indexOneBatch(JSONArray batch) throws CMException {
        IndexConnector connector = IndexConnector.getConnector();
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put(OBJECTS, batch);
        connector.cmObjectsUpdated(jsonPayload);
        log("CM.MoveIndexer: //* Payload sent, size=" + batch.size());     
    }   
}
