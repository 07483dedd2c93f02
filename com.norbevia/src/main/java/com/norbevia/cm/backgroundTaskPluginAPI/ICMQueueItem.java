/*
 * Read-only view of one queued entry: its IDs, queue and workflow names, consumer, payload and
 * internal store id.
 */
package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.store.InternalStoreId;

public interface ICMQueueItem
{
	public String getQItemID();

	public String getObjectID();

	public String getQName();

	public String getWorkFlow();

	public String getconsumerName();

	public Object getData();

	public InternalStoreId getInternalStoreId();
}
