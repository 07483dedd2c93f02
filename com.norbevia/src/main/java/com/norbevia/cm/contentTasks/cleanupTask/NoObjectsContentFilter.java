package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.server.CMException;

/**
 * This class is an instance of IContentFilter that returns an empty set of objects. It is used where a filter
 * instance is required but nothing should be selected.
 * 
 * 
 */
public class NoObjectsContentFilter implements IContentFilter
{

    /**
     * Each call returns a fresh set, so callers can iterate it without affecting one another.
     */
    @Override
    public IContentObjectSet getObjects(String containerSearchPath) throws CMException
    {
        // Just return a new empty set.
        return new ContentObjectSet();
    }

}
