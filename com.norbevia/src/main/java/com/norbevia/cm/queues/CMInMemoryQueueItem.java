package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.store.InternalStoreId;

/*
 * Queue item
 */

public class CMInMemoryQueueItem implements ICMQueueItem {
    // Content key identifying object, DB Internal key
    protected String objectID;
    // Queue internal item key
    protected String qItemID;
    // Queue Name
    protected String qName;
    // Name of WorkItem holding this object, null if not held
    protected String consumerName;
    // Name of WorkFlow this object is assigned to
    protected String workFlow;
    // State representation of queue item
    protected CMQueueItemState state;
    // data associated with queue item
    protected Object qData;

    /**
     * New items start AVAILABLE with no queue item ID; CMInMemoryQueue.put assigns the ID when the
     * item is queued.
     */
    public CMInMemoryQueueItem(String objectID, String qName, String workFlow) {
        this.objectID = objectID;
        this.qName = qName;
        // this also means key not defined
        this.qItemID = null;
        // task name, its owner, not defined
        this.consumerName = null;
        this.workFlow = workFlow;
        this.state = CMQueueItemState.AVAILABLE;
        this.qData = null;
    }

    /**
     * Same as the three-argument constructor but carries data with the item.
     */
    public CMInMemoryQueueItem(String objectID, String qName, String workFlow, Object data) {
        this.objectID = objectID;
        this.qName = qName;
        // this also means key not defined
        this.qItemID = null;
        // task name, its owner, not defined
        this.consumerName = null;
        this.workFlow = workFlow;
        this.state = CMQueueItemState.AVAILABLE;
        this.qData = data;
    }

    /**
     * Empty item whose fields are filled through the setters, as when building an item from a
     * database row.
     */
    public CMInMemoryQueueItem() {
        this.objectID = null;
        this.qItemID = null;
        this.qName = null;
        this.consumerName = null;
        this.workFlow = null;
        this.state = CMQueueItemState.AVAILABLE;
        this.qData = null;
    }

    @Override
    public String getObjectID() {
        return objectID;
    }

    @Override
    public String getQItemID() {
        return qItemID;
    }

    @Override
    public String getQName() {
        return qName;
    }

    @Override
    public String getconsumerName() {
        return consumerName;
    }

    @Override
    public String getWorkFlow() {
        return workFlow;
    }

    @Override
    public Object getData() {
        return qData;
    }

    @Override
    public InternalStoreId getInternalStoreId() {
        // Returns null rather than throwing when the object ID does not pass InternalStoreId
        // validation.
        return InternalStoreId.validate(objectID) ? new InternalStoreId(objectID) : null;
    }

    public CMQueueItemState getState() {
        return this.state;
    }

    public void setObjectID(String objID) {
        this.objectID = objID;
    }

    public void setQItemID(String itemID) {
        this.qItemID = itemID;
    }

    public void setQName(String name) {
        this.qName = name;
    }

    public void setState(CMQueueItemState state) {
        this.state = state;
    }

    public void setconsumerName(String task) {

        consumerName = task;
    }

    public void setWorkFlow(String flow) {
        this.workFlow = flow;
    }

    public void setData(Object data) {
        this.qData = data;
    }
}
