/*
 * Contract for the component that manages workflow queues. It is started and stopped as a whole,
 * puts new objects into a workflow's first queue, hands items to named consumers, and marks them
 * completed or failed. Like ICMQueue, each data operation takes the CMStore to use.
 */
package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICMQueueManager
{
	public void start() throws CMException;

	public void stop() throws CMException;

	// for adding item to the first queue of a workflow
	public void put(CMStore store, String workFlowName, String objectID, Object data) throws CMException;

	public ICMQueueItem get(CMStore store, String workflowTask, String consumerName) throws CMException;

	public List<ICMQueueItem> get(CMStore store, String workflowTask, String consumerName, int max)
			throws CMException;

	// for completing items in (one) queue
	public void markAsCompleted(CMStore store, List<ICMQueueItem> items) throws CMException;

	/**
	 * Takes a list of items, like markAsCompleted.
	 */
	public void markAsFailed(CMStore store, List<ICMQueueItem> items) throws CMException;

	public void reconcileForConsumer(CMStore store, String consumerName) throws CMException;

	public void updateConfiguration() throws CMException;
	
	public ICMQueueStatus getStatus(CMStore store, String queueName) throws CMException;
	
	/**
	 * Counts one named queue's items in a single CMQueueItemState.
	 */
	public int getQueueSize(CMStore store, String queueName, CMQueueItemState state) throws CMException;

	public Set<String> getQueueNames();

	// will return null if workflow not defined in configuration
	public String getFirstQueueName(String workflow);

	/**
	 * Each LinkedHashSet keeps a workflow's queue names in insertion order.
	 */
	public Map<String, LinkedHashSet<String>> getWorkflowDefinitions();

	public boolean isStarted();

	public void cleanQueue(CMStore store, String workFlow) throws CMException;
}
