/*
 * Creates the transaction actions that delete objects from the cache or deliver legacy or current
 * notifications, and the notification builder bound to a store. Each call constructs a new object,
 * and because the methods are protected, a subclass can return other implementations.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.notification.CMDbStoreNotification;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationTA;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationBuilder;
import com.norbevia.cm.notification.NotificationBuilderImpl;
import com.norbevia.cm.notification.NotificationTA;

import java.util.List;

// Factory methods for the transaction actions and notification builder used by the db store.
class DbStoreModule
{
    protected CMDbStoreTransactionAction newCacheDeleteTA(CMDbStore dbStore, int[] objectsToDelete)
    {
        return new CMDbStoreDelCacheObjects(dbStore, objectsToDelete);
    }

    protected CMDbStoreTransactionAction newLegacyNotificationTA(List<CMDbStoreNotification> notifications)
    {
        return new CMDbStoreNotificationTA(notifications);
    }

    protected CMDbStoreTransactionAction newNotificationTA(List<Notification> notificationsList)
    {
        return new NotificationTA(notificationsList);
    }

    protected NotificationBuilder newNotificationBuilder(CMDbStore dbStore)
    {
        return new NotificationBuilderImpl(dbStore);
    }
}
