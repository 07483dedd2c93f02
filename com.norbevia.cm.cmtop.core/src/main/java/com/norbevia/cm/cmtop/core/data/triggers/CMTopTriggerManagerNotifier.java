package com.norbevia.cm.cmtop.core.data.triggers;

/**
 * Interface for Classes which can notify the CMTopTriggerManager of a trigger occuring. The class must have a topic for the CMTopTriggerManager to filter out the
notifications.
 * 
 * 
 */
public interface CMTopTriggerManagerNotifier {

	/**
	 * Retrieves the topic associated with this notifier
	 */
	String getNotificationTopic();

}
