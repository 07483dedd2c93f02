package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.archiving.IArchivedProperty;
import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.server.CMException;

import java.util.Collection;

/**
 * Interface for an object that builds actions for archival-related tasks.
 * 
 */
public interface IArchivalTaskActionBuilder 
{
    /**
     * Initialize the action builder.
     */
    void initialize();
    
    /**
     * Ceate a collect metadata action for the given archived properties under the context of the given container object class.
     * 
     * @param containerObjectClass the class of the container object.
     * @param archviedProperties archived properties.
     * @return the collect metadata action.
     */
    IContentObjectAction createCollectMetadataAction(CMObjectClass containerObjectClass, Collection<IArchivedProperty> archviedProperties);
    
    /**
     * Create an object archival action for the given connection.
     * 
     * @param connection archive plugin connection.
     * @return the object archival action.
     * @throws CMException an error occurred.
     */
    IContentObjectAction createObjectArchivalAction(RepositoryConnection connection) throws CMException;
    
    /**
     * Create a cleanup action as a final step in performing object archival.
     * 
     * @return the cleanup action.
     */
    IContentObjectAction createCleanupAction();

    /**
     * Get a repository connection.
     * 
     * @param locationId repository location object id.
     * @return the repository connection.
     * @throws CMException an error occurred.
     */
    RepositoryConnection getArchiveConnection(int locationId) throws CMException;
    
}
