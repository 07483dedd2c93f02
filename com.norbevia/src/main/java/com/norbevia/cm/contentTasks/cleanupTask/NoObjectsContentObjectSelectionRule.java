package com.norbevia.cm.contentTasks.cleanupTask;

/**
 * This object selection rule is a special case that matches no objects.
 * 
 */
public class NoObjectsContentObjectSelectionRule implements IContentObjectSelectionRule
{
}
