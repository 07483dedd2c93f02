package com.norbevia.cm.notification.observers;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;

import java.util.ArrayList;

/**
 * Sample <code>NotificationObserver</code> that implements the addNotification method. 
 * 
 *
 */

public class SampleObserver implements NotificationObserver {

	public SampleObserver ()	{
	}
	
	/**
	 * Called with the subscription before notifications arrive.
	 */
	@Override
	public void initialize(Subscription subscription) {
		// provide initialization code here.
	}
	
	@Override
	public void addNotification(Notification notification) {
		// use the notification
	}

	/**
	 * Receives the whole list at once; it is not split into addNotification calls.
	 */
	@Override
	public void addNotifications(ArrayList<Notification> notifications) {
		// use the notifications
		
	}

	@Override
	public void enable(boolean enable) {
	}

}
