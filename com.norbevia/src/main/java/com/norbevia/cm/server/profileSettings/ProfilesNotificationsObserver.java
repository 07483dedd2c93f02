/*
 * Keeps ProfileCache in step with the store: each notification discards the cached entry whose
 * internal store id matches the notification's store id. The enabled flag and the cache are taken
 * once from the ProfilesManager singleton, at construction.
 */
package com.norbevia.cm.server.profileSettings;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.store.InternalStoreId;

import java.util.ArrayList;

public class ProfilesNotificationsObserver implements NotificationObserver
{

    private ProfileCache cache;
    private boolean enabled;

    public ProfilesNotificationsObserver() {
        ProfilesManager pm = ProfilesManager.getInstance();
        this.enabled = pm.isEnabled();
        this.cache = pm.getProfilesCache();
    }
    
    //***********************************
    //** Implementation of NotificationObserver

    @Override
    public void addNotification(Notification notification) {
        if (!enabled)
            return;
        try {
            String storeId = notification.getStoreID();
            // Exceptions are logged per notification, so in addNotifications one failing
            // notification does not stop the rest.
            cache.discard(new InternalStoreId(storeId));
        } catch (Exception e) {
            CMIndications.logException(e);
        }
    }

    @Override
    public void addNotifications(ArrayList<Notification> notifications)
    {
        for (Notification n : notifications)
            addNotification(n);
    }

    @Override
    public void enable(boolean enable) {
        // not implemented
    }

    @Override
    public void initialize(Subscription subscription)
    {
        // not implemented
    }
}
