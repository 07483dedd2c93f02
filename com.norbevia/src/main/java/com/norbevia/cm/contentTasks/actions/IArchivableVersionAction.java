package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;

/**
 * An interface for actions on report output versions and execution parameters objects that support archiving.
 *
 */
public interface IArchivableVersionAction extends IContentObjectAction
{
	/**
	 * Indicates whether the last object output version or execution parameters were not already on hold and so should be archived.
	 * 
	 * @return true if not already on hold; false otherwise
	 */
	boolean lastVersionShouldBeArchived();
}
