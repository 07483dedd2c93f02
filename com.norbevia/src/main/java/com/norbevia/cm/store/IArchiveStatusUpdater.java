package com.norbevia.cm.store;

import com.norbevia.cm.constants.ArchiveStatus;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.server.CMException;

import java.sql.SQLException;

/**
 * Updates and checks the archive status of objects in the store.
 */
public interface IArchiveStatusUpdater
{
    /**
     * Sets the archive status of the object; the store must be in a transaction.
     */
    public void updateArchiveStatus( int objectID, ArchiveStatus status, CMStore store ) throws CMException, SQLException;

    /**
     * @return false if any of the objects is on hold and so may not be deleted
     */
    public boolean canObjectsBeDeleted( CMDbConnection con, int[] objectIDs ) throws CMException, SQLException;
}
