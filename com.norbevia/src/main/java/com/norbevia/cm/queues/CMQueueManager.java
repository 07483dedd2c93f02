/*
 * Routes queue items through named workflows, where each workflow is an ordered set of queue
 * names, and keeps the queue objects and workflow definitions that a builder reads from
 * configuration. start fills both maps and stop empties them. Operations that resolve a queue or
 * workflow check the started flag first and throw if the manager is not running. Lookups happen
 * under the read side of configurationLock, while start, stop and updateConfiguration take the
 * write side. The actual queue work (get, put, remove, state updates) runs after the read lock is
 * released, on the queue object found during the lookup.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueue;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatus;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.PluginLoader;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CMQueueManager implements ICMQueueManager {

	public static final String ARCHIVE_FLOW = "archive";
	public static final String DELETE_FLOW = "delete";
	public static final String ARCHIVE_AND_DELETE_FLOW = "archiveAndDelete";
	public static final String SYNCHROMESH_FLOW = "synchromesh";
	public static final String SEARCHINDEX_FLOW = "searchIndex";
        
        
	/**
	 * Shared instance handed out by getManager; the constructor is protected, so other classes
	 * reach the manager through this field.
	 */
	private static ICMQueueManager manager = new CMQueueManager();

	/**
	 * Queue objects keyed by exact queue name; filled by start, extended by updateConfiguration,
	 * emptied by stop.
	 */
	private Map<String, ICMQueue> queues;

        /**
         * Workflow name to its queue names in step order; getFirstQueueName and getNextQueueName
         * depend on the LinkedHashSet keeping that order.
         */
        private Map<String, LinkedHashSet<String>> workFlowDefinitions;
        /**
         * Created on the first start unless setBuilder supplied one earlier, and kept across later
         * stop and start cycles.
         */
        private ICMQueueManagerBuilder builder;

	/**
	 * Changed only while the write lock is held, by start and stop.
	 */
	private boolean isStarted = false;
	
	private ReadWriteLock configurationLock = new ReentrantReadWriteLock();
	
        protected CMQueueManager() {
        }

	public static ICMQueueManager getManager() {
		return manager;
	}
	
	@Override
	public void start() throws CMException {
		try {
			configurationLock.writeLock().lock();
			// The check runs under the write lock, so of two concurrent start calls only one
			// initializes; the other throws cmErrorQueuesManagerAlreadyStarted.
			ensureManagerNotStarted();
			
			initialize();	
			
			// Set only after initialize returns, so a configuration error leaves the manager
			// stopped and start can be called again.
			isStarted = true;
		}
		finally {
			configurationLock.writeLock().unlock();
		}
	}
	
	@Override
	public void stop() throws CMException {
		try {
			configurationLock.writeLock().lock();
			ensureManagerStarted();
			
			// After the maps are cleared, lookups fail with cmErrorQueuesManagerNotStarted until
			// start runs again.
			reset();			
			
			isStarted = false;
		}
		finally {
			configurationLock.writeLock().unlock();
		}
	}
	
	private void initialize() throws CMException {
            if (builder == null)
                builder = new CMQueueManagerBuilder(PluginLoader.get());
            
            queues = builder.buildQueues();
            workFlowDefinitions = builder.buildWorkFlows();
	}
	
	private void reset() {
		clearVariables();
	}

	private void clearVariables() {
		queues.clear();
                workFlowDefinitions.clear();
	}

	@Override
	public void markAsCompleted(CMStore store, List<ICMQueueItem> queueItems)
			throws CMException {
		// An empty list has nothing to remove or forward, and returning here keeps getQueueName
		// and getWorkflow from reading index 0.
		if (queueItems.isEmpty())
			return;
		
		// Only the first item is read, so every item in the list is treated as belonging to that
		// item's queue and workflow.
		String queueName = getQueueName(queueItems);
		String workflow = getWorkflow(queueItems);
		
		ICMQueue queue = null;
		ICMQueue nextQueue = null;
		
		try {
			configurationLock.readLock().lock();
			ensureManagerStarted();
			
			queue = queues.get(queueName);
			// null when the current queue is the last step of the workflow; the items are then
			// removed and not forwarded.
			String nextQueueName = getNextQueueName(queueName, workflow);
			if (nextQueueName != null)
				nextQueue = queues.get(nextQueueName);
		}
		finally {
			 configurationLock.readLock().unlock();
		}
		
		// Items leave the current queue before they are put into the next one, and both calls run
		// without the configuration lock held.
		queue.remove(store, queueItems);
		
		if (nextQueue != null)
			nextQueue.put(store, queueItems);
	}

	private String getQueueName(List<ICMQueueItem> queueItems) {
		return queueItems.get(0).getQName();
	}

	private String getWorkflow(List<ICMQueueItem> queueItems) {
		return queueItems.get(0).getWorkFlow();
	}

	@Override
	public void markAsFailed(CMStore store, List<ICMQueueItem> queueItems)
			throws CMException {
		if (queueItems.isEmpty())
			return;
		
		String queueName = getQueueName(queueItems);
		
		ICMQueue queue = getQueue(queueName);
		
		// Failed items are not removed or forwarded; they stay in their queue with the FAILED
		// state.
		queue.updateState(store, CMQueueItemState.FAILED, queueItems);
	}

	@Override
	public ICMQueueItem get(CMStore store, String queueName, String consumerId)
			throws CMException {
		ICMQueue queue = getQueue(queueName);
		
		return queue.get(store, consumerId);
	}

	/**
	 * Resolves a queue by exact name under the read lock and throws cmErrorQueueDoesNotExist for
	 * an unknown name, so it never returns null.
	 */
	private ICMQueue getQueue(String queueName) throws CMException {
		try {
			configurationLock.readLock().lock();
			ensureManagerStarted();
			
			ensureQueueExists(queueName);
			
			return queues.get(queueName);
		}
		finally {
			 configurationLock.readLock().unlock();
		}
	}

	@Override
	public List<ICMQueueItem> get(CMStore store, String queueName,
			String consumerId, int maxItems) throws CMException {
		ICMQueue queue = getQueue(queueName);
		
		return queue.get(store, consumerId, maxItems);
	}

	@Override
	public void put(CMStore store, String objectId, String workFlowName,
			Object data) throws CMException {
		ICMQueue queue = getFirstQueue(workFlowName);
		
		// The new item records the first queue's name and the workflow; markAsCompleted later
		// reads both to find the next step.
		queue.put(store, new CMInMemoryQueueItem(objectId, getFirstQueueName(workFlowName), workFlowName, data));
	}

	private ICMQueue getFirstQueue(String workFlowName) throws CMException {
		try {
			configurationLock.readLock().lock();
			ensureManagerStarted();
			
			ensureFlowExists(workFlowName);
			
			return queues.get(getFirstQueueName(workFlowName));
		}
		finally {
			 configurationLock.readLock().unlock();
		}
	}

	@Override
	public void reconcileForConsumer(CMStore store, String consumerId)
			throws CMException {
		Iterator<ICMQueue> queuesIterator;
		try {
			configurationLock.readLock().lock();
			ensureManagerStarted();
			
			// Copies the queues into a list under the read lock, so reconciliation runs without
			// the lock; queues added by a concurrent updateConfiguration are not visited.
			queuesIterator = new LinkedList<ICMQueue>(queues.values()).iterator();
		}
		finally {
			 configurationLock.readLock().unlock();
		}
		while (queuesIterator.hasNext()) {
			queuesIterator.next().reconcileAllItemsForConsumer(store, consumerId);
		}
	}

	@Override
	public void updateConfiguration() throws CMException {
		// Only queues whose names are not registered yet are built, so existing queue objects stay
		// in place, and queues dropped from the configuration stay registered.
		Map<String, ICMQueue> newQueues = builder.buildNewQueues(queues.keySet());
		
		try {
			configurationLock.writeLock().lock();
			ensureManagerStarted();
			
			queues.putAll(newQueues);
        	// Workflows, unlike queues, are replaced as a whole, so they can name queues added in
        	// this same update.
        	workFlowDefinitions = builder.buildWorkFlows();
		}
		finally {
			 configurationLock.writeLock().unlock();
		}
	}

	@Override
	public ICMQueueStatus getStatus(CMStore store, String queueName) throws CMException {
		ICMQueue queue = getQueue(queueName);
		
		// The counts are not taken here; CMQueueStatus reads them from the queue when its
		// getStatus is called.
		return new CMQueueStatus(queue);
	}
	
	@Override
	public void cleanQueue(CMStore store, String queueName) throws CMException {
		ICMQueue queue = getQueue(queueName);
                queue.clean(store);
	}

	private void ensureQueueExists(String queueName) throws CMException {
		if (!isQueuePresent(queueName)) {
			throw new CMException("cmErrorQueueDoesNotExist",
						new CMException.Parm("Queue", queueName));
		}
	}

	private boolean isQueuePresent(String queueName) {
		return queues.containsKey(queueName);
	}

	private void ensureFlowExists(String workFlowName) throws CMException {
		if (!isWorkFlowPresent(workFlowName)) {
			throw new CMException("cmErrorWorkFlowDoesNotExist",
						new CMException.Parm("WorkFlow", workFlowName));
		}
	}

	private boolean isWorkFlowPresent(String workFlowName) {
		return workFlowDefinitions.containsKey(workFlowName);
	}
	
	private void ensureManagerStarted() throws CMException {
		if (!isStarted())
			throwManagerNotStartedException();
	}
	
	private void ensureManagerNotStarted() throws CMException {
		if (isStarted())
			throwManagerAlreadyStartedException();
	}
	
	@Override
	public boolean isStarted() {
		return isStarted;
	}
	
	private void throwManagerNotStartedException() throws CMException {
		throw new CMException("cmErrorQueuesManagerNotStarted");
	}
	
	private void throwManagerAlreadyStartedException() throws CMException {
		throw new CMException("cmErrorQueuesManagerAlreadyStarted");
	}
        
        @Override
        public String getFirstQueueName(String workFlowName) {
            // Expects workFlowName to be defined, as getFirstQueue checks before calling it;
            // returns null when the workflow has no steps.
            Iterator<String> flowIterator = workFlowDefinitions.get(workFlowName).iterator();
            if (flowIterator.hasNext()) {
                return flowIterator.next();
            }
            return null;
        }
      
        /**
         * Finds the step after currentQueueName, ignoring case. For the flow [a, b, c], current
         * "B" returns "c", while current "c" returns null because nothing follows it.
         */
        private String getNextQueueName(String currentQueueName, String workFlowName) {
            Iterator<String> flowIterator = workFlowDefinitions.get(workFlowName).iterator();
            while (flowIterator.hasNext()) {
                String next = flowIterator.next();
                // The hasNext guard makes the last step return null instead of throwing
                // NoSuchElementException.
                if (next.equalsIgnoreCase(currentQueueName) && flowIterator.hasNext()) {
                    return flowIterator.next();
                }
            }
            return null;
        }
        
        @Override
        public Set<String> getQueueNames() {
            // This is the map's key set view rather than a copy, so it follows later updates and
            // the clearing done by stop.
            return queues.keySet();
        }
        
        @Override
        public Map<String, LinkedHashSet<String>> getWorkflowDefinitions() {
            return workFlowDefinitions;
        }
        
        /**
         * Used by initialize only if set before the first start; after that, start and
         * updateConfiguration keep using whichever builder is stored.
         */
        protected void setBuilder(ICMQueueManagerBuilder builder) {
            this.builder = builder;
        }
        
        /**
         * Takes a snapshot of the queues under the read lock, then calls stopBlocking on each
         * CMBlockingQueue wrapper, that is, on queues configured with blockingInDBQueue.
         */
        public void stopBlockingQueues() throws CMException {
            Iterator<ICMQueue> queuesIterator;
            try {
		configurationLock.readLock().lock();
		ensureManagerStarted();
			
		queuesIterator = new LinkedList<ICMQueue>(queues.values()).iterator();
            }
            finally {
		 configurationLock.readLock().unlock();
            }
            while (queuesIterator.hasNext()) {
                ICMQueue queue = queuesIterator.next();
                if (queue instanceof CMBlockingQueue) {
                    ((CMBlockingQueue) queue).stopBlocking();
                }
            }
        }
        
        @Override
        public int getQueueSize(CMStore store, String queueName, CMQueueItemState state) throws CMException {
            ICMQueue queue = getQueue(queueName);
            
            // The named queue must exist; getQueue throws before size is called otherwise.
            return queue.size(store, state);
        }
}
