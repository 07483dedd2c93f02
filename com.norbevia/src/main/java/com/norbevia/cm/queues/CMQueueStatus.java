/*
 * Reports a queue's item counts for every CMQueueItemState, in the enum's declaration order. The
 * counts are not captured at construction; each getStatus call asks the wrapped queue again,
 * against the store passed in.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueue;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatus;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueStatusInfo;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.LinkedList;
import java.util.List;

public class CMQueueStatus implements ICMQueueStatus {

	private ICMQueue queue;
	
	public CMQueueStatus(ICMQueue queue) {
		this.queue = queue;
	}

	@Override
	public List<ICMQueueStatusInfo> getStatus(CMStore store) throws CMException {
		List<ICMQueueStatusInfo> queueStatus = new LinkedList<ICMQueueStatusInfo>();
		
		for (CMQueueItemState queueItemState : CMQueueItemState.values()) {
			queueStatus.add(new CMQueueStatusInfo(queueItemState, queue.size(store, queueItemState)));
		}
		
		return queueStatus;
	}
}
