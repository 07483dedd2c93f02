package com.norbevia.cm.notification;

import java.util.ArrayList;

/**
 * This is the interface which all subscription observers must implement.
 * It gets created from the Subscription.
 */
public interface NotificationObserver {
	/**
	 * Implemented by all observers. Must query the subscription so it knows what event to track.
	 * @param subscription
	 */
	public void initialize(Subscription subscription);

	/**
	 * Used by Notification Manager when has a notification that needs to be added.
	 * @param notification
	 */
	public void addNotification(Notification notification);

	/**
	 * Used by Notification Manager when has a notifications that need to be added.
	 * @param notifications
	 */
	public void addNotifications(ArrayList<Notification> notifications);
	/**
	 * Sets a flag enabling and disabling the processing of notifications.
	 * @param bFlag
	 */
	public void enable(boolean bFlag);
}
