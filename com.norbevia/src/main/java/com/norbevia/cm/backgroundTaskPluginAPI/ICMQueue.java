/*
 * Contract for a work queue whose operations each run against a caller-supplied CMStore. Items are
 * added with put, claimed by a named consumer with get, and then removed or moved to another
 * CMQueueItemState with updateState. Reconcile methods and clean act on many items at once, and
 * init receives the workflow task name and a dom4j configuration element.
 */
package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.List;

import org.dom4j.Element;

public interface ICMQueue
{
	public void init(String wfTask, Element queueElement) throws CMException;

	public boolean put(CMStore store, ICMQueueItem item) throws CMException;

	public boolean put(CMStore store, List<ICMQueueItem> items) throws CMException;

	/**
	 * Counts only the items currently in the given state.
	 */
	public int size(CMStore store, CMQueueItemState state) throws CMException;

	public ICMQueueItem get(CMStore store, String consumerName) throws CMException;

	/**
	 * The batch form takes max as the limit for one call.
	 */
	public List<ICMQueueItem> get(CMStore store, String consumerName, int max) throws CMException;

	public void remove(CMStore store, ICMQueueItem item) throws CMException;

	public void remove(CMStore store, List<ICMQueueItem> items) throws CMException;

	public int reconcileAllItemsForConsumer(CMStore store, String consumerName) throws CMException;

	public boolean updateState(CMStore store, CMQueueItemState state, ICMQueueItem item) throws CMException;

	public boolean updateState(CMStore store, CMQueueItemState state, List<ICMQueueItem> items)
			throws CMException;

	public void clean(CMStore store) throws CMException;

	public int reconcileFailedItems(CMStore store) throws CMException;
}
