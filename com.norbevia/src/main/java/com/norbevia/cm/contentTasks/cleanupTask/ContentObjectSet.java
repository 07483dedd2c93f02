/*
 * Stores object search paths in insertion order and walks them with a forward-only cursor: add
 * paths, then call next() before each getSearchPath().
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import java.util.ArrayList;
import java.util.List;

/** Concrete instance of IContentObjectSet */
public class ContentObjectSet implements IContentObjectSet
{
    private final List<String> objectSet;
    private int currentIndex;

    /** CTOR */
    public ContentObjectSet()
    {
        this.objectSet = new ArrayList<String>();
        // Starts before the first entry so the first next() reaches index 0; calling
        // getSearchPath() before that asks the list for index -1 and throws.
        this.currentIndex = -1;
    }

    /** get the Object SearchPath */
    @Override
    public String getSearchPath()
    {
        return this.objectSet.get(this.currentIndex);
    }

    /** iterate to the next result */
    @Override
    public boolean next()
    {
        this.currentIndex++;

        boolean nextObjectAvailable = false;
        int objectSetSize = this.objectSet.size();
        // With two paths, next() returns true, true, then false.
        if (objectSetSize > 0 && this.currentIndex < objectSetSize)
        {
            nextObjectAvailable = true;
        }
        return nextObjectAvailable;
    }

    /** Add an object */
    @Override
    public void addObjectWithSearchPath(String searchPath)
    {
        this.objectSet.add(searchPath);
    }

}
