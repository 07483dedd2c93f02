/*
 * Applies each notification synchronously, on the caller's thread. It asks a lazily created
 * CacheValidatorFactory for the updater that matches the notification and tells that updater the
 * object was updated. initialize and enable do nothing.
 */
package com.norbevia.cm.notification.observers;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.request.validator.CacheValidatorFactory;
import com.norbevia.cm.request.validator.ICacheValidatorUpdater;

import java.util.ArrayList;

/**
 * Provides implementation of <code>NotificationObserver</code> to update inmemory validators for read requests.
 * 
 *
 */

public class CMValidatorObserver implements NotificationObserver 
{
	/**
	 * Static, so every instance shares one factory. It is created on the first notification rather
	 * than when the class loads.
	 */
	private static CacheValidatorFactory factory;
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.notification.NotificationObserver#initialize(com.norbevia.cm.notification.Subscription)
	 */
	public void initialize(Subscription subscription) {
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.notification.NotificationObserver#addNotification(com.norbevia.cm.notification.Notification)
	 */
	public void addNotification(Notification notification) {
		// Must run before the factory is used below, because the field starts out null.
		initFactory();
		ICacheValidatorUpdater updater = factory.getValidatorUpdater(notification);
		updater.objectUpdated(notification);
	}

	private void initFactory() {
		if (factory == null) {
			factory = new CacheValidatorFactory();
		}
	}


	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.notification.NotificationObserver#addNotifications(java.util.ArrayList)
	 */
	public void addNotifications(ArrayList<Notification> notifications) {
		// Notifications are handled in list order through addNotification, so an exception from
		// one stops the rest of the list.
		for (Notification notification : notifications) {
			addNotification(notification);
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.notification.NotificationObserver#enable(boolean)
	 */
	public void enable(boolean enable) {
	
	}

}
