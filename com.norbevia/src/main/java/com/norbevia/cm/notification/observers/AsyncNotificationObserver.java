/*
 * Hands notifications off from the caller's thread to a background worker. addNotification and
 * addNotifications put them on an unbounded blocking queue, and a worker thread started in the
 * constructor takes them one at a time, in arrival order, and passes each to the subclass's
 * sendNotification. Each instance owns one queue and one worker thread.
 */
package com.norbevia.cm.notification.observers;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base class for any <code>NotificationObserver</code> that asynchronously receives notifications and sends the notification.
 * Derived class needs to implement method sendNotification(Notification notification).
 *
 */

public abstract class AsyncNotificationObserver implements NotificationObserver
{
	/**
	 * Unbounded, so put never waits for space. The queue is shared between the callers' threads
	 * and this instance's single worker.
	 */
	private LinkedBlockingQueue<Notification> queue = new LinkedBlockingQueue<Notification>();
	private AsynchNotificationThread thread = new AsynchNotificationThread();

	public AsyncNotificationObserver ()
	{
		// Starting the worker here means it is already waiting on the empty queue before the first
		// notification is added.
		thread.start();
	}

	public abstract void initialize(Subscription subscription);
	public abstract void enable(boolean enable);

	public void addNotification(Notification notification) {
		put(notification);
	}

	public void addNotifications(ArrayList<Notification> notifications) {
		for (int i=0;i<notifications.size();i++) {
			Notification notification = notifications.get(i);
			put(notification);
		}
	}
	protected abstract void sendNotification(Notification notification);


	private void put(Notification notification)	{
		try {
			// Throws only if the calling thread is interrupted. In that case the notification is
			// not queued and the interrupt status is restored for the caller.
			queue.put(notification);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void send()	{
		try {
			// take blocks the worker until a notification is available.
			Notification notification = queue.take();
			sendNotification(notification);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException ex) {
			// Keep the worker alive so later queued notifications are still sent.
			ex.printStackTrace();
		}
	}

	private class AsynchNotificationThread extends Thread {
		/**
		 * volatile so that a terminate call made from another thread is seen by the run loop.
		 */
		private volatile boolean bRun = false;

		public AsynchNotificationThread() {
			bRun = true;
		}

		public void run() {
			while (bRun) {
				send();
			}
		}

		public void terminate() {
			bRun = false;
			// Clearing bRun alone would not wake a worker blocked in take; the interrupt does, and
			// the loop then exits.
			this.interrupt();
		}
	}
}
