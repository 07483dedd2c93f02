package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.server.CMException;

/**
 * IContentFilter interface defines an interface class for the ContentFilter component, used to perform the actual
 * select of items from the set via the ContentObjectSelect object.
 * 
 * 
 */
public interface IContentFilter
{
    /** get the objects referred to by this container.*/
    public IContentObjectSet getObjects(String containerSearchPath) throws CMException;
}
