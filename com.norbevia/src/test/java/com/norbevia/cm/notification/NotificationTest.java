/*
 * Covers notification building and delivery. NotificationBuilderImpl is checked with stubbed class
 * and parent lookups against a subscription placed directly in the SubscriptionManager singleton.
 * AsyncNotificationObserver is checked to keep sending after one send throws. EventObserver is
 * checked to retry the same rows once the folder it writes into exists, its status being polled
 * while delivery runs on another thread.
 */
package com.norbevia.cm.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norbevia.cm.notification.observers.AsyncNotificationObserver;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMNotification.CMNotificationTable;
import com.norbevia.cm.server.CMNotification.EventObserver;

/**
 * The notifications the store builds for a change, and their delivery by an asynchronous observer and by
 * an event observer.
 */
public class NotificationTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parentSubscriptionThatDoesNotRegisterTheOperationBuildsNoNotification() throws Exception
	{
		// This local folder shadows the TemporaryFolder field within this test.
		final CMObjectClass folder = new CMObjectClass();
		CMObjectClass report = new CMObjectClass();
		// the changed report's parent (id 4) is a folder at the root
		NotificationBuilderImpl builder = new NotificationBuilderImpl()
		{
			protected int getClassId(int objectID)
			{
				// Each object's class id is taken to be its own id.
				return objectID;
			}

			protected CMObjectClass getClassById(int classID)
			{
				return folder;
			}

			protected int getParentObjectId(int objectID)
			{
				// -1 means the parent has no further parent.
				return -1;
			}
		};
		// the folders one level above a changed object are notified when they are deleted
		Subscription sub = new Subscription("parentDeletes", null);
		sub.addClass(folder);
		sub.addOperationAndReturnProperties("delete", Collections.singletonList("storeID"));
		sub.setDefaultParentNotificationStep(1);
		sub.enable(true);
		// Written straight into the singleton's map and removed in the finally block, so other
		// tests do not see it.
		SubscriptionManager.getInstance().subscriptions.put("parentDeletes", sub);
		try
		{
			// The change is an add while the subscription registers only delete, so null is
			// expected.
			assertNull(builder.getNotifications(report, null, "add", 7, 4, new HashMap<String, Object>()));
		}
		finally
		{
			SubscriptionManager.getInstance().subscriptions.remove("parentDeletes");
		}
	}

	@Test
	public void asyncObserverSendsTheNextNotificationsAfterOneFailed() throws Exception
	{
		// Three notifications are queued and the first send throws, so only the other two count
		// down.
		final CountDownLatch sent = new CountDownLatch(2);
		AsyncNotificationObserver observer = new AsyncNotificationObserver()
		{
			private boolean first = true;

			public void initialize(Subscription subscription)
			{
			}

			public void enable(boolean enable)
			{
			}

			protected void sendNotification(Notification notification)
			{
				if (first)
				{
					first = false;
					throw new IllegalStateException("audit failed");
				}
				sent.countDown();
			}
		};
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		for (int i = 0; i < 3; i++)
			notifications.add(new Notification(null, "update", null, null, null, null, false, null, null, -1));
		observer.addNotifications(notifications);
		assertTrue(sent.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void eventObserverSendsTheRowsAgainAtTheUpdateAfterAFailedSend() throws Exception
	{
		// notified every minute, into a folder that is not there yet
		File notes = new File(folder.getRoot(), "notes");
		EventObserver observer = new EventObserver();
		observer.observerName_ = "folders";
		observer.observerURI_ = new File(notes, "folders.xml").toURI();
		observer.notifyEveryMin_ = 1;
		// A last notification time of 0 makes the observer due at once.
		observer.lastTimeOfNotification_ = 0;
		CMNotificationTable table = new CMNotificationTable()
		{
			public synchronized void queryCMNotificationTable(EventObserver eob)
			{
				eob.addOutputRow("i1", "update", "folder", new Timestamp(0), null);
			}
		};
		// Set to pending before update so the wait loop below only ends once the send has
		// finished.
		observer.sendNotificationStatus = EventObserver.NOTIFICATION_SEND_PENDING;
		observer.update(table);
		for (long end = System.currentTimeMillis() + 10000; observer.sendNotificationStatus == EventObserver.NOTIFICATION_SEND_PENDING
				&& System.currentTimeMillis() < end; Thread.sleep(10));
		// The send fails because the notes folder is missing.
		assertEquals(EventObserver.NOTIFICATION_SENT_FAILURE, observer.sendNotificationStatus);

		notes.mkdir();
		// The second update sends the rows again now that the folder exists.
		observer.update(table);
		File sent = new File(notes, "folders.xml");
		for (long end = System.currentTimeMillis() + 10000; observer.sendNotificationStatus != EventObserver.NOTIFICATION_SENT_SUCCESSFULLY
				&& System.currentTimeMillis() < end; Thread.sleep(10));
		// The observer is stopped before the file is checked, whether or not the send succeeded in
		// time.
		observer.stop();
		assertTrue(sent.exists() && new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8).contains("<StoreId xsi:type=\"xsd:string\">i1"));
	}
}
