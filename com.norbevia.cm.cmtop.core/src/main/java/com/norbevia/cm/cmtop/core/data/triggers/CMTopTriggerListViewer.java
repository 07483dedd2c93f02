package com.norbevia.cm.cmtop.core.data.triggers;

/**
 * 
 * Interface for viewing the trigger list
 * 
 * 
 */
public interface CMTopTriggerListViewer {

	/**
	 * Notifies this object that a trigger has been added
	 * 
	 * @param added
	 *            The trigger that has been added
	 */
	void triggerAdded(CMTopTrigger added);

	/**
	 * Notifies this object that a trigger has been removed
	 * 
	 * @param removed
	 *            The trigger that has been removed
	 */
	void triggerRemoved(CMTopTrigger removed);

	/**
	 * Notifies this object that a trigger has been changed
	 * 
	 * @param changed
	 *            The trigger that has been changed
	 */
	void triggerChanged(CMTopTrigger changed);

}
