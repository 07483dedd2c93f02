/*
 * Decides whether properties, object classes and notifications take part in search indexing by
 * asking each entity for its own isIndexable flag; the checker holds no state of its own.
 */
package com.norbevia.cm.search.indexing;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;

/**
 * This class is the subscription checker for indexing part of the code.
 */
public class IndexingSubscriptionChecker implements SubscriptionChecker {
    @Override
    public boolean isSubscribed(CMProperty property) {
        return property.isIndexable();
    }

    @Override
    public boolean isSubscribed(CMObjectClass objectClass) {
        return objectClass.isIndexable();
    }

    @Override
    public boolean isSubscribed(Notification notification) {
        return notification.isIndexable();
    }
}
