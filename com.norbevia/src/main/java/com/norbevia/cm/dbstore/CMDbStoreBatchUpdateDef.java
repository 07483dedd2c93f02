/*
 * Update definition for a named table; its package-private constructor passes the table name to
 * CMDbStoreUpdateDef.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.SQLException;

public class CMDbStoreBatchUpdateDef extends CMDbStoreUpdateDef {

	CMDbStoreBatchUpdateDef(
		String tableName)
	{
		super(tableName);
	}

	void execute(
			CMDbConnection conn,
			int[] objectIDs)
			throws SQLException,
				   CMException {
    }
}
