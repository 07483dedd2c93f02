package com.norbevia.cm.notification;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 *	This is the Singleton that holds a list of observers that subscribers
 *	will listen to.
 *	Operations are sent from the Events to this observable and adds notification
 *	to be sent to the outside components.
 */
public class NotificationManager {
	// Singleton:
	private static NotificationManager theNotificationManager = new NotificationManager();

	/**
	 * Protected so that subclasses can replace the observer behaviour. Callers use getInstance().
	 */
	protected NotificationManager () {

	}

	public static NotificationManager getInstance(){
       return theNotificationManager;
    }

	// Map of observers keyed by notification implementation.
	protected ConcurrentHashMap<String, NotificationObserver> observers = new ConcurrentHashMap<String, NotificationObserver>();
	/**
	 * adds an new observer to the notification process
	 * @param subscription
	 * @return boolean indicating success or failure
	 */
	public boolean addObserver(Subscription subscription){
		String implementation = subscription.getNotificationImplementation();
		// The class is loaded reflectively and needs a public no-argument constructor. Any failure
		// is logged, and the method returns null.
		NotificationObserver observer = createObserver(implementation);
		if(observer != null){
			// initialize runs before the observer is registered, so it never receives
			// notifications before it has read its subscription.
			observer.initialize(subscription);
			addObserver(implementation,observer);
			return true;
		}
		return false;
	}

	protected NotificationObserver createObserver(String notificationImplementation) {
		try {
			Class<?> cls = Class.forName(notificationImplementation);
    		return (NotificationObserver)cls.newInstance();
    	} catch(Exception ex) {
    		CMIndications.logException(new CMException(ex, "cmErrLoadingNotificationImpl", new CMException.Parm [] {new CMException.Parm("Class", notificationImplementation)}));
    	}
    	return null;
	}

	/**
	 * Adds an observer for an implementation.
	 * @param notificationImplementation
	 * @param observer
	 */
	protected void addObserver(String notificationImplementation,NotificationObserver observer){
		observers.put(notificationImplementation, observer);
		CMIndications.Audit_Info("cmNotificationObserverAdded", new CMException.Parm [] {new CMException.Parm("Observer",notificationImplementation)},"Request");
	}

	public NotificationObserver getObserver(String notificationImplementation){
		return observers.get(notificationImplementation);
	}
	/**
	 * Removes an observer from the notification process.
	 * @param notificationImplementation
	 */
	public void removeObserver(String notificationImplementation){
		if(observers.remove(notificationImplementation) != null){
			CMIndications.Audit_Info("cmNotificationObserverRemoved", new CMException.Parm [] {new CMException.Parm("Observer",notificationImplementation)},"Request");
		}
	}

	/**
	 * Passes each notification to the observer whose class matches the notification's implementation.
	 * @param notifications
	 */
	public void addNotifications(List<Notification> notifications){
		Iterator<NotificationObserver> iterObserver = observers.values().iterator();
		while (iterObserver.hasNext()) {
			NotificationObserver observer = iterObserver.next();
			ArrayList<Notification> newNotifications = null;
			// A single notification goes through addNotification, and larger batches go through
			// addNotifications. Observers must handle both paths.
			if (notifications.size() == 1){
				Notification notif = notifications.get(0);
				if(observer.getClass().getName().equals(notif.getNotificationImplementation())){
					observer.addNotification(notif);
				}
			}else{
				for (int i=0;i< notifications.size();i++){
					Notification notif = notifications.get(i);
					if(observer.getClass().getName().equals(notif.getNotificationImplementation())){
						if(newNotifications == null)
							newNotifications = new ArrayList<Notification>();
						newNotifications.add(notif);
					}
				}
				if ( (newNotifications != null) && (newNotifications.size() > 0)){
					observer.addNotifications(newNotifications);
				}
			}
		}
	}
}
