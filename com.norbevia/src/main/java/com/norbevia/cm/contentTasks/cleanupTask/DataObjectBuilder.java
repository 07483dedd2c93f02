package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.server.CMException;

/**
 * The class encapsulate the logic for creating an instance of a DataObject, an action class may use this DataObject to
 * write data to an output stream.
 * 
 * 
 */
public interface DataObjectBuilder
{
    /** create a DataObject class instance */
    DataObject createDataObject(String objectSearchPath) throws CMException;
}
