/*
 * Defers building and publishing notifications until the store transaction commits. The
 * constructor keeps the object and class IDs, the operation and the extra parameters. commit then
 * asks the builder for notifications and passes any non-empty result to the notification manager.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.dbstore.CMDbStoreTransactionAction;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;

public class DelayedNotificationTA implements CMDbStoreTransactionAction
{
	private NotificationBuilder builder = null;
	private int [] objs = null;
	private int [] cls = null;
	private String op;
	private java.util.Map<String, Object> additional = null;

	public DelayedNotificationTA(NotificationBuilder builder,int [] objs,int [] cls,String op,java.util.Map<String, Object> additional)
	{
		this.builder = builder;
		this.objs = objs;
		this.cls = cls;
		this.op = op;
		this.additional = additional;
	}

	public void commit()
	{
		try
		{
			java.util.List<Notification> l = builder.getNotifications(objs,cls,(java.util.List)null,op,additional);
			if ((l != null) && (l.size() > 0))
			{
				NotificationManager.getInstance().addNotifications(l);
			}
		}
		catch(CMException cme)
		{
			// A builder failure is logged, not rethrown, so commit still returns normally.
			CMIndications.logException(cme);
		}
	}

	/**
	 * Nothing is built or published before commit, so there is nothing to undo here.
	 */
	public void rollback()
	{
	}
}
