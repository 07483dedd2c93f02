package com.norbevia.cm.notification;

import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import com.norbevia.cm.properties.CMObjectClass;

/**
 * The notifications the store builds for a change.
 */
public class NotificationTest
{
	@Test
	public void parentSubscriptionThatDoesNotRegisterTheOperationBuildsNoNotification() throws Exception
	{
		final CMObjectClass folder = new CMObjectClass();
		CMObjectClass report = new CMObjectClass();
		// the changed report's parent (id 4) is a folder at the root
		NotificationBuilderImpl builder = new NotificationBuilderImpl()
		{
			protected int getClassId(int objectID)
			{
				return objectID;
			}

			protected CMObjectClass getClassById(int classID)
			{
				return folder;
			}

			protected int getParentObjectId(int objectID)
			{
				return -1;
			}
		};
		// the folders one level above a changed object are notified when they are deleted
		Subscription sub = new Subscription("parentDeletes", null);
		sub.addClass(folder);
		sub.addOperationAndReturnProperties("delete", Collections.singletonList("storeID"));
		sub.setDefaultParentNotificationStep(1);
		sub.enable(true);
		SubscriptionManager.getInstance().subscriptions.put("parentDeletes", sub);
		try
		{
			assertNull(builder.getNotifications(report, null, "add", 7, 4, new HashMap<String, Object>()));
		}
		finally
		{
			SubscriptionManager.getInstance().subscriptions.remove("parentDeletes");
		}
	}
}
