/*
 * Base for indexers that send content objects to a search index in JSON batches. A subclass
 * handles one queue item through index(queueItem, store) and sends arrays through indexOneBatch.
 * The shared index(IndexTree) path walks each export set of a tree and sizes its store batches per
 * class. It queries the indexable properties under locks and gathers payloads in a byte-bounded
 * controller. The controller is flushed when full, when the object limit is reached, and once at
 * the end; both limits are read from advanced configuration once, in the constructor.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.deployment.exportTree.BatchSizeSelector;
import com.norbevia.cm.deployment.exportTree.ExportEntry;
import com.norbevia.cm.deployment.exportTree.ExportSet;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.search.indexing.CMIndexBatchController;
import com.norbevia.cm.search.indexing.CMIndexBuilder;
import com.norbevia.cm.search.indexing.CMIndexPayload;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.search.indexing.initialSync.IndexTree;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;

public abstract class Indexer {
    
    /**
     * Key under which each subclass puts the batch array in the payload it sends.
     */
    protected static final String OBJECTS = "objects";
    protected static final int DEFAULT_MAX_BATCH_SIZE_NUMBER_OBJECTS = 2000;
    protected static final long DEFAULT_MAX_BATCH_SIZE_BYTES = 10485760; // 10 * 1024 * 1024 (10 MB)
    
    protected final CMIndexBuilder indexBuilder;

    private final TraceLogger logger;
    private BatchSizeSelector batchSizeSelector;
    /**
     * Object-count limit: reaching it after a store batch forces a flush, and it also caps the
     * store batch size chosen per class.
     */
    private int maxIndexingBatchSizeNumObjs;
    private long maxIndexingBatchSizeBytes;   
    
    public Indexer() throws CMException {
        this(new CMIndexBuilder(), ConfigurationFactory.getConfig(), new TraceLogger());
    }
    /**
     * The limits are read before the selector is built because the selector's cap depends on the
     * object limit; with the default 2000 and an inline maximum of 1000, store batches are capped
     * at 1000.
     */
    protected Indexer(CMIndexBuilder indexBuilder, IConfiguration config, TraceLogger logger) throws CMException {
        this.indexBuilder = indexBuilder;
        this.logger = logger;              
        
        maxIndexingBatchSizeBytes = getMaxBatchSizeBytes(config);           
        maxIndexingBatchSizeNumObjs = getMaxBatchSizeNumOfObjs(config);
        batchSizeSelector = new BatchSizeSelector(Math.min(maxIndexingBatchSizeNumObjs, CMDbConnection.getMaxObjectsInline()));
    } 
    
    public long getMaxBatchSizeInBytes() {
        return maxIndexingBatchSizeBytes;
    }
    
    public IndexTree buildIndexTree(String root) throws CMException{
        return indexBuilder.buildIndexTree(root);
    }
    
    public IndexTree buildIndexTree(String root, int maxRetries) throws CMException, InterruptedException{
        return indexBuilder.buildIndexTree(root, maxRetries);
    }
    
    public abstract void index(ICMQueueItem queueItem, CMStore store) throws Exception;
    
    /**
     * Returns how many objects were given IDs. IDs start at 1 and nextId ends one past the last,
     * so three indexed objects leave nextId at 4 and the method returns 3.
     */
    public int index(IndexTree tree) throws CMException {
        CMIndexBatchController batchController = new CMIndexBatchController(maxIndexingBatchSizeBytes);
        int nextId = 1;
        
        for (ExportSet set : tree.exportSets()) {
            CMObjectClass cls = set.getObjectClass();

            int batchSize = batchSizeSelector.getBatchSize(cls);
            set.setBatchSize(batchSize);

            nextId = indexSet(set, nextId, batchController);
        }
        // Sends whatever stayed below both limits; it is skipped when empty so that no empty
        // payload goes out.
        if(batchController.size() > 0) {
            indexOneBulkPackage(batchController);
        }
        return (nextId - 1);
    }
    
    /**
     * Clearing after the send keeps payloads from going out twice; if the send throws, the
     * controller is not cleared.
     */
    private void indexOneBulkPackage(CMIndexBatchController batchController) throws CMException {
        indexOneBatch(batchController.getNextBatch() );
        batchController.clear();        
    }
    protected abstract void indexOneBatch(JSONArray batch) throws CMException;

    private int indexSet(ExportSet set, int nextId, CMIndexBatchController batchController) throws CMException {

        CMStore store = CMExecutionContext.get().getStore();
        ICMLockManager lockMgr = store.getLockManager();
        
        CMProperty[] props = indexBuilder.getIndexableProperties(set.getObjectClass());       

        for (HashMap<InternalStoreId, ExportEntry> batch : set) {

            CMStoreQueryResults results = null;
            if (batch.isEmpty()) {
                continue;
            }
            try {
                // Locks on the batch's IDs are taken before the query and released in the finally
                // block, after the results, even if building or sending a payload throws.
                lockMgr.requestLocks(batch.keySet(), 10);

                results = store.executeQuery(batch.keySet(), props, null, CMStore.OP_QUERY,  getPermissions(), null);     

                int cmid;                
                while (results.next()) {
                    cmid = results.getObjectID();

                    // Result rows are matched back to batch entries by internal store ID; a row
                    // with no entry is skipped, is not sent and gets no ID.
                    ExportEntry entry = batch.get(store.getInternalStoreId(cmid));
                    if (entry == null) {
                        continue;
                    }

                    CMIndexPayload payload = indexBuilder.buildJSONPayloadFromResults(results, props);
                    // The payload is added and possibly flushed before the ID is assigned, so if
                    // the flush throws, this entry keeps no ID.
                    if(batchController.addToBatchAndIsBatchFull(payload)) {
                        indexOneBulkPackage(batchController);
                    }

                    entry.setID(nextId);
                    ++nextId;
                }
            } finally {
                if (results != null) {
                    results.release();
                }
                lockMgr.releaseLocks();
            }

            // This limit is checked only between store batches, so the controller can go past
            // maxIndexingBatchSizeNumObjs within one store batch before this flush.
            if (batchController.size() >= maxIndexingBatchSizeNumObjs) {
                logDebug ("Max number of objects per batch " + maxIndexingBatchSizeNumObjs + " is reached.");
                indexOneBulkPackage(batchController);
            }
        }

        return nextId;       
    }
    
    /**
     * An absent setting gives 2000; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException, which fails construction.
     */
    private static int getMaxBatchSizeNumOfObjs(IConfiguration config) {
        final String maxBatchSizeNumObjsStr = config.getConfigAdvancedProp("INDEXING_MAX_BATCH_SIZE_NUMBER_OBJECTS");
        
        int maxBatchSizeNumObjs = DEFAULT_MAX_BATCH_SIZE_NUMBER_OBJECTS;
        if(maxBatchSizeNumObjsStr != null) {
            maxBatchSizeNumObjs = Integer.parseInt(maxBatchSizeNumObjsStr);
        }
        
        return maxBatchSizeNumObjs;       
    }
    
    /**
     * The setting is in megabytes: "20" gives 20 * 1024 * 1024 = 20971520 bytes, and an absent
     * setting gives the 10 MB default.
     */
    private static long getMaxBatchSizeBytes(IConfiguration config) {
        final String maxBatchSizeMBStr = config.getConfigAdvancedProp("INDEXING_MAX_BATCH_SIZE_MB");
        
        long maxBatchSizeBytes = DEFAULT_MAX_BATCH_SIZE_BYTES;
        if(maxBatchSizeMBStr != null) {
            maxBatchSizeBytes = 1024 * 1024 * Long.parseLong(maxBatchSizeMBStr);
        }
        
        return maxBatchSizeBytes;       
    }

    /**
     * Permission value passed to every query in indexSet; a subclass may override it.
     */
    protected int getPermissions() {
        return 33280;
    }
    
    protected ICMLockManager getLockManager(CMStore store) {
         return store.getLockManager();
    }
    
    protected CMObjectClass getClassByName(CMStore store, String objClassName) {
        return store.getObjectClasses().getClassByName(objClassName);
    }
    
    protected void log(String text) {
        logger.logInfo(text);
    }
    
    protected void logDebug(String text) {
        logger.logDebug(text);
    }
    
    protected void log(JSONObject json) {
        logger.logDebug(json);
    }
}
