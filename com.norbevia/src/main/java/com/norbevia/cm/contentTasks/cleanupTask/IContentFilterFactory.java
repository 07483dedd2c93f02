package com.norbevia.cm.contentTasks.cleanupTask;

/**
 * Makes the filters that turn a selection rule into concrete sets of objects.
 */
public interface IContentFilterFactory
{
    /** create a content filter for the passed rule */
    public IContentFilter createFilterForRule(IContentObjectSelectionRule rule, ITaskContext taskContext);
    /** create a content filter for the passed rule */
    public IContentFilter createChildrenContentFilter(IContentObjectSelectionRule rule, TaskContext taskContext);
    
    /** create a retention content filter for the passed rule */
    public IContentFilter createRetentionContentFilter(IContentObjectSelectionRule rule, boolean isDescendentOfRetentionObject, ITaskContext taskContext);
}
