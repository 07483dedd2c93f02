package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueue;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.List;

import org.dom4j.Element;

/**
 * This class is a wrapper around another queue implementation that adds
 * blocking behavior to the get methods.
 */
public class CMBlockingQueue implements ICMQueue {

    /**
     * All queue operations are delegated here; this class only adds blocking, wake-ups and the
     * delay before failed items are reconciled.
     */
    private ICMQueue queue;
    /**
     * Not volatile and read without a lock, so a waiting consumer may only see a stopBlocking()
     * request after it returns from its next timed wait.
     */
    private boolean shouldNotBlock;
    private int pollStorageTimeout;

    /**
     * Null means no failed item is pending reconciliation; otherwise it holds the millisecond time
     * after which reconciliation may run.
     */
    protected Long failedItemReconciliationExpirationTime;
    private Object failedItemReconciliationSynchObject;

    public CMBlockingQueue(ICMQueue queue, int pollStorageTimeout) {
        this.queue = queue;
        this.pollStorageTimeout = pollStorageTimeout;
        this.failedItemReconciliationSynchObject = new Object();
    }

    /**
     * @see ICMQueue#get(CMStore, String)
     */
    public ICMQueueItem get(CMStore store, String consumerId)
            throws CMException {
        ICMQueueItem item = null;
        item = queue.get(store, consumerId);
        while (item == null) {
            if (shouldNotBlock) {
                shouldNotBlock = false;
                return null;
            }
            // Failed items are only reconciled while a consumer is waiting for
            // an item; if none were reconciled, wait before polling again.
            if (!reconcileFailedItemsInQueue(store)) {
                synchronized (this) {
                    // wait() must be called while holding this object's monitor, which is the same
                    // monitor put and updateState notify on.
                    try {
                        doWait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the blocking get with null instead of propagating, the
                        // same result a consumer gets after stopBlocking().
                        return null;
                    }
                }
            }
            // Always polls again after a wait or a reconciliation, because a wake-up does not
            // guarantee that this consumer gets the item.
            item = queue.get(store, consumerId);
        }
        return item;
    }

    /**
     * Does the wait.
     *
     * @throws InterruptedException
     */
    protected void doWait() throws InterruptedException {
        // Timed wait, so a consumer polls the store again at least every pollStorageTimeout
        // milliseconds even if no notify arrives; a timeout of 0 waits until notified.
        this.wait(pollStorageTimeout);
    }

    /**
     * @see ICMQueue#get(CMStore, String, int)
     */
    public List<ICMQueueItem> get(CMStore store, String consumerId, int maxItems)
            throws CMException {
        List<ICMQueueItem> items = queue.get(store, consumerId, maxItems);
        // An empty list, never null, is what signals that nothing could be retrieved and is what
        // the consumer receives on stop or interrupt.
        while (items.isEmpty()) {
            if (shouldNotBlock) {
                shouldNotBlock = false;
                return items;
            }
            // Failed items are only reconciled while a consumer is waiting for
            // items; if none were reconciled, wait before polling again.
            if (!reconcileFailedItemsInQueue(store)) {
                synchronized (this) {
                    try {
                        doWait();
                    } catch (InterruptedException e) {
                        return items;
                    }
                }
            }
            items = queue.get(store, consumerId, maxItems);
        }
        return items;
    }

    /**
     * @see ICMQueue#init(String, Element)
     */
    public void init(String queueName, Element definitionParameters)
            throws CMException {
        queue.init(queueName, definitionParameters);
    }

    /**
     * @see ICMQueue#put(CMStore, ICMQueueItem)
     */
    public boolean put(CMStore store, ICMQueueItem item) throws CMException {
        if (queue.put(store, item)) {
            notifyAWaitingWorker();
            return true;
        }
        return false;
    }

    /**
     * @see ICMQueue#put(CMStore, List)
     */
    public boolean put(CMStore store, List<ICMQueueItem> items)
            throws CMException {
        if (queue.put(store, items)) {
            notifyAWaitingWorker();
            return true;
        }
        return false;
    }

    /**
     * @see ICMQueue#remove(CMStore, ICMQueueItem)
     */
    public void remove(CMStore store, ICMQueueItem item) throws CMException {
        queue.remove(store, item);
    }

    /**
     * @see ICMQueue#remove(CMStore, List)
     */
    public void remove(CMStore store, List<ICMQueueItem> items)
            throws CMException {
        queue.remove(store, items);
    }

    /**
     * @see ICMQueue#size(CMStore, CMQueueItemState)
     */
    public int size(CMStore store, CMQueueItemState state) throws CMException {
        return queue.size(store, state);
    }

    /**
     * @see ICMQueue#reconcileAllItemsForConsumer(CMStore, String)
     */
    public int reconcileAllItemsForConsumer(CMStore store, String consumerId)
            throws CMException {
        return queue.reconcileAllItemsForConsumer(store, consumerId);
    }

