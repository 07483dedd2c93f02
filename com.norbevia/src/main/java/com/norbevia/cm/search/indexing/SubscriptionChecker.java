package com.norbevia.cm.search.indexing;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

/**
 * A SubscriptionChecker is responsible for checking if an entity is one which needs to be indexed or scheduled
 * for scheduling.
 */
public interface SubscriptionChecker {
    /**
     * Checks if a property is subscribed to notifications and needs to be indexed or scheduled.
     *
     * @param property property to consider for indexing or scheduling
     * @return true if the property should be included in an index
     */
    boolean isSubscribed(CMProperty property);

    /**
     * Checks if an object class is subscribed to notifications and needs to be indexed or scheduled.
     *
     * @param objectClass object class to consider for indexing or scheduling
     * @return true if the object class should be indexed or scheduled.
     */
    boolean isSubscribed(CMObjectClass objectClass);

    /**
     * Checks if an notification is subscribed to notifications and needs to queued for indexing or scheduling.
     *
     * @param notification notification to consider for indexing or scheduling
     * @return true if the notification should be put on a queue
     */
    boolean isSubscribed(Notification notification);

}
