/*
 * Turns an ordered list of index queue items into one or more batch requests to search.
 * sendRequest first gathers the indexable properties per object class and the internal ids of add
 * and update items, and queries them all in one call. It then walks the items in order, grouping
 * consecutive items with the same operation into one command, and finally flushes what remains. A
 * batch is also sent early whenever the estimated payload size reaches the limit. Copy is treated
 * as add and move as update. internalStoreIds and propertiesByObjectClass are never cleared, and
 * BatchIndexer creates a new instance for each list.
 */
package com.norbevia.cm.search.indexing.indexers;

import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.connectors.rest.search.Connector;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.queues.CMIndexQueueData;
import com.norbevia.cm.search.indexing.CMIndexBuilder;
import com.norbevia.cm.search.indexing.CMIndexPayload;
import com.norbevia.cm.search.indexing.Operation;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.InternalStoreId;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchRequest {
	private static final String ADD_OPERATION = Operation.ADD.toLowercase();
	private static final String UPDATE_OPERATION = Operation.UPDATE.toLowercase();
	private static final String DELETE_OPERATION = Operation.DELETE.toLowercase();
	private static final String COPY_OPERATION = Operation.COPY.toLowercase();
	private static final String MOVE_OPERATION = Operation.MOVE.toLowercase();

	private final Connector connector;
	private final CMIndexBuilder indexBuilder;
	private final CMStore store;
	private long maxBatchSizeInBytes;

	/**
	 * Filled by queryCmObjects. It stays empty when the list has no add or update items, so
	 * lookups in addIndexableItem then find nothing.
	 */
	private Map<InternalStoreId, CMIndexPayload> indexablePayloads = new HashMap<InternalStoreId, CMIndexPayload>();
	/**
	 * Caches indexable properties per class so each class is asked of the index builder once per
	 * request. Classes whose properties come back null are not cached and are asked again.
	 */
	private Map<String, CMProperty[]> propertiesByObjectClass = new HashMap<String, CMProperty[]>();
	private List<InternalStoreId> internalStoreIds = new ArrayList<InternalStoreId>();

	/**
	 * Commands ready to send, each a JSON object mapping one operation name to its item array.
	 */
	private JSONArray batchCommands = new JSONArray();
	private JSONArray currentItems = new JSONArray();
	/**
	 * Starts empty so the first item always counts as an operation change, and saveCurrentItems
	 * then has nothing to save.
	 */
	private String currentOperation = "";
	/**
	 * Sum of payload sizes since the last send. Delete items add nothing to it.
	 */
	private long estimatedBatchSizeInBytes;

	public BatchRequest(Connector connector,
	                    CMIndexBuilder indexBuilder,
	                    CMStore store,
	                    long maxBatchSizeInBytes) {
		this.connector = connector;
		this.indexBuilder = indexBuilder;
		this.store = store;
		this.maxBatchSizeInBytes = maxBatchSizeInBytes;
	}

	/**
	 * Payloads must be queried before items are added, because addIndexableItem reads them. The
	 * final sendToSearch flushes the last open group.
	 */
	public void sendRequest(List<ICMQueueItem> batchItems) throws CMException {
		queryIndexableItems(batchItems);

		addItemsToBatchRequest(batchItems);

		sendToSearch();
	}

	private void queryIndexableItems(List<ICMQueueItem> batchItems) throws CMException {
		for (ICMQueueItem item : batchItems) {
			collectQueryParameters(item);
		}

		queryCmObjects();
	}

	private void collectQueryParameters(ICMQueueItem item) {
		String operation = getOperation(item);
		// Delete items need no store data, so only add and update items are queried, with copies
		// and moves already mapped to these two.
		if (isAdd(operation) || isUpdate(operation)) {
			saveIndexableProperties(getObjectClass(item));
			internalStoreIds.add(item.getInternalStoreId());
		}
	}

	private String getObjectClass(ICMQueueItem item) {
		CMIndexQueueData data = (CMIndexQueueData) item.getData();
		return data.getObjectClass();
	}

	private void saveIndexableProperties(String objectClass) {
		if (!propertiesByObjectClass.containsKey(objectClass)) {
			CMProperty[] properties = indexBuilder.getIndexableProperties(store, objectClass);
			if (properties != null) {
				propertiesByObjectClass.put(objectClass, properties);
			}
		}
	}

	private void queryCmObjects() throws CMException {
		if (!internalStoreIds.isEmpty()) {
			indexablePayloads = indexBuilder.queryCMObjects(store, internalStoreIds, propertiesByObjectClass);
		}
	}

	private void addItemsToBatchRequest(List<ICMQueueItem> batchItems) {
		for (ICMQueueItem item : batchItems) {
			addItem(item);
		}
	}

	private void addItem(ICMQueueItem item) {
		String operation = getOperation(item);

		// Example: add A, add B, delete C, add D yields the commands add [A, B], delete [C], add
		// [D], keeping the original order of operations.
		if (hasOperationChanged(operation)) {
			saveCurrentItems();

			currentOperation = operation;
		}
		addItemToBatch(item, operation);
	}

	private String getOperation(ICMQueueItem item) {
		CMIndexQueueData data = (CMIndexQueueData) item.getData();

		// Lowercased so it matches the constants, which come from Operation.toLowercase.
		String operation = data.getOperation().toLowerCase();
		if (isCopy(operation)) {
			return ADD_OPERATION;
		} else if (isMove(operation)) {
			return UPDATE_OPERATION;
		}

		return operation;
	}

	private boolean hasOperationChanged(String operation) {
		return !operation.equals(currentOperation);
	}

	private void saveCurrentItems() {
		if (!currentItems.isEmpty()) {
			JSONObject batchCommand = new JSONObject();
			batchCommand.put(currentOperation, currentItems);

			batchCommands.add(batchCommand);

			currentItems = new JSONArray();
		}
	}

	private void addItemToBatch(ICMQueueItem item, String operation) {
		if (isAdd(operation) || isUpdate(operation)) {
			addIndexableItem(item);
		} else if (isDelete(operation)) {
			currentItems.add(item.getObjectID());
		} else {
			// Any operation other than add, update, delete, copy or move ends the request with
			// this exception, and any commands collected since the last send go unsent.
			throw new UnsupportedOperationException(operation);
		}
	}

	private boolean isAdd(String operation) {
		return operation.equals(ADD_OPERATION);
	}

	private boolean isCopy(String operation) {
		return operation.equals(COPY_OPERATION);
	}

	private boolean isMove(String operation) {
		return operation.equals(MOVE_OPERATION);
	}

	private boolean isUpdate(String operation) {
		return operation.equals(UPDATE_OPERATION);
	}

	private boolean isDelete(String operation) {
		return operation.equals(DELETE_OPERATION);
	}

	@SuppressWarnings("unchecked")
	private void addIndexableItem(ICMQueueItem item) {
		CMIndexPayload indexablePayload = getIndexablePayload(item);
		JSONObject indexableItem = (indexablePayload != null) ? indexablePayload.getPayload() : null;
		// Items whose payload is missing or empty add nothing, so an add or update for an object
		// the query did not return leaves no trace in the batch.
		if (indexableItem != null && !indexableItem.isEmpty()) {
			currentItems.add(indexableItem);

			updateBatchSize(indexablePayload.getSize());
		}
	}

	private void updateBatchSize(long payloadSize) {
		estimatedBatchSizeInBytes += payloadSize;

		// Example: with a limit of 1000, payloads of 400 and 700 reach 1100, so both items go out
		// in this send and the estimate resets to 0. The item that crosses the limit is included.
		if (estimatedBatchSizeInBytes >= maxBatchSizeInBytes) {
			sendToSearch();
		}
	}

	private CMIndexPayload getIndexablePayload(ICMQueueItem item) {
		InternalStoreId id = item.getInternalStoreId();
		// An item with no internal id has no payload to look up.
		return (id != null) ? indexablePayloads.get(id) : null;
	}

	private void sendToSearch() {
		// The open group is saved first so it is part of this send. currentOperation is kept, so
		// later items of the same operation start a new group under it.
		saveCurrentItems();

		if (!batchCommands.isEmpty()) {
			sendBatchPayload();
			
			// Only batchCommands and the size estimate are reset here, because saveCurrentItems
			// already replaced currentItems.
			resetBatch();
		}
	}

	@SuppressWarnings("unchecked")
	private void sendBatchPayload() {
		JSONObject jsonPayload = new JSONObject();
		// The sent payload has the shape {"batch": [ {operation: [items]}, ... ]}.
		jsonPayload.put("batch", batchCommands);
		connector.sendBatchRequest(jsonPayload);
	}

	private void resetBatch() {
		batchCommands = new JSONArray();
		estimatedBatchSizeInBytes = 0;
	}
}
