/*
 * Fills a recipients array table from an owner property: existing entries for the given object ids
 * are cleared, then an INSERT ... SELECT copies each owner row's REFCMID into a recipients row
 * with the same CMID. The base SQL ends straight after WHERE, or after the owner PROPID test and
 * AND, and it is passed with the object ids to a CMDbStoreDMLDef's executeInGroups.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

import java.sql.SQLException;

public class CMDbStoreCopyOwnerToRecipsDef extends CMDbStoreArrayTableUpdateDef {
	
	public CMDbStoreCopyOwnerToRecipsDef(CMDbProperty recipsProperty,
			 							CMDbProperty ownerProperty) {
		// The target table is the first column's table of the recipients property, the same table
		// the INSERT writes to.
		super(recipsProperty.getColumn(0).getTable());
		recipsProperty_ = recipsProperty;
		ownerProperty_ = ownerProperty;
	}
		
	//
	// Methods.
	//
	
	@Override
	void execute(CMDbConnection con, int[] objectIDs)
		 throws SQLException, CMException {

		// Entries are cleared for the _OTHERRECIPIENTS property, not for recipsProperty_.
		clearExistingEntries(con, objectIDs, (CMDbProperty) CMProperty._OTHERRECIPIENTS);
		String baseSQL = createBaseSql(con);
		CMDbStoreDMLDef updateDef = new CMDbStoreDMLDef(getTableName());
		updateDef.executeInGroups(con, baseSQL, objectIDs, null);
	}
	
	private String createBaseSql(CMDbConnection con) {
		final ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		StringBuffer buffer = new StringBuffer();
		final String oref_col = "REFCMID";			
		
		sqlGenerator.appendInsertIntoTableWithCMID(recipsProperty_.getColumn(0).getTable(), buffer);
		buffer.append(sqlGenerator.createColumnsSeparator());
		buffer.append("ORD");
		// Lists the PROPID column only when the recipients property has one, and the SELECT
		// supplies the property id under the same condition, so the column counts match.
		if (recipsProperty_.hasPropertyID()) {
			buffer.append(sqlGenerator.createColumnsSeparator());
			buffer.append("PROPID");
		}
		buffer.append(sqlGenerator.createColumnsSeparator());
		buffer.append(oref_col);
		buffer.append(sqlGenerator.createClosingBracket());
		
		buffer.append(sqlGenerator.createSelectForInsertSql());
		buffer.append("CMID");
		buffer.append(sqlGenerator.createColumnsSeparator());
		// The literal fills ORD, so every copied recipient row gets order 0.
		buffer.append(" 0");
		if (recipsProperty_.hasPropertyID()) {
			buffer.append(sqlGenerator.createColumnsSeparator());
			buffer.append(recipsProperty_.getPropertyID());
		}
		buffer.append(sqlGenerator.createColumnsSeparator());
		buffer.append("REFCMID");
		buffer.append(sqlGenerator.createFromSql());
		buffer.append(ownerProperty_.getColumn(0).getTable());
		buffer.append(sqlGenerator.createWhereSql());
		// Owner rows are filtered by PROPID only when the owner property has one; otherwise the
		// object-id condition is the only filter.
		if (ownerProperty_.hasPropertyID()) {
			buffer.append("PROPID");
			buffer.append(sqlGenerator.createEqualsSql());
			buffer.append(ownerProperty_.getPropertyID());
			buffer.append(sqlGenerator.createAndSql());
		}
		
		return buffer.toString();
	}

	//
	// Members.
	//
	
	private CMDbProperty recipsProperty_;
	private CMDbProperty ownerProperty_;
}
