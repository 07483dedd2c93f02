package com.norbevia.cm.cmtop.core.data.triggers;

import com.norbevia.cm.cmtools.core.request.CMRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CMTopTriggerManager holds the triggers and notifies them. It allows for
 * viewer extensions and topic specification. Plugins or topics should call the
 * notifyTriggers method.
 * 
 * 
 */
public class CMTopTriggerManager {

	/**
	 * Public and non-final, so any caller can replace the shared instance that getInstance
	 * returns.
	 */
	public static CMTopTriggerManager INSTANCE = new CMTopTriggerManager();

	public static CMTopTriggerManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Collection of all the triggers that will be checked against.
	 */
	private List<CMTopTrigger> m_triggers = new ArrayList<CMTopTrigger>();

	private List<CMTopTriggerListViewer> m_triggerViewers;

	/**
	 * Constructs the trigger manager with no triggers
	 */
	private CMTopTriggerManager() {
		m_triggerViewers = new ArrayList<CMTopTriggerListViewer>();

	}

	/**
	 * Notifies the enabled triggers of the given topic that they should
	 * evaluate. Each trigger will decide based on the contents of the request
	 * whether or not to run its trigger action.
	 * 
	 * @param request
	 *            the request that triggered
	 * @param topic
	 *            the topic of the request
	 * 
	 * @throws CMTopTriggerException
	 *             thrown when there is an error inside a trigger.
	 */
	public void notifyTriggers(CMRequest request, String topic)
			throws CMTopTriggerException {

		// Adding or removing triggers from within a trigger action during this loop makes the
		// iterator throw ConcurrentModificationException.
		Iterator<CMTopTrigger> trigs = m_triggers.iterator();
		while (trigs.hasNext()) {
			CMTopTrigger trigger = trigs.next();
			// A trigger whose topic is null throws NullPointerException here. The first trigger
			// that throws stops the loop, so later matching triggers are not evaluated for this
			// request.
			if (trigger.isEnabled() && trigger.getTopic().equals(topic)) {
				trigger.evaluate(request);
			}
		}

	}

	/**
	 * Gets a list of all the triggers.
	 * 
	 * @return List of all the triggers that either enabled or not.
	 */
	public List<CMTopTrigger> getTriggers() {
		// Returns the live list, so changes made through it bypass the viewer notifications.
		return m_triggers;
	}

	/**
	 * Sets the triggers
	 * 
	 * @param triggers
	 *            List of triggers.
	 */
	public void setTriggers(List<CMTopTrigger> triggers) {
		// Replaces the list without firing any viewer events; the manager then uses the caller's
		// list directly.
		this.m_triggers = triggers;
	}

	/**
	 * Adds a trigger
	 * 
	 * @param toAdd
	 *            the trigger to add
	 */
	public void addTrigger(CMTopTrigger toAdd) {
		// Duplicates are allowed, and a trigger added twice is evaluated twice per request.
		m_triggers.add(toAdd);
		fireTriggerAdded(toAdd);
	}

	/**
	 * Removes a trigger
	 * 
	 * @param toRemove
	 *            The trigger to be removed
	 * @return true if the trigger was removed
	 */
	public boolean removeTrigger(CMTopTrigger toRemove) {
		// Removes only the first equal entry; viewers are notified only when something was
		// actually removed.
		boolean result = m_triggers.remove(toRemove);
		if (result) {
			fireTriggerRemoved(toRemove);
		}
		return result;
	}

	/**
	 * 
	 * @param changed
	 *            The trigger that changed
	 */
	public void triggerChanged(CMTopTrigger changed) {
		fireTriggerChanged(changed);
	}

	/**
	 * Adds a CMTopTriggerListViewer
	 * 
	 * @param toAdd
	 *            The CMTopTriggerListViewer to add
	 */
	public void addTriggerListViewer(CMTopTriggerListViewer toAdd) {
		m_triggerViewers.add(toAdd);
	}

	/**
	 * Removes a CMTopTriggerListViewer
	 * 
	 * @param toRemove
	 *            The CMTopTriggerListViewer to remove
	 */
	public void removeTriggerListViewer(CMTopTriggerListViewer toRemove) {
		m_triggerViewers.remove(toRemove);
	}

	/**
	 * Fires a trigger added event to all the registered
	 * CMTopTriggerListViewers
	 * 
	 * @param added
	 *            The trigger that has been added
	 */
	private void fireTriggerAdded(CMTopTrigger added) {
		// Viewers are called in registration order; a viewer that throws stops the rest from being
		// notified.
		Iterator<CMTopTriggerListViewer> viewers = m_triggerViewers.iterator();
		while (viewers.hasNext()) {
			viewers.next().triggerAdded(added);
		}
	}

	/**
	 * Fires a trigger removed event to all the registered
	 * CMTopTriggerListViewers
	 * 
	 * @param removed
	 *            The trigger that has been removed
	 */
	private void fireTriggerRemoved(CMTopTrigger removed) {
		Iterator<CMTopTriggerListViewer> viewers = m_triggerViewers.iterator();
		while (viewers.hasNext()) {
			viewers.next().triggerRemoved(removed);
		}
	}

	/**
	 * Fires a trigger changed event to all the registered
	 * CMTopTriggerListViewers
	 * 
	 * @param changed
	 *            The trigger that has been changed
	 */
	private void fireTriggerChanged(CMTopTrigger changed) {
		Iterator<CMTopTriggerListViewer> viewers = m_triggerViewers.iterator();
		while (viewers.hasNext()) {
			viewers.next().triggerChanged(changed);
		}
	}

}
