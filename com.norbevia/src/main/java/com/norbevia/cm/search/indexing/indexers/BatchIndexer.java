/*
 * Entry point for sending a list of queue items to search in batches. The public constructors
 * build the default subscription checker, logger, index builder and size limit, then funnel into
 * the protected constructor. sendBatchItems logs the list and hands it to a fresh BatchRequest,
 * which does the querying, grouping and sending. Because each call gets its own BatchRequest, no
 * batch state carries over between calls.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.Connector;
import com.norbevia.cm.search.indexing.CMIndexBuilder;
import com.norbevia.cm.search.indexing.IndexingSubscriptionChecker;
import com.norbevia.cm.search.indexing.Operation;
import com.norbevia.cm.search.indexing.SubscriptionChecker;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.List;

public class BatchIndexer {
    private final Connector connector;
    private final CMIndexBuilder indexBuilder;
    private final TraceLogger logger;
    /**
     * Byte threshold passed to each BatchRequest, taken from Operation.getMaxBatchSizeInBytes
     * unless the protected constructor is given another value.
     */
    private final long maxBatchSizeInBytes;

    public BatchIndexer(Connector connector) throws CMException {
        this(connector,
             new IndexingSubscriptionChecker(),
             new TraceLogger());
    }

    public BatchIndexer(Connector connector,
                        SubscriptionChecker subscriptionChecker,
                        TraceLogger logger) throws CMException {
        this(connector,
             new CMIndexBuilder(subscriptionChecker, logger),
             logger,
             Operation.getMaxBatchSizeInBytes());
    }

    /**
     * Takes every collaborator directly, so a caller can supply its own builder and size limit.
     */
    protected BatchIndexer(Connector connector,
                           CMIndexBuilder indexBuilder,
                           TraceLogger logger,
                           long maxBatchSizeInBytes) {
        this.connector = connector;
        this.indexBuilder = indexBuilder;
        this.logger = logger;
        this.maxBatchSizeInBytes = maxBatchSizeInBytes;
    }

    public void sendBatchItems(List<ICMQueueItem> batchItems, CMStore store) throws CMException {
        logBatch(batchItems);

        BatchRequest batch = new BatchRequest(connector, indexBuilder, store, maxBatchSizeInBytes);
        batch.sendRequest(batchItems);
    }

    private void logBatch(List<ICMQueueItem> batchItems) {
        // Debug level lists every object id, which loops over the whole list, while info level
        // logs only the count.
        if (logger.isDebugEnabled()) {
            logger.logDebug("CM.BatchIndexer: //* Sending " + toString(batchItems));
        } else if (logger.isInfoEnabled()) {
            logger.logInfo("CM.BatchIndexer: //* Batch size: " + batchItems.size());
        }
    }

    private String toString(List<ICMQueueItem> batchItems) {
        // Example: three items with ids 11, 12 and 13 give "3 batch items: 11 12 13".
        StringBuilder sb = new StringBuilder().append(batchItems.size()).append(" batch items:");
        for (ICMQueueItem item : batchItems) {
            sb.append(" ").append(item.getObjectID());
        }

        return sb.toString();
    }
}
