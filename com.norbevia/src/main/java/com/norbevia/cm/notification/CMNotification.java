/*
 * Immutable record of one change event to be sent to an observer: the object class, operation,
 * store IDs, the subscription's return properties, the observer implementation name and whether
 * the event concerns an ancestor.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.properties.CMObjectClass;

import java.sql.Timestamp;
import java.util.List;

public class CMNotification
{
    private CMObjectClass objectClass_;
    private String operation_;
    private String storeId_;
    private String parentStoreId_;
    private List returnProperties_;
    private String notificationImplementation_;
    private boolean parent_;
    private Timestamp eventTime_;

    public CMNotification(CMObjectClass oClass, String op, String storeId, String parentStoreId, List retProps,
                          String notifImpl, boolean bParent)
    {
        objectClass_ = oClass;
        operation_ = op;
        storeId_ = storeId;
        parentStoreId_ = parentStoreId;
        returnProperties_ = retProps;
        notificationImplementation_ = notifImpl;
        parent_ = bParent;
        // The event time is taken at construction, so it records when the notification was built,
        // not when an observer later gets it.
        eventTime_ = new Timestamp(System.currentTimeMillis());
    }

    public String getNotificationImplementation()
    {
        return notificationImplementation_;
    }

    public String getOperation()
    {
        return operation_;
    }

    public String getStoreID()
    {
        return storeId_;
    }

    public String getParentStoreID()
    {
       return parentStoreId_;
    }

    public boolean isParent()
    {
        return parent_;
    }

    public CMObjectClass getObjectClass()
    {
        return objectClass_;
    }

    public List getReturnProperties()
    {
        return returnProperties_;
    }

    public Timestamp getEventTime()
    {
		return eventTime_;
    }
}
