/*
 * Receives store change notifications, either one at a time or as a list.
 */
package com.norbevia.cm.request.validator;

import com.norbevia.cm.notification.Notification;

import java.util.List;

public interface ICacheValidatorUpdater {
	void objectUpdated(Notification notification);
	void objectsUpdated(List<Notification> notifications);
}
