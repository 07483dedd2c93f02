/*
 * Implements an in-memory, first-in-first-out work queue: put appends items, get hands out the
 * oldest AVAILABLE item and marks it HOLD for a consumer, and the state-update and reconcile
 * methods move items between states. An ArrayList keeps arrival order while a HashMap gives lookup
 * by queue item ID, and every mutating method changes both together under the instance lock. The
 * CMStore arguments are accepted but never used here. init should run first so that put can stamp
 * the queue name onto items.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueue;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMUUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class CMInMemoryQueue implements ICMQueue {
    // Items in insertion order
    private ArrayList<CMInMemoryQueueItem> storage;
    // Items by queue item ID, must be in sync with storage
    private HashMap<String, CMInMemoryQueueItem> mappedIDs;
    /**
     * Set by init and copied onto every item in put; it stays null if put runs before init.
     */
    protected String queueName = null;

    @Override
    public synchronized void init(String queueName, Element definitionParameters) {
        this.queueName = queueName;
    }

    @Override
    public synchronized ICMQueueItem get(CMStore store, String consumerId) {
        Iterator<CMInMemoryQueueItem> it = storage.iterator();
        CMInMemoryQueueItem item = null;
        while (it.hasNext()) {
            item = it.next();
            if (item.getState() == CMQueueItemState.AVAILABLE) {
                item.setState(CMQueueItemState.HOLD);
                item.setconsumerName(consumerId);
                return item;
            }
        }

        return null; // store is empty, no unallocated objects
    }

    @Override
    public List<ICMQueueItem> get(CMStore store, String consumerId, int maxItems) throws CMException {
        List<ICMQueueItem> items = new ArrayList<ICMQueueItem>(maxItems);
        for (int i=0;i<maxItems;i++) {
            ICMQueueItem item = get(store, consumerId);
            if (item == null) {
                return items;
            }
            items.add(item);
        }
        return items;
    }

    @Override
    public synchronized boolean put(CMStore store, ICMQueueItem item) {
        ((CMInMemoryQueueItem)item).setState(CMQueueItemState.AVAILABLE);
        ((CMInMemoryQueueItem)item).setconsumerName(null);
        ((CMInMemoryQueueItem)item).setQItemID(new CMUUID().toStoreID());
        ((CMInMemoryQueueItem)item).setQName(queueName);

        // Inserting at index size() appends, which keeps the list in arrival order for get.
        storage.add(storage.size(), ((CMInMemoryQueueItem)item));

        // Keyed by the ID just generated, so lookups in remove and updateState find this same
        // object.
        mappedIDs.put(((CMInMemoryQueueItem)item).getQItemID(), ((CMInMemoryQueueItem)item));

        return true;
    }

    @Override
    public boolean put(CMStore store, List<ICMQueueItem> items) throws CMException {
        for (ICMQueueItem item : items) {
            put(store, item);
        }
        return true;
    }

    @Override
    public synchronized void remove(CMStore store, ICMQueueItem item) {
        String key = item.getQItemID();
        CMInMemoryQueueItem mappedItem = mappedIDs.get(key);

        storage.remove(mappedItem);
        mappedIDs.remove(key);
    }

    @Override
    public void remove(CMStore store, List<ICMQueueItem> items) throws CMException {
        for (ICMQueueItem item : items) {
            remove(store, item);
        }
    }

    @Override
    public synchronized int size(CMStore store, CMQueueItemState state) {
        // The count is taken under the lock, so it matches the collections at that moment; it can
        // be stale as soon as the method returns.
        int sizePerState = 0;

        // loop the queue O(N) and count items in the requested state
        Iterator<CMInMemoryQueueItem> it = storage.iterator();
        CMInMemoryQueueItem item = null;
        while (it.hasNext()) {
            item = it.next();
            if (item.getState() == state)
                sizePerState++;
        }

        return sizePerState;
    }

    /*
     * Updates all items for the consumer to the input state
     */
    private synchronized int updateStateOfAllConsumerItems(CMStore store, CMQueueItemState state, String consumerId) {
        // Consumer names match case-insensitively, and items with no consumer are skipped. The
        // consumer name is kept, and every matching item is set to the new state whatever its
        // current state.
        Iterator<CMInMemoryQueueItem> it = storage.iterator();
        CMInMemoryQueueItem item = null;
        int count = 0;
        while (it.hasNext()) {
            item = it.next();
            String itemConsumerName = item.getconsumerName();
            if ((itemConsumerName != null) && itemConsumerName.equalsIgnoreCase(consumerId)) {
                item.setState(state);
                count = count + 1;
            }
        }
        return count;
    }

    @Override
    public synchronized boolean updateState(CMStore store, CMQueueItemState state, ICMQueueItem item) {
        String key = item.getQItemID();

        CMInMemoryQueueItem mappedItem = mappedIDs.get(key);
        if (mappedItem != null) {

            // indexOf compares with equals, so this resolves to the element equal to mappedItem,
            // i.e. the stored item, not the caller's object. An unknown ID falls through to return
            // false.
            CMInMemoryQueueItem mItem = storage.get(storage.indexOf(mappedItem));
            mItem.setState(state);

            return true;
        }

        return false;
    }

    @Override
    public boolean updateState(CMStore store, CMQueueItemState state, List<ICMQueueItem> items) throws CMException {
        for (ICMQueueItem item : items) {
            updateState(store, state, item);
        }
        return true;
    }

    public CMInMemoryQueue() {
        this.storage = new ArrayList<CMInMemoryQueueItem>();
        this.mappedIDs = new HashMap<String, CMInMemoryQueueItem>();
    }

    @Override
    public synchronized void clean(CMStore store) throws CMException {
        // Both collections are cleared together so the ID map never points at items no longer in
        // storage.
        storage.clear();
        mappedIDs.clear();
    }

    @Override
    public int reconcileAllItemsForConsumer(CMStore store, String consumerId) {
        // Consumer names stay on the reset items; the next get overwrites the name when the item
        // is handed out again.
        return this.updateStateOfAllConsumerItems(store, CMQueueItemState.AVAILABLE, consumerId);
    }

    /*
     * Makes all failed items available again
     */
    @Override
    public synchronized int reconcileFailedItems(CMStore store) {

        // The FAILED constant is the receiver of equals, so a null state never throws. The
        // returned count is the number of items moved; e.g. three FAILED among ten items returns
        // 3.
        CMInMemoryQueueItem item = null;
        Iterator<CMInMemoryQueueItem> iter = this.storage.iterator();
        int stat = 0;

        while (iter.hasNext()) {
            item = iter.next();

            if (CMQueueItemState.FAILED.equals(item.getState())) {
                item.setState(CMQueueItemState.AVAILABLE);
                stat++;
            }

        }

        return stat;
    }

}
