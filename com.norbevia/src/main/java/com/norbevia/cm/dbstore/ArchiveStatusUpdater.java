package com.norbevia.cm.dbstore;

import com.norbevia.cm.constants.ArchiveStatus;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.IArchiveStatusUpdater;

import java.sql.SQLException;

/**
 * Implements the IArchiveStatusUpdater interface for the CM DB Store.
 * 
 */
public class ArchiveStatusUpdater implements IArchiveStatusUpdater {  
    
    /**
     * Cached once per class without synchronization; concurrent first calls can each build it, and
     * they all produce the same text for a given SQL generator.
     */
    private static String canArchivableObjectsBeDeletedStatementBeginingStr = null;
    
    /**
     * Updates the Archiving status of objects in the CM DB Store.
     * 
     * @param objectID the object ID of the object to be updated
     * @param status archive status of object
     * @param store the store; must be a CMDbStore in a transaction
     */
    @Override
    public void updateArchiveStatus(int objectID, ArchiveStatus status, CMStore store)
        throws CMException, SQLException 
    {
    	// The update has to join the caller's transaction, which is why it is rejected outside
    	// one.
    	if(!store.inTransaction()) {
    		throw new IllegalStateException("updateArchiveStatus must be called within a transaction");
    	}
        CMDbProperty prop = (CMDbProperty) CMProperty._ARCHIVESTATUS;
        CMDbStoreUpdateDef updateDef = new CMDbStoreUpdateDef(prop.getColumn(0).getTable());
        updateDef.addColumn(prop, status.getValue());
        
        CMDbStore dbStore = castToDbStore(store);
        CMDbConnection dbCon = dbStore.getConnection();
        
        updateDef.execute(dbCon, objectID);
    }

    protected CMDbStore castToDbStore(CMStore store) {
        if (!(store instanceof CMDbStore)) {
            throw new IllegalStateException("Store is not instance of CMDbStore");
        }
        return (CMDbStore)store;
    }

    /**
     * Determines if the specified collection of Objects can be deleted based on their archive status. 
     * Issues an UPDATE matching the objects that are on hold; any match means they cannot be deleted.
     * 
     * @param con Current store connection
     * @param objectIDs Array of CMID's to delete.
     */
    @Override
    public boolean canObjectsBeDeleted( CMDbConnection con, int[] objectIDs ) throws CMException, SQLException 
    {
        // With nothing to check, deletion is allowed.
        if( objectIDs == null || objectIDs.length == 0) {
            return true;
        }

    	String updateBeginStr = constructStatusUpdateForDeleteBeginSQLString(con);
    	CMDbStoreDMLDef updateDef = new CMDbStoreDMLDef("");
    	// The UPDATE sets the status column to itself and only counts rows, so no data changes;
    	// any object on HOLD gives a nonzero count.
    	int numOfUnarchivedObjects = updateDef.executeInGroups(con, updateBeginStr, objectIDs, null);

    	if( numOfUnarchivedObjects > 0) {
    		return false;
    	}

    	return true;
   }

   /**
    * Creates the beginning portion of the status update SQL statement for determining if objects can be deleted. 
    */
   private String constructStatusUpdateForDeleteBeginSQLString(CMDbConnection con)
   {
	   if(canArchivableObjectsBeDeletedStatementBeginingStr == null){

		   CMDbColumn archiveStatusColumn = ((CMDbProperty)CMProperty._ARCHIVESTATUS).getColumn(0);
		   String tableName = archiveStatusColumn.getTable();
		   String columnName = archiveStatusColumn.getName();

		   ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		   StringBuffer stmtBuffer = new StringBuffer();
		   stmtBuffer.append(sqlGenerator.createUpdateFromTableSetSql(tableName));
		   stmtBuffer.append(columnName); stmtBuffer.append(sqlGenerator.createEqualsSql()); stmtBuffer.append(columnName);
		   stmtBuffer.append(sqlGenerator.createWhereSql()); 
		   stmtBuffer.append(columnName); stmtBuffer.append(sqlGenerator.createEqualsSql()); stmtBuffer.append(ArchiveStatus.HOLD.getId());
		   stmtBuffer.append(sqlGenerator.createAndSql());
		   // The string ends in AND; executeInGroups appends the CMID condition for each group of
		   // ids.
		   canArchivableObjectsBeDeletedStatementBeginingStr = stmtBuffer.toString();     	   
	   }

	   return canArchivableObjectsBeDeletedStatementBeginingStr;
   }
}
