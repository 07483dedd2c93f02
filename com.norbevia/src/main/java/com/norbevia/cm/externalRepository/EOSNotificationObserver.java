/*
 * Treats each incoming notification as a request to delete its stored data from the external
 * object store. Both add methods pass every notification to processDeleteNotification, which takes
 * the store ID, asks the connection provider for its repository connection and deletes that ID.
 * initialize and enable do nothing.
 */
package com.norbevia.cm.externalRepository;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.LoggingSystem;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOSNotificationObserver implements NotificationObserver
{

    private ExternalObjectStoreConnectionProvider provider;
    private LoggingSystem auditLog;

    private static Log log = LogFactory.getLog(EOSNotificationObserver.class);

    /**
     * The no-argument form wires in the process-wide connection provider and the system logging
     * sink; the two-argument form lets callers supply their own.
     */
    public EOSNotificationObserver()
    {
        this(ExternalObjectStoreConnectionProvider.getInstance(), CMIndications.getLoggingSystem());
    }

    public EOSNotificationObserver(ExternalObjectStoreConnectionProvider provider, LoggingSystem auditLog)
    {
        this.provider = provider;
        this.auditLog = auditLog;

        log.info("EOSNotificationObserver created");
    }

    @Override
    public void initialize(Subscription subscription)
    {
        // no-op
    }

    @Override
    public void addNotification(Notification notification)
    {
        processDeleteNotification(notification);
    }

    @Override
    public void addNotifications(ArrayList<Notification> notifications)
    {
        // Notifications are handled one at a time in list order; a failed delete is logged and the
        // loop continues with the next one.
        for (Notification notification : notifications)
        {
            processDeleteNotification(notification);
        }
    }

    @Override
    public void enable(boolean enable)
    {
        // no-op
    }
    
    private void processDeleteNotification(Notification notification)
    {
        String storeID = notification.getStoreID();

        if (log.isDebugEnabled())
        {
            log.debug("processDeleteNotification('" + storeID + "')"); // $NON-NLS$
        }

        try
        {
            // The provider returns null here until its initialize has run, so deletes depend on
            // that having happened. A RepositoryException becomes a CMException carrying the store
            // ID and goes to the audit log instead of the caller; other exceptions are not caught.
            RepositoryConnection conn = provider.getRepositoryConnection();
            conn.deleteData(storeID);
        }
        catch (RepositoryException e)
        {
            CMException cmex = new CMException(e, "cmEOSDeleteFailure", "STOREID", storeID); // $NON-NLS$
            auditLog.log(cmex);
        }
    }
}
