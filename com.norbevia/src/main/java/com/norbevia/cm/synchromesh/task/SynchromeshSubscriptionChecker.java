/*
 * Decides which properties, object classes and change notifications belong to the synchromesh
 * service. Property and class checks read flags on the metadata directly. A notification passes
 * only when its class is synchromeshable and, for updates, at least one changed property is
 * monitored; other operations on such a class always pass.
 */
package com.norbevia.cm.synchromesh.task;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.search.indexing.SubscriptionChecker;

import java.util.Map;

/**
 * The subscription checker for synchromesh service.
 *
 */
public class SynchromeshSubscriptionChecker implements SubscriptionChecker {

    @Override
    public boolean isSubscribed(CMProperty property) {
        return property.isSynchromeshPayload();
    }

    @Override
    public boolean isSubscribed(CMObjectClass objectClass) {
        return objectClass.isSynchromeshable();
    }

    @Override
    public boolean isSubscribed(Notification notification) {
        return isSynchromeshable(notification);
    }

    /**
     * A notification with no class fails here, so the later class lookups never see a null class.
     */
    private boolean isSynchromeshable(Notification notification) {
        if (!isSynchromeshable(notification.getObjectClass())) {
            return false;
        }

        if (isUpdate(notification)) {
            return hasSynchromeshMonitoredProperty(notification);
        }

        return true;
    }

    private boolean isSynchromeshable(CMObjectClass objectClass) {
        return objectClass != null && objectClass.isSynchromeshable();
    }

    private boolean isUpdate(Notification notification) {
        return "update".equals(notification.getOperation());
    }

    private boolean hasSynchromeshMonitoredProperty(Notification notification) {
        String updateProperties = getUpdateProperties(notification);
        // The names arrive joined by semicolons, so "title;owner" is checked as title, then owner,
        // stopping at the first monitored one.
        String[] propertyNames = updateProperties.split(";");
        for (String propertyName : propertyNames) {
            if (isSynchromeshMonitored(notification, propertyName)) {
                return true;
            }
        }
        return false;
    }

    private String getUpdateProperties(Notification notification) {
        Map<String, Object> parameters = notification.getAdditionalParameters();
        // A missing parameter map, a missing key or a non-String value all become the empty string
        // rather than null.
        Object properties = parameters != null ? parameters.get("updateProperties") : "";
        return properties instanceof String ? (String) properties : "";
    }

    private boolean isSynchromeshMonitored(Notification notification, String propertyName) {
        CMObjectClass objectClass = notification.getObjectClass();
        CMProperty property = objectClass.getProperty(propertyName);
        return property != null && property.isSynchromeshMonitored();
    }
}
