/*
 * Deletes the rows of one table that belong to a set of object IDs, optionally narrowed by an
 * extra SQL condition. The convenience overloads wrap a single ID into an array and pass null for
 * the condition. All of them end in the four-argument execute, which builds a "delete ... where"
 * prefix and hands the ID matching and running to executeInGroups.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.SQLException;

class CMDbStoreDeleteDef extends CMDbStoreDMLDef {
	protected Object[] blobStmts_;
	public CMDbStoreDeleteDef(String table) {
		super(table);
	}
	void execute(CMDbConnection con, int objectID) throws SQLException, CMException, CMStoreUnexpected {
		execute(con, null, objectID);
	}
	void execute(CMDbConnection con, String additionToWhereClause, int objectID) throws SQLException, CMException, CMStoreUnexpected {
		int[] objectIDs = new int[1];
		objectIDs[0] = objectID;
		execute(con, additionToWhereClause, objectIDs);
	}
	void execute(CMDbConnection con, int[] objectIDs) throws SQLException, CMException, CMStoreUnexpected {
		execute(con, null, objectIDs);
	}
    void execute(CMDbConnection con, String additionToWhereClause, int[] objectIDs) throws SQLException, CMException, CMStoreUnexpected {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        // An empty ID array returns before any SQL is built or run.
        if( objectIDs.length == 0 ) {
            return;
        }
        StringBuffer beginUpdateStmt = new StringBuffer(sqlGenerator.createDelStmtFragment(tableName_));
        beginUpdateStmt.append( sqlGenerator.createWhereSql());
    
        if (additionToWhereClause != null && additionToWhereClause.length() > 0) {
            beginUpdateStmt.append( additionToWhereClause );
            // The AND follows the extra condition so the prefix ends ready for whatever
            // executeInGroups appends. With no extra condition the prefix ends right after WHERE.
            beginUpdateStmt.append( sqlGenerator.createAndSql() );
        }
            
        executeInGroups(con, beginUpdateStmt.toString(), objectIDs, null);
  
    }
}
