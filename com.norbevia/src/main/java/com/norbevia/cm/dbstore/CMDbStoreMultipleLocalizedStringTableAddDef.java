/*
 * Inserts the localized strings of multi-valued properties for one object into a single table, one
 * row per string. The insert statement is generated once from the first property, reused for every
 * property and string, and closed in finally.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class CMDbStoreMultipleLocalizedStringTableAddDef extends CMDbStoreAddDef {

	CMDbStoreMultipleLocalizedStringTableAddDef(String tableName)
	{
		super(tableName);
	}
    
	public void execute(CMDbConnection	con, int objectID) throws SQLException, CMException {
        ICMDbStoreSqlGenerator	sqlGenerator = con.getSqlGenerator();
        
		if (numProps_ <= 0) 
        {
			return;
		}
		
		CMDbProperty firstProp = properties_[0];
		
		String insertSql = sqlGenerator.createInsertMultipleLocalizedStringTableAddSql(tableName_, firstProp);
		
		PreparedStatement insertStmt = con.prepareStatement(insertSql);
		
		try {

			for(int propIdx = 0; propIdx < numProps_; ++propIdx)
			{
				// Properties without values add no rows; defaults are computed on each array
				// before its strings are bound.
				CMDbStoreLocalizedStringArray values = (CMDbStoreLocalizedStringArray)values_[propIdx];
				if (values == null || values.getSize() <= 0)
					continue;
			
				values.computeDefaults();
				
				CMDbProperty prop = properties_[propIdx];
				String propName = "";
				boolean propIsLocalizedStrRelated = prop.isMultilingualRelated(); 
				if (propIsLocalizedStrRelated) {
					propName = prop.getNameInTable();
				}

				// Parameter 1 is bound once per property and kept across executions;
				// multilingual-related properties also bind their table name at 2, which moves the
				// value to index 3.
				insertStmt.setInt(1, objectID);
			
				for (int j = 0; j != values.getSize(); ++j) {
					
					int stmtIdx = 2;
					if (propIsLocalizedStrRelated) {
						insertStmt.setString(stmtIdx++, propName);
					}
					CMDbStorePropertySerialization.bindParameterByProperty(insertStmt, stmtIdx, properties_[propIdx], values.getItem(j));
					CMDbConnection.executeUpdate(insertStmt);
					
				}
			}  //loop on m-v properties
		
		} finally {
			CMDbStoreUtil.safeCloseStatement(insertStmt);
		}
	}
}
