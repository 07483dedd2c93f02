package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentFilter;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskErrorReporter;
import com.norbevia.cm.server.CMException;

/**
 * Action that performs a given action on the filtered set of descendants. Upon error during an action execution, error
 * is reported using the given errors reporter and action continues on the next descendant.
 * 
 */
public class KeepGoingDescendantsAction extends DescendantsAction
{
    private final ITaskErrorReporter errorsReporter;
    private final IContentObjectAction action;

    /**
     * Construct the action with a descendants filter, an errors reporter and an action to be run on each descendant.
     * 
     * @param filter
     *            filter used to select object descendants.
     * @param action
     *            action that is run on each of the filtered set of descendants.
     * @param errorsReporter
     *            errors reporter used to report errors that occur during the execution of the given action.
     */
    public KeepGoingDescendantsAction(IContentFilter filter, IContentObjectAction action,
        ITaskErrorReporter errorsReporter)
    {
        super(filter);
        this.action = action;
        this.errorsReporter = errorsReporter;
    }

    /**
     * Only CMException is caught. A runtime exception still stops the walk over the remaining
     * descendants.
     */
    @Override
    protected void executeActionOnDescendant(String descendantSearchPath) throws CMException
    {
        try
        {
            this.action.execute(descendantSearchPath);
        }
        catch (CMException ex)
        {
            // The error is reported and not rethrown, so the loop goes on to the next descendant.
            errorsReporter.reportTaskError(ex, "error"); //$NON-NLS-1$
        }
    }

    /**
     * Get the action that is executed on the descendant items.
     * 
     * @return the action.
     */
    protected IContentObjectAction getAction()
    {
        return action;
    }
}
