package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.server.CMException;

/** IContentObjectAction provides the abstracted logic of performing the actual content action. */
public interface IContentObjectAction
{
    /**
     * perform the content action on the content object specified by the provided objectSearchPath. The implementation
     * is obligated to decided on the appropriate action to take due to any sort of business logic constraints or store
     * constraints when performing the action.
     */
    public void execute(String objectSearchPath) throws CMException;
}
