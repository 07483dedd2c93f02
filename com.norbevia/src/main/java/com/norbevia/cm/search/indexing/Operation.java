/*
 * Kinds of index change a queue item can carry, each paired with whether it may join a batch and
 * with the Indexer that performs it. Indexers are attached by initialize; until then getIndexer
 * returns null and index fails, so initialize must run before any item is indexed.
 */
package com.norbevia.cm.search.indexing;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.search.indexing.indexers.AddIndexer;
import com.norbevia.cm.search.indexing.indexers.DeleteIndexer;
import com.norbevia.cm.search.indexing.indexers.Indexer;
import com.norbevia.cm.search.indexing.indexers.MoveIndexer;
import com.norbevia.cm.search.indexing.indexers.UpdateIndexer;
import com.norbevia.cm.search.indexing.indexers.UpdatePermissionsIndexer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

public enum Operation {
    /**
     * COPY is indexed like ADD; UPDATEPOLICIES and MOVE are always sent one item at a time.
     */
    ADD(true), UPDATE(true), DELETE(true), COPY(true), UPDATEPOLICIES(false), MOVE(false);

    private final boolean isBatchable;
    private Indexer indexer;

    private Operation(boolean isBatchable) {
        this.isBatchable = isBatchable;
    }

    /**
     * Synchronized so that concurrent callers attach the indexers only once; the presence of ADD's
     * indexer marks completion.
     */
    public static synchronized void initialize() throws CMException {
        if (!isInitialized()) {
            ADD.setIndexer(new AddIndexer());
            UPDATE.setIndexer(new UpdateIndexer());
            DELETE.setIndexer(new DeleteIndexer());
            UPDATEPOLICIES.setIndexer(new UpdatePermissionsIndexer());
            COPY.setIndexer(new AddIndexer());
            MOVE.setIndexer(new MoveIndexer());
        }
    }

    private static boolean isInitialized() {
        return ADD.getIndexer() != null;
    }

    public boolean isBatchable() {
        return isBatchable;
    }

    public Indexer getIndexer() {
        return indexer;
    }

    private void setIndexer(Indexer indexer) {
        this.indexer = indexer;
    }

    public void index(ICMQueueItem item, CMStore store) throws Exception {
        getIndexer().index(item, store);
    }

    public String toLowercase() { return this.toString().toLowerCase(); }

    /**
     * Calls initialize itself, so it works before any other setup; the limit comes from the ADD
     * indexer.
     */
    public static long getMaxBatchSizeInBytes() throws CMException {
        initialize();
        return ADD.getIndexer().getMaxBatchSizeInBytes();
    }

}
