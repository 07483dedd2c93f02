/*
 * Keeps a cookie entry per passport ID in step with session notifications. For each notification
 * it builds a cookie helper from the header of the current thread's CMExecutionContext, then
 * deletes the entry for "logoff" or "endSession" and sets it for any other operation. Work runs
 * synchronously on the caller's thread, so that thread must have an execution context.
 */
package com.norbevia.cm.notification.observers;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.request.customFunctions.CustomReportQueryCookie;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.Header;

import java.util.ArrayList;

/**
 * Provides implementation of <code>NotificationObserver</code> to expire entries from the Cookie Cache that are
 * associated with the session.
 * 
 *
 */
public class DispatcherRequestCacheObserver implements NotificationObserver {

	/* (non-Javadoc)
	 * @see com.norbevia.cm.notification.NotificationObserver#addNotification(com.norbevia.cm.notification.Notification)
	 */
	public void addNotification(Notification notification) {
		updateCookie(notification);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.notification.NotificationObserver#addNotifications(java.util.ArrayList)
	 */
	public void addNotifications(ArrayList<Notification> notifications) {
		for (Notification n : notifications)
		{
			updateCookie(n);
		}
	}	
	private void updateCookie(Notification n)
	{
		Header header = getHeader();
		// update the cookie
		CustomReportQueryCookie cookie = getCookie(header);
		// Exact, case-sensitive match: "endSession" deletes, while "EndSession" or "logon" falls
		// through to setCookie.
		if(n.getOperation().equals("logoff") || n.getOperation().equals("endSession"))
		{
			cookie.delete(n.getPassportID());	
		}
		else 
		{
			cookie.setCookie(n.getPassportID());
		}
		
		
		
	}
	/**
	 * Package-private rather than private, so code in the same package can override it to supply a
	 * different cookie object.
	 */
	CustomReportQueryCookie getCookie(Header header) {
		return new CustomReportQueryCookie(header);
	}

	private Header getHeader() {
		// Read again for every notification, so the header comes from whatever context is current
		// at that moment.
		return CMExecutionContext.get().getHeader();
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.notification.NotificationObserver#initialize(com.norbevia.cm.notification.Subscription)
	 */
	public void initialize(Subscription subscription)
	{
	
		
	}
	public void enable(boolean enable) {
	}

}
