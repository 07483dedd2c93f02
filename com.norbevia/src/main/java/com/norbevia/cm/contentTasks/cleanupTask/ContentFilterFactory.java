/*
 * Chooses a filter implementation by the runtime type of the selection rule.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

public class ContentFilterFactory implements IContentFilterFactory {
	
	public IContentFilter createFilterForRule(IContentObjectSelectionRule rule, ITaskContext taskContext){
		// A rule of any other type gets a NoObjectsContentFilter instead of an error.
		if(rule instanceof ContentObjectSelectionRule){
			return new DescendantsContentFilter((ContentObjectSelectionRule)rule, taskContext);
		}
		return new NoObjectsContentFilter();
	}
	
	public IContentFilter createChildrenContentFilter(IContentObjectSelectionRule rule, TaskContext taskContext){
		if(rule instanceof ContentObjectSelectionRule){
			return new ChildrenContentFilter((ContentObjectSelectionRule)rule, taskContext);
		}
		return new NoObjectsContentFilter();
	}
	
	public IContentFilter createRetentionContentFilter(IContentObjectSelectionRule rule, boolean filterForRetainableContentObjects, ITaskContext taskContext){
		// The flag chooses between the keep filter and the plain retention filter. A non-retention
		// rule gives null here, unlike the two methods above.
		if(rule instanceof RetentionContentObjectSelectionRule){
			if(filterForRetainableContentObjects){
				return new RetentionKeepContentFilter((RetentionContentObjectSelectionRule)rule, taskContext);
			}
			else{
				return new RetentionContentFilter((RetentionContentObjectSelectionRule)rule, taskContext);
			}
		}
		return null;
	}
}
