package com.norbevia.cm.notification;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.InternalStoreId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationBuilderImpl implements NotificationBuilder {
	private CMDbStore store_;

	public NotificationBuilderImpl(CMDbStore store) {
		store_ = store;
	}

	public NotificationBuilderImpl() {
		this(null);
	}

	/**
	 * Returns null when no direct or parent-propagation subscription matches. The list is created
	 * only once the first notification is added.
	 */
	public List<Notification> getNotifications(CMObjectClass objClass, List<CMProperty> properties, String op, int cmid, int parentID, Map<String, Object> additionalParameters) throws CMException {
		ArrayList<Notification> notifications = null;

		SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
		List<Subscription> activeSubscriptions = subscriptionManager.getSubscribedForThis(objClass, properties, op);
		if(activeSubscriptions != null) {
			for(int i = 0; i < activeSubscriptions.size(); i++) {
				Subscription subscription = activeSubscriptions.get(i);

				Notification notification = createNotification(subscription, op, objClass, properties, cmid, parentID, false, additionalParameters);

				if(notifications == null) {
					notifications = new ArrayList<Notification>();
				}
				notifications.add(notification);
			}
		}

		ArrayList<Notification> parentNotifications = getParentNotifications(objClass, subscriptionManager, parentID, op, additionalParameters);
		if(parentNotifications != null) {
			if(notifications == null) {
				notifications = new ArrayList<Notification>();
			}
			notifications.addAll(parentNotifications);
		}

		return notifications;
	}

	/**
	 * Walks up the ancestor chain once per parent-propagation subscription. Each subscription
	 * climbs at most getParentNotificationSize levels and stops early at a negative ID.
	 */
	protected ArrayList<Notification> getParentNotifications(CMObjectClass objClass, SubscriptionManager subscriptionManager, int parentID, String op, Map<String, Object> additionalParameters) throws CMException {

		ArrayList<Notification> notifications = null;

		// we will store parents in this don't fetch them for every subscription (parentSize)
		// it is quite possible that two subscriptions have the same parent class there is no need for multiple DB calls.
		ArrayList<ParentEntry> parentObjects = null;
		// get all parentClass-propagation subscriptions
		List<Subscription> parentSubscriptions = subscriptionManager.getSubscribedForParent(objClass);

		// for each parent-class-propagation subscription, determine the notifications required for 
		// this subscription by climbing up the parents of the object.
		for(int i = 0; parentSubscriptions != null && i < parentSubscriptions.size(); i++) {
			Subscription sub = parentSubscriptions.get(i);
			// a subscription might have one or more different parentClasses
			// it should generate notifications only for those which match the parent classes of the changed node.
			// for each parentClass it can support different number of levels up the tree.
			int parentSteps = sub.getParentNotificationSize(objClass);

			int currID = parentID;
			int currStep = 0;

			// repeat for each parentStep requested:
			while((currStep < parentSteps) && (currID >= 0)) {
				ParentEntry pObj = null;

				// if parentObjects cache has this object, then use it:
				if(parentObjects != null && (parentObjects.size() - 1) >= currStep) {
					pObj = parentObjects.get(currStep);
				} else {
					// not there, ask the DB for the parent of the child (currID):
					pObj = buildParentEntry(currID);

					if(parentObjects == null) {
						parentObjects = new ArrayList<ParentEntry>();
					}
					parentObjects.add(pObj);
				}

				// check if the current parent's object class is part of subscription, and the subscription registers op:
				if(sub.containsClass(pObj.objClass_) && sub.getReturnPropertiesForOperation(op) != null) {
					Notification notification = createNotification(sub, op, pObj.objClass_, null, pObj.cmid_, pObj.parentId_, true, additionalParameters);

					if(notifications == null) {
						notifications = new ArrayList<Notification>();
					}
					notifications.add(notification);
				}

				currStep++;
				// The parent's own parent ID becomes the next ID to look up. When it is negative,
				// the loop ends at the root.
				currID = pObj.parentId_;
			}
		}
		return notifications;
	}

	public List<Notification> getNotifications(int[] objectIDs, int[] classIDs, List<CMProperty> properties, String op, Map<String, Object> additionalParameters) throws CMException {

		List<Notification> notifications = null;

		// Pairs the two arrays by index and stops at the shorter one, so any extra entries in the
		// longer array are ignored.
		for (int i = 0; (i < objectIDs.length) && (i < classIDs.length); i++) {
			CMObjectClass objectClass = store_.getObjectClasses().getClassByID(classIDs[i]);

			// Find the parent objectID
			int parentID = getParentObjectId(objectIDs[i]);

			// Get the list of notifications for that objectID and classID
			List<Notification> notificationsForOneObjClass = getNotifications(objectClass, properties, op, objectIDs[i], parentID, additionalParameters);

			// Add the notifications to the overall list
			if ((notificationsForOneObjClass != null) && (!notificationsForOneObjClass.isEmpty())) {
				if (notifications == null) {
					notifications = new ArrayList<Notification>();
				}
				notifications.addAll(notificationsForOneObjClass);
			}
		}

		return notifications;
	}

	/**
	 * Return property names act as directives. "$(parent)" followed by a property name fills the
	 * parent store ID or the parent class ID. "$(executioncontext)" attaches a clone of the
	 * current context. "$(internalStoreID)" and "storeID" choose which form of store ID is used.
	 */
	protected Notification createNotification(Subscription subscription, String op, CMObjectClass oClass, List<CMProperty> properties, int cmid, int pID, boolean isParent, Map<String, Object> additionalParameters) throws CMException {
		String notifImpl = subscription.getNotificationImplementation();
		String storeID = null;

		// get the list of return properties for this operation
		String retPropParentStoreID = null;
		CMExecutionContext retPropExecContext = null;
		int parentClsId = -1;
		List<String> returnProps = subscription.getReturnPropertiesForOperation(op);

		for (int j = 0; j < returnProps.size(); j++) {
			String retPropName = returnProps.get(j);
			if (retPropName.startsWith("$(parent)")) {
				retPropName = retPropName.substring("$(parent)".length());
				CMProperty prop = oClass.getProperty(retPropName);
				// Properties are compared by identity with the CMProperty constants. A name that
				// resolves to any other property is ignored.
				if (prop == CMProperty.STOREID) {
					String parentStoreId = null;
					if (pID >= 0) { // expect parent is already loaded, so no need to check database
						parentStoreId = store_.getCache().CMCacheGetStoreId(pID, true);
						// The parent store ID is kept only if it passes InternalStoreId
						// validation. Otherwise it stays null.
						if (InternalStoreId.validate(parentStoreId)) {
							retPropParentStoreID = parentStoreId;
						}
					}
				}else if (prop == CMProperty.OBJECTCLASS) {
					if (pID >= 0) {
						parentClsId = store_.getCache().CMCacheGetClass(pID);
					}
				}
			}else if (retPropName.startsWith("$(executioncontext)")) {
				// The context is cloned so the notification keeps a snapshot of it, not a
				// reference that can change after the request.
				retPropExecContext = (CMExecutionContext) CMExecutionContext.get().clone();
			}else if (retPropName.equals("$(internalStoreID)")) {
				// If both "$(internalStoreID)" and "storeID" are listed, the one that appears
				// later wins.
				storeID = getStoreID(cmid, true);
			}else if (retPropName.equals("storeID")) {
				storeID = getStoreID(cmid, false);
			}
		}

		// For update event add properties to additional parameters
		if ("update".equals(op) && properties != null){
			String updateProperties = getPropertiesString(properties);
			// The map passed in by the caller is modified in place. It must be non-null and
			// writable for update operations that carry properties, and the same map instance is
			// shared by every notification built from it.
			additionalParameters.put(NotificationConstants.UPDATE_PROPS, updateProperties);
		}
		Notification n = new Notification( oClass , op , storeID, retPropParentStoreID , returnProps, notifImpl, isParent, retPropExecContext, additionalParameters, parentClsId);
		// The passport comes from the current execution context, not from the caller.
		n.setPassportID(CMExecutionContext.get().getAccManPassportID());
		return n;
	}

	private Notification createAuthenticationNotification(Subscription subscription,String action,String passportID) {
		final String notifImpl = subscription.getNotificationImplementation();

		// Authentication notifications have no class, store ID or return properties. Each one gets
		// its own fresh parameter map.
		Notification notif = new Notification(null,action,null,null,null,notifImpl,false,null,new HashMap<String, Object>(),-1);
		notif.setPassportID(passportID);

		return notif;
	}

	private ParentEntry buildParentEntry(int parentID) throws CMException  {
		final int parentClassID = getClassId(parentID);
		final CMObjectClass parentObjClass = getClassById(parentClassID);
		final int parentsParentID = getParentObjectId(parentID);

		return new ParentEntry(parentObjClass, parentID, parentsParentID);
	}

	// helper methods (which can be overridden)
	protected int getClassId(int objectID) throws CMException {
		return store_.getCache().CMCacheGetClass(objectID);
	}

	protected CMObjectClass getClassById(int classID) {
		return store_.getObjectClasses().getClassByID(classID);
	}

	protected String getStoreID(int objectId, boolean internal) throws CMException {
		// internal=true reads the internal form from the cache. Otherwise the object's store ID is
		// read from the store.
		return (internal ? store_.getCache().CMCacheGetStoreId(objectId, true) : store_.getObjectStoreID(objectId));
	}

	protected int getParentObjectId(int objectID) throws CMException {
		return store_.getCache().CMCacheGetParent(objectID);
	}

	// internal helper object [object class, id, parent id]
	private static class ParentEntry {
		private CMObjectClass objClass_;
		private int cmid_;
		private int parentId_;

		private ParentEntry(CMObjectClass objClass, int cmid, int parentId) {
			objClass_ = objClass;
			cmid_ = cmid;
			parentId_ = parentId;
		}
	};

	@Override
	public List<Notification> getAuthenticationNotifications(String action,String passportID) {
		ArrayList<Notification> notifications = null;

		SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
		List<Subscription> activeSubscriptions = subscriptionManager.getSubscribedForThis(action);
		if(activeSubscriptions != null) {
			for(int i = 0; i < activeSubscriptions.size(); i++) {
				Subscription subscription = activeSubscriptions.get(i);
				Notification notification = createAuthenticationNotification(subscription,action,passportID);
				if(notifications == null) {
					notifications = new ArrayList<Notification>();
				}
				notifications.add(notification);
			}
		}

		return notifications;
	}


	private String getPropertiesString(List<CMProperty> properties) {
		StringBuffer updateProperties = new StringBuffer();
		for(CMProperty prop: properties) {
			// Builds a list of names where each name is followed by ";", for example
			// "name;owner;". The trailing separator is kept.
			updateProperties.append(prop.getName());
			updateProperties.append(";");
		}
		return updateProperties.toString();
	}
}
