/*
 * Keeps one process-wide registry of notification observers keyed by notification implementation
 * name and fans notifications out to them. A notification goes to each observer whose runtime
 * class name equals the notification's implementation string. Notifications passed in before any
 * observer is registered are dropped.
 */
package com.norbevia.cm.notification;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.Iterator;

public class CMNotificationManager
{
    private static CMNotificationManager theNotificationManager =
        new CMNotificationManager();

    /**
     * Created on the first addObserver(); null means no observer has been registered yet.
     */
    private ConcurrentHashMap mObservers;

	/**
	 * Private Constructor.
	 */
    private CMNotificationManager()
    {
    }

	/**
	 * CMNotificationManager for this JVM.
	 */
    public static CMNotificationManager getInstance()
    {
        return theNotificationManager;
    }

	/**
	 * Add an observer of a notification.
	 * @param String name of the notification, CMNotificationObserver -
	 *  object to handle the notification.
	 * @return VOID.
	 */
    public void addObserver(String notificationImplementation, CMNotificationObserver observer)
    {
        // Only the first observer registered under a name is kept; a later one with the same name
        // is not stored. Both outcomes are recorded as audit events.
        if (mObservers == null)
        {
            mObservers = new ConcurrentHashMap();
        }

        if (mObservers.get(notificationImplementation) == null)
        {
            mObservers.put(notificationImplementation, observer);
            CMIndications.Audit_Info
                (
                 "cmNotificationObserverAdded",
                 new CMException.Parm[] {
                     new CMException.Parm("Observer",
                                          notificationImplementation)
                 },
                 "Request"
                );
        }
        else
        {
            CMIndications.Audit_Info
                (
                 "cmNotificationObserverExists",
                 new CMException.Parm[] {
                     new CMException.Parm("Observer",
                                          notificationImplementation)
                 },
                 "Request"
                );
        }
    }

	/**
	 * Add a list of notifications.
	 * @param ArrayList - List of notifications.
	 * @return VOID.
	 */
    public void addNotifications(ArrayList notifications)
    {
        CMNotificationObserver observer;
        CMNotification notif;
        ArrayList newNotifications;
        // no observer has been registered yet
        if (mObservers == null)
        {
            return;
        }
        // Matching uses the observer's runtime class name, not the key it was registered under, so
        // each observer only gets notifications that name its own class.
        Iterator iterObserver = mObservers.values().iterator();

        while (iterObserver.hasNext())
        {
            observer = (CMNotificationObserver)iterObserver.next();
            newNotifications = null;
            // A single notification is passed with addNotification(); a longer list is filtered
            // per observer and passed as one batch with addNotifications(), which is skipped when
            // nothing matches. An empty list takes the batch branch and delivers nothing.
            if(notifications.size() == 1) {
                notif = (CMNotification) notifications.get(0);

                if(observer.getClass().getName().equals(notif.getNotificationImplementation())) {
                    observer.addNotification(notif);
                }
            } else {
                for(int i=0; i < notifications.size(); i++) {
                    notif = (CMNotification)notifications.get(i);

                    if(observer.getClass().getName().equals(notif.getNotificationImplementation())) {
                        if(newNotifications == null)
                        {
                            newNotifications = new ArrayList();
                        }

                        newNotifications.add(notif);
                    }
                }

                if(newNotifications != null && newNotifications.size() > 0) {
                    observer.addNotifications(newNotifications);
                }
            }
        }
    }
}
