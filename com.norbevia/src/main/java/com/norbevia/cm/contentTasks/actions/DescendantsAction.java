package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentFilter;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectSet;
import com.norbevia.cm.server.CMException;

/**
 * Action that runs an action on the filtered set of descendants of a given object.
 * 
 */
public abstract class DescendantsAction implements IContentObjectAction
{
    private final IContentFilter filter;

    /**
     * Construct descendants action with the given filter.
     * 
     * @param filter
     *            filter used to select object descendants.
     */
    public DescendantsAction(IContentFilter filter)
    {
        this.filter = filter;
    }

    /**
     * Get the filter used to select object descendants.
     * 
     * @return the descendants filter.
     */
    public IContentFilter getFilter()
    {
        return filter;
    }

    /**
     * The filter's object set is walked forward with next(). An empty set runs nothing. How errors
     * are handled is left to the subclass.
     */
    @Override
    public void execute(String objectSearchPath) throws CMException
    {
        IContentObjectSet descendants = getFilter().getObjects(objectSearchPath);
        // Each descendant is handled before the next one is read, so a throwing subclass stops the
        // walk at the current descendant.
        while (descendants.next())
        {
            String descendantSearchPath = descendants.getSearchPath();
            executeActionOnDescendant(descendantSearchPath);
        }
    }

    /**
     * Execute an action on the given descendant object.
     * 
     * @param descendantSearchPath
     *            the search path of the descendant object.
     * @throws CMException
     *             an error has occured.
     */
    protected abstract void executeActionOnDescendant(String descendantSearchPath) throws CMException;
}
