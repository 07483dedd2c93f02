/*
 * Background task action that sends queued index items to search. Items are walked in queue order
 * and gathered into batches for a BatchIndexer. An item is indexed alone through its Operation,
 * after the pending batch is flushed, when its operation is not batchable, its object ID fails
 * InternalStoreId validation, or the batch already spans too many object classes. initialize must
 * run before execute, since it creates the BatchIndexer and reads the class limit.
 */
package com.norbevia.cm.search.indexing;

import com.norbevia.cm.backgroundTask.RunOptionsReader;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.queues.CMIndexQueueData;
import com.norbevia.cm.search.indexing.indexers.BatchIndexer;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.InternalStoreId;

import io.prometheus.client.Counter;
import io.prometheus.client.Summary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class IndexingTaskAction implements IBackgroundTaskAction {
    /**
     * Run option read in initialize; when it is absent the limit falls back to 10.
     */
    public static final String RUN_OPTION_MAX_CLASSES_PER_BATCH = "maxClassesToHandlePerBatch";  //$NON-NLS-1$

    private static final int DEFAULT_MAX_CLASSES_PER_BATCH = 10;

    /**
     * Null until initialize runs, so execute depends on initialize having been called first.
     */
    private BatchIndexer batchIndexer;
    /**
     * Limit on distinct object classes, compared with the class set before the current item's
     * class is added to it.
     */
    private int maxClassesPerBatch;

    /**
     * These static metrics register once with the default Prometheus registry and are shared by
     * every instance of this action.
     */
    private static final Summary SUMMARY_TIME_PROCESSING = Summary.build().name("p2pd_cm_index_task_action_time") //$NON-NLS-1$
            .help("time spent processing items to be indexed, includes data preparation and i/o").register();

    private static final Summary SUMMARY_BATCH_SIZE = Summary.build().name("p2pd_cm_index_task_batch_size") //$NON-NLS-1$
            .help("summary of sizes of batches sent to search").register();

    private static final Counter COUNT_INDEXED_ITEMS = Counter.build().name("p2pd_cm_index_task_action_count") //$NON-NLS-1$
            .help("count of index items processed").register();

    @Override
    public void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement) throws Exception {
        batchIndexer = new BatchIndexer(IndexConnector.getConnector());

        RunOptionsReader reader = new RunOptionsReader(runOptionsElement);
        maxClassesPerBatch = reader.getIntValue(RUN_OPTION_MAX_CLASSES_PER_BATCH, DEFAULT_MAX_CLASSES_PER_BATCH);
    }

    @Override
    public void setupExecute(IBackgroundTaskExectutionContext context) throws Exception {
    }

    @Override
    public void execute(IBackgroundTaskExectutionContext context, List<?> items) throws Exception {
        sendItemsToSearch(context, items);
    }

    /**
     * The finally block stops the timer and adds the full list size to the counter even when
     * sending throws part way through.
     */
    protected void sendItemsToSearch(IBackgroundTaskExectutionContext context, List<?> items) throws Exception {
        Summary.Timer timer = null;
        try {
            timer = SUMMARY_TIME_PROCESSING.startTimer();
            trySendItemsToSearch(context, items);
        } finally {
            // Stop the timer
            timer.close();

            // Record the number of items processed.
            COUNT_INDEXED_ITEMS.inc(items.size());
        }
    }

    private void trySendItemsToSearch(IBackgroundTaskExectutionContext context, List<?> items) throws Exception {
        CMStore store = context.getStore();
        // The pending batch and the object class names it covers; both are reset together whenever
        // a single item forces a flush.
        List<ICMQueueItem> batchItems = new ArrayList<>();
        Set<String> objectClasses = new HashSet<>();

        for (Object o : items) {
            // Each item must be an ICMQueueItem carrying CMIndexQueueData, or a ClassCastException
            // is thrown.
            ICMQueueItem item = (ICMQueueItem) o;

            if (isBatchable(item, objectClasses)) {
                batchItems.add(item);
                objectClasses.add(getObjectClass(item));
                continue;
            }

            // The pending batch goes out before the single item so search receives changes in
            // queue order; the batch can be empty here, for example when the first item is not
            // batchable, and a size of 0 is then recorded.
            sendBatchToSearch(batchItems, store);
            sendSingleItemToSearch(item, store);
            batchItems = new ArrayList<>();
            objectClasses.clear();
        }

        // Flushes what is left after the loop; an empty items list sends an empty batch.
        sendBatchToSearch(batchItems, store);
    }

    private boolean isBatchable(ICMQueueItem item, Set<String> objectClasses) {
        Operation operation = getOperation(item);
        // For example, with the default limit an ADD item with a valid ID joins the batch, while
        // an UPDATE that touches policies becomes UPDATEPOLICIES and is never batched.
        return operation.isBatchable() && hasBatchableStoreId(item) && objectClasses.size() <= maxClassesPerBatch;
    }

    private boolean hasBatchableStoreId(ICMQueueItem item) {
        return InternalStoreId.validate(item.getObjectID());
    }

    private String getObjectClass(ICMQueueItem item) {
        CMIndexQueueData data = (CMIndexQueueData) item.getData();
        return data.getObjectClass();
    }

    private void sendBatchToSearch(List<ICMQueueItem> batchItems, CMStore store) throws Exception {
        // The size is recorded before sending, so a failed send still shows up in the summary.
        SUMMARY_BATCH_SIZE.observe(batchItems.size());
        batchIndexer.sendBatchItems(batchItems, store);
    }

    private void sendSingleItemToSearch(ICMQueueItem item, CMStore store) throws Exception {
        SUMMARY_BATCH_SIZE.observe(1);
        getOperation(item).index(item, store);
    }

    /**
     * Single-item path: takes the store from the context and counts exactly one item.
     */
    @Override
    public void execute(String storeID, IBackgroundTaskExectutionContext context, Object item) throws Exception {
        Summary.Timer timer = null;
        try {
            timer = SUMMARY_TIME_PROCESSING.startTimer();
            sendSingleItemToSearch((ICMQueueItem) item, context.getStore());
        } finally {
            // Stop the timer
            timer.close();

            // Record the number of items processed.
            COUNT_INDEXED_ITEMS.inc();
        }
    }

    /**
     * Turns the queue data's operation name into an Operation and promotes an UPDATE that touched
     * policies to UPDATEPOLICIES.
     */
    Operation getOperation(ICMQueueItem item) {
        CMIndexQueueData data = (CMIndexQueueData) item.getData();
        Operation operation = getOperation(data);

        if (operation == Operation.UPDATE && isPoliciesUpdated(data)) {
            return Operation.UPDATEPOLICIES;
        }
        return operation;
    }

    private boolean isPoliciesUpdated(CMIndexQueueData data) {
        String updatedProps = data.getProperties();
        String policies = CMProperty.POLICIES.getName();
        // A plain substring search over the changed property list; a null list leaves the UPDATE
        // unchanged.
        return updatedProps != null && updatedProps.indexOf(policies) != -1;
    }

    private Operation getOperation(CMIndexQueueData data) {
        try {
            // Upper-casing makes the match case-insensitive, so "add" maps to ADD; a null or
            // unknown name ends in UnsupportedOperationException wrapping the cause.
            return Operation.valueOf(data.getOperation().toUpperCase());
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    @Override
    public void tearDown() {
    }
}
