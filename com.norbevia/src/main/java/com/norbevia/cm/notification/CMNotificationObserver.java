package com.norbevia.cm.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives only notifications whose implementation name equals the observer's fully qualified
 * class name.
 */
public interface CMNotificationObserver
{
	/**
	 * Initialization of the observer.
	 * @param String - NotificationImplementation,
	 * @return VOID
	 */
    public void initialize(String notificationImplementation, String uri, String soapAction,
                           List serviceIds);

	/**
	 * Add a notification.
	 * @param Notification to add.
	 * @return VOID.
	 */
    public void addNotification(CMNotification notification);

	/**
	 * Add a list of notifications.
	 * @param ArrayList of notifications.
	 * @return VOID.
	 */
    public void addNotifications(ArrayList notifications);
}
