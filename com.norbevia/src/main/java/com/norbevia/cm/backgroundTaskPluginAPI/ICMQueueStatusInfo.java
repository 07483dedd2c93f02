/*
 * One status entry pairing a CMQueueItemState with its item count.
 */
package com.norbevia.cm.backgroundTaskPluginAPI;

public interface ICMQueueStatusInfo
{
	public CMQueueItemState getState();
	public int getCount();
}
