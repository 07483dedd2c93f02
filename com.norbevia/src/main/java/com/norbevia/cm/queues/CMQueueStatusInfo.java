/*
 * Holds a queue item state and the number of items in that state, as built by CMQueueStatus; both
 * values are set only in the constructor.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatusInfo;

public class CMQueueStatusInfo implements ICMQueueStatusInfo {

	private CMQueueItemState state;
	private int count;
	
	public CMQueueStatusInfo(CMQueueItemState state, int count) {
		this.state = state;
		this.count = count;
	}
	
	@Override
	public CMQueueItemState getState() {
		return state;
	}

	@Override
	public int getCount() {
		return count;
	}
}
