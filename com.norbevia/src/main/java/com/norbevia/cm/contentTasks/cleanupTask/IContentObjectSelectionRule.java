package com.norbevia.cm.contentTasks.cleanupTask;

/**
 * IContentObjectSelectionRule represents the generic interface of how to construct an SEL mechanism to select a subset of items, for further processing/handling.
 * 
 * 
 */
public interface IContentObjectSelectionRule
{
}
