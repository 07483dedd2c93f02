/*
 * Clears the installed-components cache whenever one or more notifications arrive, by setting its
 * set to null so the next getInstalledComponents call queries the store again; initialize and
 * enable do nothing. The cache reference is taken at construction, so after resetSingleton it
 * still points to the earlier instance.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;

import java.util.ArrayList;

public class InstalledComponentsCacheObserver implements NotificationObserver
{
  private InstalledComponentsCache cache;

  public InstalledComponentsCacheObserver()
  {
    cache = InstalledComponentsCache.getInstance();
  }

  public void initialize(Subscription subscription)
  {
  }

  public void addNotification(Notification notification)
  {
    cache.setInstalledComponents(null);
  }

  public void addNotifications(ArrayList<Notification> notifications)
  {
    cache.setInstalledComponents(null);
  }

  public void enable(boolean flag)
  {
  }
}
