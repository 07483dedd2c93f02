package com.norbevia.cm.contentTasks.cleanupTask;

/**
 * This is the DescendantContentFilter for the ContentObject Selection mechanism.
 * 
 * It selects all of the descendants of the given root.
 * 
 */
public class DescendantsContentFilter extends ContentFilter
{
    /** CTOR */
    public DescendantsContentFilter(ContentObjectSelectionRule selectRule, ITaskContext taskContext)
    {
        super(selectRule, taskContext, true);
    }

    @Override
    protected String getObjectsLocation(String containerSearchPath)
    {
        return containerSearchPath + "//*";
    }
}
