/*
 * Passes a batch of store-change notifications to every registered observer when the enclosing
 * DbStore transaction commits; rollback sends nothing. The notification list is kept by reference,
 * and the observer list is read from the static registry only at commit time, so observers
 * registered before the commit are included.
 */
package com.norbevia.cm.dbstore.notification;

import com.norbevia.cm.dbstore.CMDbStoreTransactionAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This action is executed with in a DbStore transaction that contain objects that will generate
 * notifications when the transaction commits.
 *
 */
public class CMDbStoreNotificationTA implements CMDbStoreTransactionAction
{

    private List<CMDbStoreNotification> notifications_ = null;

    public CMDbStoreNotificationTA(List<CMDbStoreNotification> notifications)
    {
        notifications_ = notifications;
    }

    public CMDbStoreNotificationTA(CMDbStoreNotification notification)
    {
        // Wraps a single notification in a one-element list so that commit handles both
        // constructors the same way.
        ArrayList<CMDbStoreNotification> notifications = new ArrayList<CMDbStoreNotification>();
        notifications.add(notification);
        notifications_ = notifications;
    }


    @Override
    public void commit()
    {
        // Do nothing if there are no notifications
        if (notifications_ != null && notifications_.size() > 0)
        {
            // addObserver swaps in a freshly built list rather than changing the old one, so this
            // snapshot can be iterated while another thread registers an observer.
            List<CMDbStoreNotificationObserver> observers = CMDbStoreNotificationObservers.getObservers();

            if (observers != null)
            {
                Iterator<CMDbStoreNotificationObserver> i = observers.iterator();
                while (i.hasNext())
                {
                    CMDbStoreNotificationObserver observer = i.next();
                    // Each observer gets the whole batch in one call, not one call per
                    // notification.
                    observer.notify(notifications_);
                }
            }
        }
    }

    @Override
    public void rollback()
    {}
}
