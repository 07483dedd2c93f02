/*
 * Reports a queue's per-state item counts from the given CMStore as ICMQueueStatusInfo entries.
 */
package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.List;

public interface ICMQueueStatus
{
	public List<ICMQueueStatusInfo> getStatus(CMStore store) throws CMException;
}
