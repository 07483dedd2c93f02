package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentFilter;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.server.CMException;

/**
 * Action that performs a given action on the filtered set of descendants. An error raised by the action is thrown
 * immediately and stops the processing of the remaining descendants.
 * 
 */
public class InterruptDescendantsAction extends DescendantsAction
{
    private final IContentObjectAction action;

    /**
     * Construct the action with a descendants filter and an action to be run on each descendant.
     * 
     * @param filter
     *            The filter used to select object descendants.
     * @param action
     *            An action that is run on each of the filter set of descendants.
     */
    public InterruptDescendantsAction(IContentFilter filter, IContentObjectAction action)
    {
        super(filter);
        this.action = action;
    }

    /**
     * Any CMException thrown here passes out through the descendants loop and ends the walk, so
     * the remaining descendants are skipped.
     */
    @Override
    protected void executeActionOnDescendant(String descendantSearchPath) throws CMException
    {
        this.action.execute(descendantSearchPath);
    }

}
