package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;

/**
 * Interface for objects that check for and place objects on hold status before doing an archiving-related action.
 * 
 */
public interface IOnHoldAction extends IContentObjectAction
{
	/**
	 * Indicates whether the last object was not already on hold and so was put on hold.
	 * 
	 * @return true if not already on hold; false otherwise
	 */
	boolean lastObjectPutOnHold();
}
