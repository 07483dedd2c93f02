/*
 * Holds one event to deliver to observers: the object's class, the operation, its store IDs, the
 * return properties, the observer implementation name, an execution context and extra parameters,
 * stamped with the creation time. After construction only the passport ID can change. isIndexable
 * checks the object's class and then the parent class, which it looks up by ID in the shared class
 * table.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMExecutionContext;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class Notification
{
	private CMObjectClass objectClass_;
	private String operation_;
	private String storeId_;
	private String parentStoreId_;
	/**
	 * Negative when no parent class was resolved; isParentIndexable then skips the lookup.
	 */
	private int parentClsId_;
	private java.util.List<String> returnProperties_;
	private String notificationImplementation_;
	private boolean parent_;
	private Timestamp eventTime_;
	private CMExecutionContext originalExecutionContext_;
	private String passportID;
	// these cannot be part of passport but can be used by libraries to pass some parameters to Observers
	private Map<String, Object> additionalParameters_;


	public Notification(CMObjectClass oClass, String op, String storeId, String parentStoreId, List<String> retProps, String notifImpl, boolean bParent, CMExecutionContext exeContext, Map<String, Object> additionalParameters, int parentClsId){
		additionalParameters_ = additionalParameters;
		objectClass_ = oClass;
		operation_ = op;
		storeId_ = storeId;
		parentStoreId_ = parentStoreId;
		parentClsId_ = parentClsId;
		returnProperties_ = retProps;
		notificationImplementation_ = notifImpl;
		parent_ = bParent;
		// The event time is the moment the notification is constructed, taken from the system
		// clock in milliseconds.
		eventTime_ = new java.sql.Timestamp(java.lang.System.currentTimeMillis());
		originalExecutionContext_ = exeContext;
	}

	public Map<String, Object> getAdditionalParameters(){
		return additionalParameters_;
	}

	public String getPassportID(){
		return passportID;
	}

	public void setPassportID(String passportID){
		this.passportID = passportID;
	}

	public String getNotificationImplementation() {
		return notificationImplementation_;
	}

	public String getOperation() {
		return operation_;
	}

	public String getStoreID() {
		return storeId_;
	}

	public String getParentStoreID() {
		return parentStoreId_;
	}

	public boolean isParent() {
		return parent_;
	}

	public CMObjectClass getObjectClass() {
		return objectClass_;
	}

	public List<String> getReturnProperties() {
		return returnProperties_;
	}

	public Timestamp getEventTime(){
		return eventTime_;
	}

	public CMExecutionContext getOriginalExecutionContext(){
		return originalExecutionContext_;
	}

    /**
     * True only when the object's class is indexable and the parent class, if it is found, is
     * indexable too.
     */
    public boolean isIndexable () {
        if (!objectClass_.isIndexable()) {
            return false;
        }
        else {
            return isParentIndexable();
        }
    }

    private boolean isParentIndexable () {
        CMObjectClass objectClass = null;
        // A negative ID, such as the -1 used when no parent class is known, leaves objectClass
        // null.
        if (parentClsId_ >= 0) {
            objectClass = CMDbStoreFactory.objectClasses_.getClassByID(parentClsId_);
        }
        // A missing or unknown parent class counts as indexable, so on its own it never blocks
        // indexing.
        return objectClass != null ? objectClass.isIndexable() : true;
    }
}
