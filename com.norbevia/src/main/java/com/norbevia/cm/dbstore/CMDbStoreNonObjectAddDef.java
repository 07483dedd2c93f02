/*
 * Inserts one row keyed by a single primary-key property into tableName_ and then, if the row
 * holds blobs, reads that row back by key. execute first writes the key column and, when the DBMS
 * is case sensitive and the key is XML_STRING, a second CI column fed through UPPER. It then lets
 * completeCommand finish the statement and binds the rest with bindParameters.
 * generateBlobSelectForTable builds the read-back query, comparing on UPPER values in the same
 * case that adds the CI column.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class CMDbStoreNonObjectAddDef extends CMDbStoreAddDef
{
	CMDbProperty	keyProp_;			//Primary key property of added row

	CMDbStoreNonObjectAddDef(String tableName, CMDbProperty keyProp)
	{
		super(tableName);
		keyProp_ = keyProp;
	}

	protected final String generateBlobSelectForTable( CMDbConnection con )
	{
		ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

		StringBuffer stmt = new StringBuffer(1024);

		generateBlobSelect(con, stmt);
		stmt.append(sqlGenerator.createWhereSql());
		boolean ciWrap = false;

		// On case-sensitive XML_STRING keys both sides of the comparison are upper-cased, so the
		// lookup ignores case.
		if ( keyProp_.getType() == CMPropertyTypes.XML_STRING && CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive() )
		{
			sqlGenerator.appendUPPERColumn( keyProp_.getColumn(0).getName(), stmt );
			ciWrap = true;
		}
		else
		{
			stmt.append(keyProp_.getColumn(0).getName());
		}

		if ( ciWrap )
		{
			stmt.append(sqlGenerator.createEqualsSql());
			sqlGenerator.appendUPPERBindParameter(stmt);
		}
		else
		{
			stmt.append(sqlGenerator.createEqualsBindParameterSymbol());
		}

		return stmt.toString();
	}


	public void execute( CMDbConnection con, Object keyValue ) throws SQLException, CMException
	{
		ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

		StringBuffer stmt = new StringBuffer(500);
		StringBuffer values = new StringBuffer(100);
		boolean hasCIColumn = false;
		sqlGenerator.appendInsertIntoTable( tableName_ , stmt );
		stmt.append(keyProp_.getColumn(0).getName());
		sqlGenerator.appendValuesForInsertIntoTable( values );
		values.append(sqlGenerator.createBindParameterSymbol());

		if ( CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive() && keyProp_.getType() ==  CMPropertyTypes.XML_STRING )
		{
			stmt.append(sqlGenerator.createColumnsSeparator());
			sqlGenerator.appendCIColumn( keyProp_.getColumn(0).getName(), stmt );
			values.append(sqlGenerator.createBindParametersSeparator());
			sqlGenerator.appendUPPERBindParameter(values);
			hasCIColumn = true;
		}

		// The key's bind symbol, plus the CI one if added, is already in values, so the remaining
		// property parameters follow it.
		completeCommand(con, stmt, values, false);
		PreparedStatement insertStmt = null;

		try
		{
			insertStmt = con.prepareStatement(stmt.toString());
			// The remaining parameters start after the key's columns; for a one-column key that is
			// 2, or 3 once the CI column takes position 2.
			int bindPos = keyProp_.columnCount()+1;

			CMDbStorePropertySerialization.bindParameterByProperty( insertStmt, 1, keyProp_, keyValue );
			if ( hasCIColumn )
			{
				CMDbStorePropertySerialization.bindParameterByProperty( insertStmt, 2, keyProp_, keyValue );
				bindPos++;
			}

			bindParameters(insertStmt, bindPos);
			insertStmt.executeUpdate();

			insertStmt.close();
			insertStmt = null;

			// Blob values are only written through the selected row, so they need this second
			// statement after the insert.
			if( numBlobs_ > 0 )
			{
				insertStmt = con.prepareStatement( generateBlobSelectForTable( con ) );
				CMDbStorePropertySerialization.bindParameterByProperty( insertStmt, 1, keyProp_, keyValue );

				ResultSet rs = insertStmt.executeQuery();
				if (rs.next() == true)
				{
					setBlobProperties(rs);
				}
			}
		}
		finally {
			CMDbStoreUtil.safeCloseStatement(insertStmt);
		}
	}
}
