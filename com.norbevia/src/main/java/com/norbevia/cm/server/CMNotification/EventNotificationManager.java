/*
 * Keeps a process-wide registry of named event observers and matches store events against them. An
 * event's operation, class name and changed properties are checked against each observer's
 * operations, class names and trigger properties. Matching observers are queued for a background
 * NotificationThread, which the first addEventObserver call starts. That thread wakes on
 * fireNotification, on shutdown or every 60 seconds, writes queued events into the shared
 * CMNotificationTable, lets every observer update from it, and clears the table once all observers
 * report success. The class also loads observer definitions from plugin XML files and holds a bus
 * connection pool.
 */
package com.norbevia.cm.server.CMNotification;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.request.contentManagerService.v1.subscribe;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class EventNotificationManager {

	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance always
	 * returns this one object.
	 */
	private static EventNotificationManager instance_ = new EventNotificationManager();
	// maintain a hashtable of EventObserver objects registered with EventNotificationManager
	private Hashtable htEventObservers_;
	/**
	 * Set by terminateNotificationThread; the run loop checks it before each wait and again right
	 * after waking, so a shutdown signal ends the loop without another processing pass.
	 */
	private boolean bShutdown_;
	/**
	 * Stays null until the first addEventObserver call. fireNotification dereferences it without a
	 * check, so it expects at least one observer to have been added.
	 */
	public NotificationThread nt_;
	/**
	 * Shared by the notification thread and the manager; setTableToUse can swap it, and run calls
	 * init on whichever table is set when the thread starts.
	 */
	private CMNotificationTable cmt_;
	
	private CMThreadPool notifyObserverThreadPool_;
	
	private BusConnectionPool busConnectionPool_ = null;
	/**
	 * Remembered as a string so a later call with an equal URL reuses the existing pool instead of
	 * building another.
	 */
	private String busConnectionPoolUrl_ = null; // the observer URL the pool connects to
	
	private EventNotificationManager() {
		htEventObservers_ = new Hashtable();
	  cmt_ = new CMNotificationTable();
		bShutdown_ = false;
		nt_ = null;
		// thread pool used to notify observers
		notifyObserverThreadPool_ = new CMThreadPool(3,2);
	}
	
	private void initializeBusConnectionPool(URL url) throws CMException
	{
		if (busConnectionPool_ == null || !url.toString().equals(busConnectionPoolUrl_)) {
			ICCLConfiguration cclConfig = null;
			try {
				cclConfig = CMConfiguration.getCCLConfig();
				busConnectionPool_ = new BusConnectionPool(url.getHost(), url.getPort(),
					url.getPath(), cclConfig.isInternalSSL(), 2, 100, AdvancedSettings.SCHEDULEREPLICATIONNOTIFICATIONTIMEOUT);
				busConnectionPoolUrl_ = url.toString();
			} catch (CCLConfigurationException ex) {
				CMIndications.logException(ex);
			}
		}
	}
	
	/**
	 * Synchronized so two callers cannot both see a missing or stale pool and build two at once.
	 */
	public synchronized BusConnectionPool getBusConnectionPool(URL url) throws CMException
	{
		initializeBusConnectionPool(url);
		return busConnectionPool_;
	}
	
	public static EventNotificationManager getInstance() {
		return instance_;
	}
	
	/**
	 * Loads only names ending in .xml from the plugin observers folder. A failure in one file is
	 * audited as a warning carrying the file name, and the loop goes on to the next file.
	 */
	public void loadPluginObservers() {
		String[] configFiles = CMResourceUtils.getResourceLoader().listResourceNames("/WEB-INF/cm/plugins/Observers/");
		if (configFiles == null) {
			return;
		}
		for (int i = 0; i < configFiles.length; i++) {
			String desc = configFiles[i];
			if ((desc != null) && (desc.endsWith(".xml"))) {
				try {
					loadObservers("/WEB-INF/cm/plugins/Observers/" + desc);
				} catch (CMException cme) {
					CMIndications.Audit_Message_FreeFormText(cme.getCode(), new CMException.Parm[] {
							new CMException.Parm("Message", cme.getMessage()),
							new CMException.Parm("File", desc) }, 50000, "StartService",
							"ContentManagerService", "", "Warning", null);
				}
			}
		}//for loop
	}
	
	/**
	 * Reads the resource, parses it and passes the root element to subscribe.addObserversFromXML.
	 * A missing resource raises cmNoConfigFile. A parse failure is wrapped first as
	 * cmFailedToParseXMLString, and the outer catch rewraps it with its localized message and the
	 * file name.
	 */
	private void loadObservers(String desc) throws CMException {
		if (desc == null) {
			return;
		}
		InputStream descStream = CMResourceUtils.getResourceLoader().getResourceInputStream(desc);
		if (descStream == null) {
			throw new CMException("cmNoConfigFile",new CMException.Parm("File", desc));
		}
		try {
			XMLDocParser parser = new XMLDocParser();
			XMLDoc xmlDoc = null;	
			try {
				xmlDoc = parser.readXML(descStream);
			} catch (Exception ex) {
				throw new CMException(ex, "cmFailedToParseXMLString");
			}
			XMLElement xmlElm = xmlDoc.getRootXMLElement();
			subscribe.addObserversFromXML(xmlElm);			
		} catch (Exception ex) {
			throw new CMException(ex.getLocalizedMessage(), new CMException.Parm("File", desc));
		}		
	}

	public void setTableToUse(CMNotificationTable cmt) {
		cmt_ = cmt;
	}
	
	public CMNotificationTable getCMNotificationTable() {
		return cmt_;
	}
	
	public CMThreadPool getNotifyObserverThreadPool()
	{
		return notifyObserverThreadPool_;
	}
	
	/**
	 * Putting under an existing name replaces the earlier observer. The first registration also
	 * starts the notification thread.
	 */
	public void addEventObserver(String name, EventObserver eo) {	
		synchronized(htEventObservers_){		
			htEventObservers_.put(name, eo);
		}
		// if the notification thread has not been started yet.
		// Start It now.
		if(nt_ == null) {
			nt_ = new NotificationThread();
			nt_.start();			
		} 
	}

	/**
	 * The removed observer is stopped after the table lock is released, so stopping never holds up
	 * other registry users.
	 */
	public void removeEventObserver(String name) {	
		EventObserver eo = null;
		synchronized(htEventObservers_){		
			eo = (EventObserver)htEventObservers_.remove(name);
		}
		eo.stop();
	}
	
	public EventObserver lookupEventObserver(String name) {
		// return null if not found
		EventObserver eo = null;
		synchronized(htEventObservers_){		
			eo = (EventObserver)htEventObservers_.get(name);
		}
		return eo;	
	}

	/**
	 * Queries the store at searchPath for the given properties with admin-query permission and
	 * collects every value of every row in order. Because comparison stops at props.size(), only
	 * the first row is compared, index by index, against newValues. Returns null when nothing
	 * changed or when no row came back; store errors are logged and also lead to null.
	 */
	public ArrayList getPropertiesWhoseValuesHaveChanged(String searchPath,ArrayList props, ArrayList newValues) {
		ArrayList changedProps = null;
		
		CMStoreXPath path = null;
		try {
			path = new CMStoreXPath(searchPath);
		} catch(CMStoreParseException cmspe) {
		}
		
		// Read the old values of the props;
		ArrayList oldValues = null;
		CMStoreQueryResults results = null;
		
		try {
			ArrayList extraPermission = new ArrayList();		
			CMProperty[] queryProps = new CMProperty[props.size()];
    		props.toArray(queryProps);
	    	results = CMExecutionContext.get().getStore().executeQuery(path, queryProps,
	    		null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, extraPermission, 0, 0);

	        while (results.next()) {
	        	if (oldValues == null) {
	        		oldValues = new ArrayList();
	        	}
	        	for (int idx = 0; idx < queryProps.length; idx++) {
	        		Object o = results.getValue(idx);
	        		oldValues.add(o);
	        	}
	        }
		} catch (CMException cme) {
			CMIndications.logException(cme);
		} finally {
			if (results != null) {
				results.release();
			}
		}

		// do the comparison
		for (int i = 0; oldValues != null && i < oldValues.size() && i < props.size(); i++) {
			Object oldObject = oldValues.get(i);
			Object newObject = newValues.get(i);
			CMProperty prop1 = (CMProperty)props.get(i);
			CMPropertyTypes.Type type = prop1.getType();
			String propTypeName = type.getName();
			boolean changed = false;
			
			if (oldObject == null && newObject != null) {
				changed = true;
			}
			if (newObject == null && oldObject != null) {
				changed = true;
			}
			// Only when both sides are localized string arrays and the type is string-like is the
			// first entry compared; a mixed pair falls through to the text or byte comparison
			// below.
			if ((oldObject instanceof CMDbStoreLocalizedStringArray && newObject instanceof CMDbStoreLocalizedStringArray) &&
					(propTypeName.equalsIgnoreCase("string") ||
							propTypeName.equalsIgnoreCase("multilingualString") ||
							propTypeName.equalsIgnoreCase("multilingualToken") ||
							propTypeName.equalsIgnoreCase("stringArray"))) {
				CMLocalizedString lhs = ((CMDbStoreLocalizedStringArray)oldObject).get(0);
				CMLocalizedString rhs = ((CMDbStoreLocalizedStringArray)newObject).get(0);
				if (!lhs.getValue().equalsIgnoreCase(rhs.getValue())) {
					changed = true;
				}
			} else if (oldObject != null && newObject != null) {
				// other values are read and given as text, or as bytes (policies)
				changed = (oldObject instanceof byte[] && newObject instanceof byte[]) ? !Arrays.equals((byte[])oldObject, (byte[])newObject)
						: !oldObject.toString().equalsIgnoreCase(newObject.toString());
			}
			if (changed) {
				if (changedProps == null) {
					changedProps = new ArrayList();
				}
				changedProps.add(prop1);
			}
		}
		
		return changedProps;
	}

	// get the list of observers who will be interested in one particular event
	private ArrayList AreAnyObserversInterestedInThisEvent(String operation,
		String className, ArrayList changedProps, boolean bPropsMustMatch)
	{
		ArrayList observersToBeNotified = null;
		
		if (htEventObservers_ != null)
		{
			Enumeration e = null;
			synchronized(htEventObservers_)
			{
				e = htEventObservers_.elements();
			}
			while (e != null && e.hasMoreElements()) {
				EventObserver eo = (EventObserver)e.nextElement();
				if (!eo.hasObserverExpired())
				{
				   	ListIterator iterOps = eo.operations_.listIterator();
					while (iterOps != null && iterOps.hasNext())
					{
						String sOps = (String)iterOps.next();
						if (sOps.equalsIgnoreCase(operation))
						{
							ListIterator iterIds = eo.classNames_.listIterator();
							while (iterIds != null && iterIds.hasNext())
							{
							    String id = (String)iterIds.next();
							    if (id.equalsIgnoreCase(className))
							    {
									if (operation.equalsIgnoreCase("update"))
							    	{
										if (bPropsMustMatch)
										{
											if (eo.triggerProps_ != null && eo.triggerProps_.size() != 0 && matchProperties(changedProps, eo.triggerProps_))
											{
												if (observersToBeNotified == null)
												{
													observersToBeNotified = new ArrayList();
												}
												eo.sendNotificationStatus = EventObserver.NOTIFICATION_SEND_PENDING;
												observersToBeNotified.add(eo);
											}
										}
										else
										{
											if (eo.triggerProps_ != null && eo.triggerProps_.size() != 0)
											{
												if (matchProperties(changedProps, eo.triggerProps_))
												{
													if (observersToBeNotified == null)
													{
														observersToBeNotified = new ArrayList();
													}
													eo.sendNotificationStatus = EventObserver.NOTIFICATION_SEND_PENDING;
													observersToBeNotified.add(eo);
												}
											}
											else
											{
												if (observersToBeNotified == null)
												{
													observersToBeNotified = new ArrayList();
												}
												eo.sendNotificationStatus = EventObserver.NOTIFICATION_SEND_PENDING;
												observersToBeNotified.add(eo);
											}
										}
							    	}
							    	else
							    	{
										if (observersToBeNotified == null)
										{
											observersToBeNotified = new ArrayList();
										}
										eo.sendNotificationStatus = EventObserver.NOTIFICATION_SEND_PENDING;
										observersToBeNotified.add(eo);
							    	}
							    }
							}
						}
					}
				}
			}
		}
		return observersToBeNotified;
	}
	
	/**
	 * Passes true for bPropsMustMatch, so only observers with overlapping trigger properties
	 * count. Matched observers are still marked pending as a side effect.
	 */
	public boolean isAnyEventTriggeredByTheseProperties(String operation, String className, ArrayList props)
	{
		ArrayList eventObserverList = AreAnyObserversInterestedInThisEvent(operation, className, props, true);
		if (eventObserverList != null)
		{
			return true;
		}
		return false;
	}

	// checking list of event properties (passed to us during registerEventObject call) against some
	// properties ... one such list of event properties are the trigger props obtained from observers
	private boolean matchProperties(ArrayList changedProps, ArrayList triggerProps)
	{
		for (int i = 0; changedProps != null && i < changedProps.size(); i++) {
			CMProperty prop1 = (CMProperty)changedProps.get(i);
			for (int j = 0; j < triggerProps.size(); j++) {
				CMProperty prop2 = (CMProperty)triggerProps.get(j);
				if (prop1.getName().equalsIgnoreCase(prop2.getName()))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Sets the shutdown flag and wakes the thread so it exits at its next check. It does not wait
	 * for the thread before terminating the pool, table and observer thread pool. IOException from
	 * the pool is ignored.
	 */
	public void terminateNotificationThread() {
		if (nt_ != null) {
			bShutdown_ = true;
			synchronized(nt_.monitor){
			nt_.monitor.notify();
			}
		}
		if (busConnectionPool_ != null) {
			try {
				busConnectionPool_.terminate();
			} catch (IOException ioe) {
			}
		}
		cmt_.terminate();
		notifyObserverThreadPool_.shutdown();
	}
	
	public boolean registerEventObject(String op, CMObjectClass objectClass, String storeId, ArrayList changedProps) {
		EventObject eo = new EventObject(op, objectClass, storeId, changedProps);
		return registerEventObject(eo);
	}

	/**
	 * Queues the matched list for the thread before adding the event to each observer's own queue.
	 * This only queues work; the thread picks it up on its next wake, from fireNotification or the
	 * 60-second timeout. Returns whether any observer matched.
	 */
	public boolean registerEventObject(EventObject eob)
	{
		ArrayList observersToBeNotified = AreAnyObserversInterestedInThisEvent(eob.operation_, eob.objectClass_.getName(), eob.eventProperties_, false);
		
		if (observersToBeNotified != null)
		{
			if (nt_ != null) {
				nt_.addObserversToBeNotified(observersToBeNotified);
			}
			for (int i = 0; i < observersToBeNotified.size(); i++)
			{
				EventObserver eo = (EventObserver)observersToBeNotified.get(i);

				eo.addEventObject(eob);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Wakes the thread at once instead of leaving work until the next 60-second timeout; if a pass
	 * is running, this blocks until it ends, because run holds the monitor.
	 */
	public void fireNotification()
	{
		synchronized (nt_.monitor)
		{
			nt_.monitor.notify();
		}
	}

	
	// Notification Thread class
	// Wakes up when notified (on commit or shutdown) or every minute, inserts the queued
	// events of the active observers into the CMNotificationTable, sends notifications to
	// the registered observers and then cleans up the table once all observers have been notified.
	public class NotificationThread extends Thread {
		
		/**
		 * The wait/notify object; run keeps it locked for the whole processing pass.
		 */
		public Object monitor;
		
		/**
		 * Each entry is a whole ArrayList of observers queued by one registerEventObject call, not
		 * a single observer.
		 */
		public LinkedList listOfActiveObservers_ = null; // Queue of objects.

		public NotificationThread() {
			monitor = new Object();
			listOfActiveObservers_ = new LinkedList();
		}

		public void addObserversToBeNotified(ArrayList observersToBeNotified) {
			synchronized (listOfActiveObservers_) {
				listOfActiveObservers_.addLast(observersToBeNotified);
			}
		}

		/**
		 * Drains every queued list, using a set so that an event object shared by several
		 * observers is inserted into the table once per pass. Decrementing i before removal keeps
		 * the index on the element that slides down. Notifications then go to every registered
		 * observer, not only the queued ones.
		 */
		public void processActiveObservers(){
			// get event objects from the queue and insert into the CMNotificationTable
			// once each, however many observers have queued them
			HashSet inserted = new HashSet();
			synchronized (listOfActiveObservers_) {
				for (int i = 0; i < listOfActiveObservers_.size(); i++) {
					ArrayList al = (ArrayList)listOfActiveObservers_.get(i);
					for (int j = 0 ; j < al.size(); j++) {
						EventObserver eo = (EventObserver)al.get(j);
						updateCMNotificationTable(eo, inserted);
					}
		    		listOfActiveObservers_.remove(i--);
				}
			}
			
			// now deal with sending out notification to observers
			Enumeration e = null;
			synchronized(htEventObservers_)
			{
				e = htEventObservers_.elements();
			}			
			while (e != null && e.hasMoreElements()) {
				EventObserver eo = (EventObserver)e.nextElement();
				sendNotifications(eo);
			}
		}
		
		/**
		 * Observers set to NOTIFY_IMMEDIATELY update only when they hold events; all others update
		 * on every pass so they can read the table on their own schedule. The observer's event
		 * queue is cleared in both cases.
		 */
		private void sendNotifications(EventObserver eo) {
			// see if this observer needs an immediate notification
			if (eo.notifyEveryMin_ == EventObserver.NOTIFY_IMMEDIATELY ) {
				if(eo.hasAnyEventObjects()) {
					eo.update(cmt_);
				} 
			}
	    		// otherwise let the observer update itself from the notification table
	    		else {
				eo.update(cmt_);		
	    		}
			eo.clearEventQueue();
		}

		/**
		 * Holds the observer's queue lock while reading it.
		 */
		private void updateCMNotificationTable(EventObserver eo, HashSet inserted) {
			LinkedList eventQueue = eo.getEventObjectQueue();
			synchronized (eventQueue)
			{
				for (int i = 0; eventQueue != null && i < eventQueue.size(); i++) {
					EventObject eob = (EventObject)eventQueue.get(i);
					if (inserted.add(eob))
						cmt_.insertEventInCMNotificationTable(eob);
				}
			}
		}
		
		/**
		 * Deletes only when every registered observer reports NOTIFICATION_SENT_SUCCESSFULLY. One
		 * observer in any other state keeps all events in place, and an empty registry deletes
		 * them.
		 */
		private void cleanUpCMNotificationTable() {
			
			// iterate through all these observers and check if all of them
			// have sent out their notifications for the events already within
			// the CMNotificationTable
			Enumeration e = null;
			synchronized(htEventObservers_){
			e = htEventObservers_.elements();
			}
			while (e != null && e.hasMoreElements()) {
				EventObserver eo = (EventObserver)e.nextElement();
				if (eo.sendNotificationStatus == EventObserver.NOTIFICATION_SENT_SUCCESSFULLY) {
					continue;
			    	}
			    	else {
					return; // if even one observer is still to be notified for any one of the existing events
					        // then we will not disturb the state of the CMNotificationTable
			    	}
			}
			// all observers have been notified, so the events currently in the table are deleted
			cmt_.deleteEventsFromCMNotificationTable();
		}
		
		/**
		 * The table is initialised once per thread start. An interrupt is logged and ends the
		 * loop, and a shutdown seen after waking skips processing. The pass runs inside the
		 * monitor, so notifications sent during it wait.
		 */
		public void run() {
			cmt_.init();
			while (true && !bShutdown_) {
				synchronized (monitor) {
		    			try {
						monitor.wait(60000);
					} catch (InterruptedException ie) {
						CMIndications.logException(ie);
						break;
					}
					if (bShutdown_) {
						break;
		    			}
		    		processActiveObservers();
					cleanUpCMNotificationTable();
				}
			}
		
		}
	}
}
