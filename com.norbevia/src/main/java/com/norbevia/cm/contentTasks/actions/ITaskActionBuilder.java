package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;

/**
 * Interface for a taks action builder.
 * 
 */
public interface ITaskActionBuilder
{

    /**
     * Initialize action builder.
     */
    void initialize();

    /**
     * Create an action for all content task options.
     * 
     * @return the action.
     */
    IContentObjectAction createActionForOptions();

}
