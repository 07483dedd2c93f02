/*
 * Turns a change to stored objects into CMNotification objects for the subscriptions that ask for
 * them. For each object it builds one notification per subscription matching the object's class,
 * properties and operation. It then walks up the object's ancestor chain for subscriptions that
 * want parent notifications, adding one notification per ancestor whose class that subscription
 * lists. Class, store ID and parent data come from the CMDbStore cache, and ancestor lookups are
 * kept in ParentEntry objects so several subscriptions share them within one call. An empty result
 * is returned as null, not as an empty list.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreID;

import java.util.ArrayList;
import java.util.List;

public class CMNotificationBuilder
{
    private CMDbStore store_;

	/**
	 * Constructor for CMNotificationBuilder.
	 * @param store store used to look up objects for which notifications are built.
	 */
    public CMNotificationBuilder(CMDbStore store)
    {
        store_ = store;
    }

	/**
	 * Builds the notifications for one object and for its subscribed parents.
	 * @return list of notifications, or null if there are none.
	 */
	public ArrayList getNotifications(CMObjectClass objClass,
                                      ArrayList properties, String op, String storeID, int parentID)
            throws CMException
    {
		// Stays null until the first notification is made, so callers get null when nothing
		// matches.
		ArrayList notifications = null;

        CMSubscriptionManager subscriptionManager = CMSubscriptionManager.getInstance();

        List activeSubscriptions = subscriptionManager.getSubscribedForThis(objClass, properties, op, false);
        if(activeSubscriptions != null)
        {
            for(int i=0; i < activeSubscriptions.size(); i++)
            {
                CMSubscription subscription = (CMSubscription)activeSubscriptions.get(i);
                // Direct notifications carry isParent false; parentID is passed on so that a
                // parent store ID can be resolved if the subscription asks for it.
                CMNotification notification = createNotification(subscription, op, objClass, storeID, parentID, false);
                if(notifications == null)
                {
                    notifications = new ArrayList();
                }
                notifications.add(notification);
            }
        }

        // Ancestor notifications are appended after the object's own ones.
        ArrayList parentNotifications = getParentNotifications(objClass, subscriptionManager, parentID, op);
        if(parentNotifications != null)
        {
            if(notifications == null)
            {
                notifications = new ArrayList();
            }
            notifications.addAll(parentNotifications);
        }

        return notifications;
    }

    protected ArrayList getParentNotifications(CMObjectClass objClass, CMSubscriptionManager subscriptionManager,
                                             int parentID, String op) throws CMException
    {
        ArrayList notifications = null;
        ArrayList parentObjects = null; // parent info is stored for potential reuse by other subscriptions.  save lookups
        ParentEntry pObj;

        // For each subscription that wants parent notifications, walk up from parentID for up to
        // getParentNotificationSize steps, stopping early at -1, which marks no further parent.
        List parentSubscriptions = subscriptionManager.getSubscribedForParent(objClass);

        for(int i=0; parentSubscriptions != null && i < parentSubscriptions.size(); i++)
        {
            CMSubscription sub = (CMSubscription)parentSubscriptions.get(i);
            int parentSteps = sub.getParentNotificationSize(objClass);

            int currID = parentID;
            for(int currStep = 0; currStep < parentSteps && currID >= 0; currStep++)
            {
                // Every subscription starts its walk at the same parentID and advances one step at
                // a time, so index k of the cache is always the k-th ancestor. An entry is built
                // only when the list is shorter than currStep + 1. Example: a 2-step subscription
                // builds entries 0 and 1; a following 3-step one reuses both and builds only entry
                // 2.
                if(parentObjects == null || (parentObjects.size()-1) < currStep)
                {
                    pObj = buildParentEntry(currID);
                    if(parentObjects == null)
                    {
                        parentObjects = new ArrayList();
                    }

                    parentObjects.add(pObj);
                }
                else
                {
                    pObj = (ParentEntry)parentObjects.get(currStep);
                }

                // Only ancestors whose class is subscribed, in a subscription that registers op,
                // produce a notification.
                if(sub.containsClass(pObj.objClass_) && sub.getReturnPropertiesForOperation(op) != null)
                {
                    // A parent notification uses the ancestor's own class, store ID and parent ID,
                    // with isParent true.
                    CMNotification notification = createNotification(sub, op, pObj.objClass_, pObj.storeID_, pObj.parentId_, true);
                    if(notifications == null)
                    {
                        notifications = new ArrayList();
                    }
                    notifications.add(notification);
                }

                // Advances to the next ancestor even when no notification was made for this one.
                currID = pObj.parentId_;
            }
        }

        return notifications;
    }

	/**
	 * Builds the notifications for the given objects and their classes.
	 * @return list of notifications, or null if there are none.
	 */
	public ArrayList getNotifications(int[] objectIDs, int[] classIDs, ArrayList properties,
                                      String op)
            throws CMException {
        ArrayList notifications = null;
        // objectIDs and classIDs are paired by index, and only the shorter length is walked: 3
        // object IDs with 2 class IDs process just the first two objects.
        for(int i=0; i < objectIDs.length && i < classIDs.length; i++)
        {
            CMObjectClass objectClass = store_.getObjectClasses().getClassByID(classIDs[i]);
            String storeId = store_.getObjectStoreID(objectIDs[i]);
            int parentID = getParentObjectId(objectIDs[i]);

            // Each object's store ID and direct parent are looked up first, then it goes through
            // the single-object builder.
            ArrayList notificationsForOneObjClass = getNotifications(objectClass, properties, op, storeId, parentID);
            if(notificationsForOneObjClass != null && notificationsForOneObjClass.size() > 0) {
                if(notifications == null) {
                    notifications = new ArrayList();
                }
                notifications.addAll(notificationsForOneObjClass);
            }
        }
        return notifications;
    }

    protected CMNotification createNotification(CMSubscription subscription, String op, CMObjectClass oClass,
                                                String storeID, int pID, boolean isParent)
            throws CMException
    {
        // Expects the subscription to register op, since the return property list is iterated
        // directly. Names starting with "$(parent)" have that prefix stripped, and if the rest
        // resolves to STOREID on oClass, the parent's store ID is fetched from the cache (only
        // when pID >= 0) and kept only if CMStoreID.validate accepts it. Plain names resolving to
        // STOREID take storeID. Other properties set no field, but the whole list is still passed
        // into the notification.
        String notifImpl = subscription.getNotificationImplementation();
        String retPropStoreID = null;
        String retPropParentStoreID = null;
        List returnProps = subscription.getReturnPropertiesForOperation(op);

        for (int j=0; j < returnProps.size(); j++)
        {
            String retPropName = (String)returnProps.get(j);
            if (retPropName.startsWith("$(parent)"))
            {
                retPropName = retPropName.substring("$(parent)".length());
                CMProperty prop = oClass.getProperty(retPropName);
                if (prop == CMProperty.STOREID)
                {
                    String parentStoreId = null;
                    if (pID >= 0)
                    {
                        parentStoreId = store_.getCache().CMCacheGetStoreId(pID, true);
                        if (CMStoreID.validate(parentStoreId))
                        {
                            retPropParentStoreID = parentStoreId;
                        }
                    }
                }
            }
            else
            {
                CMProperty prop = oClass.getProperty(retPropName);
                if (prop == CMProperty.STOREID)
                {
                    retPropStoreID = storeID;
                }
            }
        }

        return new CMNotification(oClass, op, retPropStoreID, retPropParentStoreID,
                                  returnProps, notifImpl, isParent);
    }

    /**
     * Gathers the ancestor's class ID, class object, store ID and own parent ID, four lookups that
     * the ParentEntry cache saves repeating.
     */
    private ParentEntry buildParentEntry(int parentID)
            throws CMException {
        int parentClassID = getClassId(parentID);
        CMObjectClass parentObjClass = getClassById(parentClassID);
        String parentStoreId = getStoreID(parentID);
        int parentsParentID = getParentObjectId(parentID);

        return new ParentEntry(parentObjClass, parentStoreId, parentsParentID);
    }

    /**
     * Snapshot of one ancestor shared by all subscriptions within one getParentNotifications call.
     */
    private class ParentEntry
    {
        private CMObjectClass objClass_;
        private String storeID_;
        private int parentId_;

        private ParentEntry(CMObjectClass objClass, String storeID, int parentId)
        {
            objClass_ = objClass;
            storeID_ = storeID;
            parentId_ = parentId;
        }
    }

    protected int getClassId(int objectID)
            throws CMException {
        return store_.getCache().CMCacheGetClass(objectID);
    }

    protected CMObjectClass getClassById(int classID) {
        return store_.getObjectClasses().getClassByID(classID);
    }

    protected String getStoreID(int objectId)
            throws CMException {
        return store_.getCache().CMCacheGetStoreId(objectId, true);
    }

    protected int getParentObjectId(int objectID)
            throws CMException {
        // The first element of the cached ancestor array is taken as the direct parent; -1 means
        // none, which ends parent walks and skips the parent store ID lookup.
        int[] ancestorIDs = store_.getCache().CMCacheGetAncestorObjects(objectID);

        int parentID = -1;
        if(ancestorIDs != null && ancestorIDs.length > 0)
        {
            parentID = ancestorIDs[0];
        }

        return parentID;
    }
}
