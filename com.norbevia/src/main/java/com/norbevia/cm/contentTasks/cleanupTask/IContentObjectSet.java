package com.norbevia.cm.contentTasks.cleanupTask;

/**
 * This interface encapsulates generic functionality needed for an object set of items, used to perform the actual
 * select of items from the set as it has been selected for.
 * 
 * It defines and also encapsulates array handling and iteration.
 * 
 * 
 */
public interface IContentObjectSet
{
    /** Next can be used to iterate from the beginning */
    public boolean next();

    /** get the Object SearchPath */
    public String getSearchPath();

    /** Add an object */
    public void addObjectWithSearchPath(String objectSearchPath);
}
