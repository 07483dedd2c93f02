package com.norbevia.cm.backgroundTaskPluginAPI;

/**
 * Lifecycle state of a queue item; only UNASSIGNED and AVAILABLE items are ready to be handled.
 */
public enum CMQueueItemState
{
	UNASSIGNED, // available to handle, but the associated detail status object has not been return to store
	AVAILABLE, // available to handle with associated detail status object already in store
	HOLD, // Not available to handle yet.
	FAILED, // Handle the item failed.
}
