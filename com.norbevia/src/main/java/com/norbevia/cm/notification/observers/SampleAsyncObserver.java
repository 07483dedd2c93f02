package com.norbevia.cm.notification.observers;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.Subscription;

/**
 * Sample <code>NotificationObserver</code> that queues notifications as they are received.
 * Retrieves notifications from the queue and implements the send method. 
 * 
 *
 */

public class SampleAsyncObserver extends AsyncNotificationObserver
{
	/**
	 * The base constructor has already started the worker thread when this returns.
	 */
	public SampleAsyncObserver () {
		super();
	}
	
	@Override
	public void initialize(Subscription subscription) {
		// provide initialization code here.
	}
	
	/**
	 * Runs on the worker thread, one notification at a time in queue order.
	 */
	@Override
	protected void sendNotification(Notification notification) {
		// use the notification
	}

	@Override
	public void enable(boolean enable) {
	}
}
