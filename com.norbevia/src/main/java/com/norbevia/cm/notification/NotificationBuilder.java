/*
 * Contract for turning changes or authentication actions into notifications for subscribers. It
 * covers a single object with its parent class ID, parallel arrays of object and class IDs, and an
 * action with a passport ID.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

import java.util.List;
import java.util.Map;

public interface NotificationBuilder {
	public List<Notification> getNotifications(CMObjectClass objClass, List<CMProperty> properties, String op, int cmid, int parentClsId, Map<String, Object> additionalParameters) throws CMException;
	public List<Notification> getNotifications(int[] objectIDs, int[] classIDs, List<CMProperty> properties, String op, Map<String, Object> additionalParameters) throws CMException;
	public List<Notification> getAuthenticationNotifications(String action,String passportID);
}
