/*
 * Transaction action that holds notifications and hands them to the notification manager only on
 * commit; rollback delivers nothing.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.dbstore.CMDbStoreTransactionAction;

import java.util.ArrayList;

public class CMNotificationTA implements CMDbStoreTransactionAction
{
    private ArrayList notifications_;

    public CMNotificationTA(CMNotification notification)
    {
        if(notifications_ == null)
        {
            notifications_ = new ArrayList();
        }
        notifications_.add(notification);
    }

    public CMNotificationTA(ArrayList notifications)
    {
        if(notifications_ == null)
        {
            notifications_ = new ArrayList();
        }
        // The caller's elements are copied into this action's own list, so later changes to the
        // caller's list do not change what commit delivers.
        notifications_.addAll(notifications);
    }

    public void commit()
    {
        CMNotificationManager mgr = CMNotificationManager.getInstance();
        mgr.addNotifications(notifications_);
    }

    public void rollback()
    {
    }
}
