/*
 * Holds one change event: the operation, the object class, the store id and the changed
 * properties, stamped with the system time when it is built. The insert method stores its first
 * four values.
 */
package com.norbevia.cm.server.CMNotification;

import com.norbevia.cm.properties.CMObjectClass;

import java.sql.Timestamp;
import java.util.ArrayList;

public class EventObject {
	String operation_; // like CREATE, DELETE, UPDATE etc.
	CMObjectClass objectClass_;
	public String storeId_;
	public Timestamp eventTime_;
	ArrayList eventProperties_;

	public EventObject(String op,CMObjectClass objectClass, String storeId, ArrayList changedProps) {

		operation_ 		= op;
		objectClass_ 	= objectClass;
		eventTime_ 		= new Timestamp(System.currentTimeMillis());
		storeId_			= storeId;
	    eventProperties_ = changedProps;
	}
}
