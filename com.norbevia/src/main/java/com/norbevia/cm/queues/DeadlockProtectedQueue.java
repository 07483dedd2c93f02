/*
 * Wraps a database-backed queue so that each store-taking ICMQueue call becomes a lambda for
 * CMWhileDeadlockExecutor.execute, together with the store's database connection and the error key
 * cmErrorQueueOperationFailure. The wrapper keeps no state besides the target; results from the
 * target are returned unchanged. Void operations return null inside their lambda only to fit the
 * executor's generic result type. init is the exception: it has no store and calls the target
 * directly.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueue;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.dbstore.ICMDbStore;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;

import java.util.List;

import org.dom4j.Element;

public class DeadlockProtectedQueue implements ICMQueue {

	/**
	 * Receives every call; only the constructor sets it.
	 */
	private CMInDBQueue target;

	public DeadlockProtectedQueue(CMInDBQueue queue) {
		target = queue;
	}

	@Override
	public void init(String queueName, Element definitionParameters) throws CMException {
		target.init(queueName, definitionParameters);
	}

	@Override
	public boolean put(CMStore store, ICMQueueItem item) throws CMException {
		return executeInDeadlockLoop(store, () -> target.put(store, item));
	}

	@Override
	public boolean put(CMStore store, List<ICMQueueItem> items) throws CMException {
		return executeInDeadlockLoop(store, () -> target.put(store, items));
	}

	@Override
	public int size(CMStore store, CMQueueItemState state) throws CMException {
		return executeInDeadlockLoop(store, () -> target.size(store, state));
	}
	
	@Override
	public ICMQueueItem get(CMStore store, String consumerId) throws CMException {
		return executeInDeadlockLoop(store, () -> target.get(store, consumerId));
	}
	
	@Override
	public List<ICMQueueItem> get(CMStore store, String consumerId, int maxItems) throws CMException {
		return executeInDeadlockLoop(store, () -> target.get(store, consumerId, maxItems));
	}
	
	@Override
	public void remove(CMStore store, ICMQueueItem item) throws CMException {
		// Returning null lets this void remove use the same generic execute path as the
		// value-returning calls.
		executeInDeadlockLoop(store, () -> {target.remove(store, item); return null; });
	}

	@Override
	public void remove(CMStore store, List<ICMQueueItem> items) throws CMException {
		executeInDeadlockLoop(store, () -> {target.remove(store, items); return null; });
	}

	@Override
	public int reconcileAllItemsForConsumer(CMStore store, String consumerId) throws CMException {
		return executeInDeadlockLoop(store, () -> target.reconcileAllItemsForConsumer(store, consumerId));
	}

	@Override
	public boolean updateState(CMStore store, CMQueueItemState state, ICMQueueItem item) throws CMException {
		return executeInDeadlockLoop(store, () -> target.updateState(store, state, item));
	}

	@Override
	public boolean updateState(CMStore store, CMQueueItemState state,
			List<ICMQueueItem> items) throws CMException {
		return executeInDeadlockLoop(store, () -> target.updateState(store, state, items));
	}

	@Override
	public void clean(CMStore store) throws CMException {
		executeInDeadlockLoop(store, () -> {target.clean(store); return null; });
	}

	@Override
	public int reconcileFailedItems(CMStore store) throws CMException {
		return executeInDeadlockLoop(store, () -> target.reconcileFailedItems(store));
	}

	private ICMDbConnection getConnection(CMStore store) throws CMException {
		// The store is cast to ICMDbStore, so a store of another kind fails with
		// ClassCastException before the queue operation starts.
		return ((ICMDbStore) store).getICMDbConnection();
	}

	/**
	 * The connection is fetched once per call, before execute runs, and is used for that whole
	 * execution.
	 */
	private <T> T executeInDeadlockLoop(CMStore store, CMWhileDeadlockExecutor.DeadlockProtected<T> runnable) throws CMException {
		return CMWhileDeadlockExecutor.execute(runnable, getConnection(store),
                        "cmErrorQueueOperationFailure");
	}
}
