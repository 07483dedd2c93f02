/*
 * Keys for entries stored in a notification's additional-parameters map.
 */
package com.norbevia.cm.notification;

public class NotificationConstants {
	public static final String UPDATE_PROPS = "updateProperties";
	public static final String COPIED_OBJECTS = "copiedObjects";
	public static final String MOVED_OBJECTS = "movedObjects";
}
