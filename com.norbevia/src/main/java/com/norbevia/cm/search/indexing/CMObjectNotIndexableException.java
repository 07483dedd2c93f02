package com.norbevia.cm.search.indexing;

import com.norbevia.cm.server.CMException;

/**
 * Signals that an object should not be indexed because one of its
 * ancestor classes is not indexable.
 */
public class CMObjectNotIndexableException extends CMException
{
    /**
     * Name of the ancestor class that blocks indexing. It is read when the skip is logged.
     */
    private String className = null;

    public CMObjectNotIndexableException(String clsName)
    {
        className = clsName;
    }

    public String getAncestorClassName()
    {
        return className;
    }
}