    /**
     * @see ICMQueue#updateState(CMStore, CMQueueItemState, ICMQueueItem)
     */
    public boolean updateState(CMStore store, CMQueueItemState state,
            ICMQueueItem item) throws CMException {
        if (queue.updateState(store, state, item)) {
            itemStateUpdated(state);
            return true;
        }
        return false;
    }

    /**
     * @see ICMQueue#updateState(CMStore, CMQueueItemState, List)
     */
    public boolean updateState(CMStore store, CMQueueItemState state,
            List<ICMQueueItem> items) throws CMException {
        if (queue.updateState(store, state, items)) {
            itemStateUpdated(state);
            return true;
        }
        return false;
    }

    /**
     * @see ICMQueue#clean(CMStore)
     */
    public void clean(CMStore store) throws CMException {
        queue.clean(store);
    }

    /**
     * Handles an item state update: notifies a waiting worker if the new
     * state is AVAILABLE, or sets up the failedItemReconciliationExpirationTime
     * if the state is FAILED
     *
     * @param state the items state
     */
    protected void itemStateUpdated(CMQueueItemState state) {
        if (state.equals(CMQueueItemState.AVAILABLE)) {
            notifyAWaitingWorker();
        } else if (state.equals(CMQueueItemState.FAILED)) {
            registerFailedItem();
        }
    }

    /**
     * Signals that the get method should stop blocking while waiting for an
     * item.
     */
    public void stopBlocking() {
        shouldNotBlock = true;
    }

    /**
     * Registers the fact that an item was set to the FAILED state
     */
    protected void registerFailedItem() {
        synchronized (failedItemReconciliationSynchObject) {
            // Only the first failure sets the deadline; later failures before reconciliation do
            // not push it back. For example, with a timeout of 5000 ms, a failure at t=1000 sets
            // 6000, and a second failure at t=3000 leaves it at 6000.
            if (failedItemReconciliationExpirationTime == null) {
                failedItemReconciliationExpirationTime = new Long(calculateFailedItemReconciliationTime());
            }
        }
    }

    /**
     * @see ICMQueue#reconcileFailedItems(CMStore)
     */
    public int reconcileFailedItems(CMStore store) throws CMException {
        return queue.reconcileFailedItems(store);
    }

    /**
     * Will call the reconcileFailedItems methods to reconcile any failed items
     * that are in the queue once the reconciliation time has expired. Checking
     * and resetting the failedItemReconciliationExpirationTime is synchronized
     * on failedItemReconciliationSynchObject so that only one thread does the
     * reconciliation.
     *
     * @param store the store
     * @return a boolean indicating if at least one failed item was reconciled
     *         (true) or not (false)
     * @throws CMException
     */
    protected boolean reconcileFailedItemsInQueue(CMStore store)
            throws CMException {
        boolean failedItemsNeedToBeReconciled = false;
        int numberOfReconciledItems = 0;
        boolean failedItemsHaveBeenReconciled = false;
        synchronized (failedItemReconciliationSynchObject) {
            if (failedItemReconciliationExpirationTime != null) {
                // Strictly later than the deadline; the check and the reset to null happen under
                // the lock, so only one thread wins the right to reconcile.
                if (getCurrentTimeMillis() > failedItemReconciliationExpirationTime
                        .longValue()) {
                    failedItemReconciliationExpirationTime = null;
                    failedItemsNeedToBeReconciled = true;
                }
            }
        }
        if (failedItemsNeedToBeReconciled) {
            // Called outside the lock so that store access does not block other threads
            // registering failures.
            numberOfReconciledItems = reconcileFailedItems(store);
            if (numberOfReconciledItems > 0) {
                failedItemsHaveBeenReconciled = true;
                // The current thread will pick up one item itself by polling again; waking every
                // waiter is only worthwhile when more than one item became available.
                if (numberOfReconciledItems > 1) {
                    notifyWaitingWorkers();
                }
            }
        }
        return failedItemsHaveBeenReconciled;
    }

    /**
     * Notifies one waiting worker that an item has just been added to the
     * queue and that it can wake up to try to retrieve it.
     */
    protected void notifyAWaitingWorker() {
        synchronized (this) {
            notify();
        }
    }

    /**
     * Notifies all the currently waiting workers that items have become
     * available and that they can wake up to try to retrieve them.
     */
    protected void notifyWaitingWorkers() {
        synchronized (this) {
            notifyAll();
        }
    }

    private long calculateFailedItemReconciliationTime() {
        // Failed items are held back for one poll interval. For example, at time 10000 with a
        // timeout of 5000 the deadline is 15000.
        return this.getCurrentTimeMillis() + pollStorageTimeout;
    }

    /**
     * @return the current time in millis
     */
    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

}
