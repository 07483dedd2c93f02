/*
 * Process-wide registry of subscriptions keyed by name, each tied to an observer that
 * NotificationManager registers under the subscription's notification implementation. initialize
 * replaces the whole map with what SubscriptionParser loads, then registers observers and drops
 * subscriptions whose observer is rejected. The query methods scan all enabled subscriptions and
 * return null rather than an empty list when nothing matches. Public methods touch the map only
 * while holding the instance's monitor.
 */
package com.norbevia.cm.notification;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SubscriptionManager 
{	
    /**
     * Eager singleton created at class load; its no-argument constructor also obtains the
     * NotificationManager singleton at that moment.
     */
    private static SubscriptionManager theSubscriptionManager = new SubscriptionManager();
	protected HashMap<String, Subscription> subscriptions;
	private final NotificationManager notificationManager;

	protected SubscriptionManager() {
		this(NotificationManager.getInstance());
	}

	/**
	 * Protected, so only subclasses and the package can supply a different NotificationManager;
	 * getInstance always returns the default one.
	 */
	protected SubscriptionManager(NotificationManager notificationManager) {
		this.subscriptions = new HashMap<String, Subscription>();
		this.notificationManager = notificationManager;
	}

	public static SubscriptionManager getInstance() {
        return theSubscriptionManager;
    }

	/**
	 * The parser is built outside the lock, while loading and observer registration run inside it,
	 * so concurrent lookups wait for a fully registered map. If loading throws, the assignment
	 * never happens and the previous map stays.
	 */
	public void initialize(CMResourceLoader resourceLoader, CMStore store) throws CMException {
		SubscriptionParser parser = new SubscriptionParser(resourceLoader, store);
		synchronized(this) {
			subscriptions = parser.loadSubscriptions();
			// subscriptions might be empty, no subscription loaded
			if (!subscriptions.isEmpty()) {
				initializeObservers();
			}
		}
	}

	/**
	 * Failed names are collected and removed after the loop because removing from subscriptions
	 * while iterating its values would throw ConcurrentModificationException.
	 */
	protected void initializeObservers() {
		ArrayList<String> invalidSubscriptionNames = null;
		Subscription subscription;
		Iterator<Subscription> iter = subscriptions.values().iterator();
		
		while (iter.hasNext()) {
			subscription = iter.next();
			if (!notificationManager.addObserver(subscription)) {
				if (invalidSubscriptionNames == null) {
					invalidSubscriptionNames = new ArrayList<String>();
				}
				invalidSubscriptionNames.add(subscription.getName());
			}
		}
		if (invalidSubscriptionNames != null) {
			// removeSubscription re-enters the monitor already held through initialize, which
			// Java's reentrant locks allow.
			removeSubscriptions (invalidSubscriptionNames);
		}
	}

	private void removeSubscriptions(ArrayList<String> invalidSubscriptionNames) {
		for (String name : invalidSubscriptionNames) {
			removeSubscription(name);
		}
	}

	/**
	 * Affects only subscriptions held now; ones added later keep their own flag, which is false
	 * unless set.
	 */
	public void enableAllSubscritions(boolean enable) {
		synchronized(this) {
		Subscription subscription;
		Iterator<Subscription> iter = subscriptions.values().iterator();
		while (iter.hasNext()) {
			subscription = iter.next();
			subscription.enable(enable);
		}
		}
	}

	public void addSubscription(Subscription subscription) {
		synchronized (this) {
			// Registers an observer only when none exists under this implementation name; if
			// registration fails the subscription is not stored. A subscription with an existing
			// name is overwritten.
			if (notificationManager.getObserver(subscription.getNotificationImplementation()) == null) {
				if (!notificationManager.addObserver(subscription)) {
					return;
				}
			}
			subscriptions.put(subscription.getName(), subscription);
		}
	}

	public Subscription getSubscription(String name) {
		Subscription subscription;
		synchronized (this) {
			subscription = subscriptions.get(name);
		}
		return subscription;
	}

	public void removeSubscription(String name) {
		synchronized (this) {
			// An unknown name is a no-op; otherwise the observer registered under the
			// implementation name is removed before the map entry.
			Subscription subscription = subscriptions.get(name);	
			if (subscription == null) {
				return;
			}
			String notificationImplementation = subscription.getNotificationImplementation(); 
			if (notificationManager.getObserver(notificationImplementation) != null) {
				notificationManager.removeObserver(notificationImplementation);
			}
			subscriptions.remove(name);
		}
	}

	/**
	 * Returns null, not an empty list, when no enabled subscription matches, so callers must check
	 * for null.
	 */
	public List<Subscription> getSubscribedForThis(CMObjectClass objectClass, List<CMProperty> properties, String op) {
		ArrayList<Subscription> retSubscriptions = null;
		Subscription subscription;

		synchronized(this) {
			Iterator<Subscription> iter = subscriptions.values().iterator();
			while (iter.hasNext()) {
				subscription = iter.next();
				if (subscription.isEnabled() && subscription.isSatisfied(objectClass, properties, op)) {
					if (retSubscriptions == null) {
						retSubscriptions = new ArrayList<Subscription>();
					}
					retSubscriptions.add(subscription);
				}
			}
		}
	
		return retSubscriptions;
	}

	public List<Subscription> getSubscribedForThis(String operation) {
		ArrayList<Subscription> retSubscriptions = null;
		Subscription subscription;
        
		// Matching is by operation name alone and only for operations
		// Operation.hasNoAssociatedClasses accepts; for any other operation the result is null
		// without a scan.
		if (Operation.hasNoAssociatedClasses(operation)) {
			synchronized(this) {
				Iterator<Subscription> iter = subscriptions.values().iterator();
				while (iter.hasNext()) {
					subscription = iter.next();
					if (subscription.isEnabled() && subscription.containsOperation(operation)) {
						if (retSubscriptions == null) {
							retSubscriptions = new ArrayList<Subscription>();
						}
						retSubscriptions.add(subscription);
					}
				}
			}	
		}
		return retSubscriptions;
	}

	/**
	 * A subscription qualifies when its step count for this class, or its default, is above zero;
	 * e.g. default 0 with no entry for the class excludes it. Null when none qualify.
	 */
	public List<Subscription> getSubscribedForParent(CMObjectClass objectClass) {
		List<Subscription> subs = null;
		
		synchronized (this) {
			Iterator<Subscription> iter = subscriptions.values().iterator();
			while (iter.hasNext()) {
				Subscription sub = iter.next();
				if (sub.isEnabled() && sub.getParentNotificationSize(objectClass) > 0) {
					if (subs == null) {
						subs = new ArrayList<Subscription>();
					}
					subs.add(sub);	
				}
			}
		}
		return subs;
	}

	/**
	 * Unknown or disabled subscriptions give false; otherwise only the presence of the class as a
	 * key is checked, ignoring includeSubclasses and property filters.
	 */
	public boolean isSubcribedTo(String name, CMObjectClass objClass) {
		synchronized (this) {
			if (!subscriptions.containsKey(name)) {
				return false;
			}
			Subscription subscription = subscriptions.get(name);
			if (!subscription.isEnabled()) {
				return false;
			}
			return subscription.containsClass(objClass);
		}
	}
}
