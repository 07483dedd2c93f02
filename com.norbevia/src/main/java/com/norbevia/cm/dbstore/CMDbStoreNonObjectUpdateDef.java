/*
 * Runs one UPDATE on tableName_ for rows picked by a where clause the caller supplies. The SET
 * list's parameters are bound from position 1. Then each where-clause property is bound in order,
 * and the count of changed rows is returned.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CMDbStoreNonObjectUpdateDef extends CMDbStoreUpdateDef
{
	protected CMDbProperty keyProp_;		//Primary key property of updated row

	CMDbStoreNonObjectUpdateDef(String table,CMDbProperty key)
	{
		super(table);
		keyProp_ = key;
	}

	int execute( CMDbConnection con, String whereClause, CMDbProperty[] whereClauseProps, Object[] whereClauseValues ) throws SQLException, CMException
	{
		ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		StringBuffer updateStmt = new StringBuffer( sqlGenerator.createUpdateFromTableSetSql(tableName_) );
		addPropertiesToSQL(con, updateStmt, false );
		// whereClause is appended verbatim, so it must carry its own WHERE keyword and
		// placeholders matching whereClauseProps.
		updateStmt.append( whereClause );
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement( updateStmt.toString() );
			int newOffset = bindParameters( 1, stmt );
			if (whereClauseProps != null && whereClauseProps.length > 0) {
				int propCount = whereClauseProps.length;
				// whereClauseValues must line up with whereClauseProps; each property may take
				// several columns, so the offset grows by its columnCount.
				for (int propIdx = 0; propIdx != propCount; propIdx++) {
					CMDbStorePropertySerialization.bindParameterByProperty( stmt, newOffset, whereClauseProps[ propIdx ], whereClauseValues[ propIdx ] );
					newOffset += whereClauseProps[ propIdx ].columnCount();
				}
			}

			return CMDbConnection.executeUpdate( stmt );
		}
		finally
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
	}
};
