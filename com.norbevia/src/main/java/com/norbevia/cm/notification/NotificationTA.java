package com.norbevia.cm.notification;

import com.norbevia.cm.dbstore.CMDbStoreTransactionAction;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to postpone publishing a notification until the DB Store
 * transaction gets confirmed.
 * If the transaction fails or is rejected, then the commit method won't get called
 * and notification is discarded
 */
public class NotificationTA implements CMDbStoreTransactionAction {

	protected List<Notification> notifications_;

	public NotificationTA(Notification notification) {
		// notifications_ is always null at this point. The check only makes sure the list is
		// created before the add.
		if(notifications_ == null) {
			notifications_ = new ArrayList<Notification>();
		}
		notifications_.add(notification);
	}

	public NotificationTA(List<Notification> notifications) {
		if(notifications_ == null) {
			notifications_ = new ArrayList<Notification>();
		}
		notifications_.addAll(notifications);
	}
	
	@Override
	public void commit() {
		// Runs only after the store transaction commits, so observers never see changes that were
		// rolled back.
		NotificationManager.getInstance().addNotifications(notifications_);
	}
	
	@Override
	public void rollback() {
		// Nothing has been published yet, so there is nothing to undo
	}
}
