/*
 * Rewrites the localized strings of multi-valued properties for a set of objects in one table.
 * execute first runs preExecute, which applies a generator-built update to the existing rows of
 * the multilingual-related properties. It then updates each object's row for every string and
 * locale, inserting the row when the update touched none, and postExecute finally deletes the
 * objects' rows whose VALUE is null. The single-ID form wraps its ID in an array, and the forms
 * taking extra clauses throw.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreStringBinder;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

class CMDbStoreMultipleLocalizedStringTableBatchUpdate extends CMDbStoreBatchUpdateDef {

	CMDbStoreMultipleLocalizedStringTableBatchUpdate(String table) 
    {
		super(table);
	}
	
	void execute(CMDbConnection	con, int objectID) 
        throws SQLException, CMException, CMStoreUnexpected
    {
				int[] objectIDs = new int[1];
				objectIDs[0] = objectID;
				execute(con, objectIDs);
	}
	
	void execute(CMDbConnection	con, String additionToSetClause, int objectID)
			throws SQLException, CMException, CMStoreUnexpected
    {
		throw new IllegalStateException("Function is not implemented");
	}
	
	void execute(CMDbConnection	con, String additionToSetClause, int[] objectIDs)
			throws SQLException, CMException, CMStoreUnexpected
    {
		throw new IllegalStateException("Function is not implemented");
	}
	
    void execute(CMDbConnection	con, String additionToSetClause, String additionToWhereClause, int[] objectIDs) 
        throws SQLException, CMException, CMStoreUnexpected
    {
		throw new IllegalStateException("Function is not implemented");
    }
	
	void execute(CMDbConnection	con, int[] objectIDs)
            throws SQLException, CMException     
    {		
		
		if (preExecute(con, objectIDs))
        {
            ICMDbStoreSqlGenerator	sqlGenerator = con.getSqlGenerator();
            
			StringBuffer updateSQL = new StringBuffer(1024);
			StringBuffer insertSQL = new StringBuffer(1024);
			StringBuffer parmList = new StringBuffer(numProps_*2);

			sqlGenerator.appendInsertMultipleLocalizedStringTableBatchUpdateBeginningSql(getTableName(), updateSQL, insertSQL, parmList);
			
			int numMLPropsToUpdate = 0;
			
			// Only the first property with values shapes the SQL text, because of the break, so
			// numMLPropsToUpdate is 0 or 1; later properties reuse the same statements and bind
			// their own name as a parameter.
			for(int propIdx = 0; propIdx != numProps_; ++propIdx)
			{
				CMDbProperty prop = properties_[propIdx];
				CMArrayPropertyValue value = (CMArrayPropertyValue)values_[propIdx];				
				if (value != null && value.getSize() > 0) {
					
					++numMLPropsToUpdate;
					sqlGenerator.appendInsertMultipleLocalizedStringTableBatchUpdatePropertySql(prop, updateSQL, insertSQL, parmList);
					break;

				}
			}
			
			sqlGenerator.appendInsertMultipleLocalizedStringTableBatchUpdateEndSql(updateSQL, insertSQL, parmList);

			
			// With no values nothing is prepared, but postExecute still runs.
			if (numMLPropsToUpdate > 0) {
				PreparedStatement update = con.prepareStatement(updateSQL.toString());
				PreparedStatement insert = null;
				try {
					int valueCount = numProps_;
					CMDbStoreLocalizedStringArray value;
					for(int valueIdx = 0; valueIdx < valueCount; ++valueIdx)
					{
						value = (CMDbStoreLocalizedStringArray)values_[valueIdx];
						
						if (value == null || value.getSize() == 0) {
							continue;
						}
									
			
						int strCount = value.getSize();
						// One update runs per string per object; e.g. 2 strings and 3 objects give
						// 6 updates plus any inserts.
						for (int strIdx = 0; strIdx != strCount; ++strIdx) 
                        {
					        CMDbStoreLocalizedString str = (CMDbStoreLocalizedString)value.get(strIdx);
							
							CMDbStoreStringLocale locale = (CMDbStoreStringLocale)str.getLocale();
									
							for(int objIdx = 0; objIdx < objectIDs.length; ++objIdx)
							{
								int colIdx = 1;
								int objectID = objectIDs[objIdx];
								
								String strValue = str.getValue();
								// An update therefore never writes a null VALUE from here.
								if (strValue == null) {
									strValue = "";
								}
																
								CMDbStoreStringBinder.bind(update, colIdx++, strValue);
								update.setBoolean(colIdx++, str.isDefault());
								
								// The mapped locale ID is stored only when the string is the
								// default for its mapped locale; otherwise the column is set to
								// SQL NULL.
								if (str.isDefaultForMappedLocale()) {
									update.setShort(colIdx++, locale.getMappedID());
								} else {								
									update.setNull(colIdx++, Types.SMALLINT);
								}
																
								// The last three parameters pick the row: object ID, property name
								// in table and the locale's internal ID.
								update.setInt(colIdx++, objectID);
							
								CMDbProperty prop = properties_[valueIdx];
								CMDbStoreStringBinder.bind(update, colIdx++, prop.getNameInTable());
								update.setShort(colIdx, locale.getInternalID());
								// insert the row when no existing row was updated
								if (CMDbConnection.executeUpdate(update) == 0)
                                {
									// The insert is prepared lazily, the first time an update
									// matches no row, then reused.
									if (insert == null) {
										insert = con.prepareStatement(insertSQL.toString());
									}
									insert.setInt(1, objectID);
									insert.setString(2, prop.getNameInTable());
									CMDbStorePropertySerialization.bindParameterByProperty(insert, 3, properties_[valueIdx], str);
									CMDbConnection.executeUpdate(insert);
								}
								
							} // loop on objects	
						} //loop on strings
					}  //loop on m-v properties
				}
				finally 
				{
					// Both statements are closed even when binding or execution fails; insert may
					// still be null.
					CMDbStoreUtil.safeCloseStatement(update);
					CMDbStoreUtil.safeCloseStatement(insert);
				}
	
			}
            
			postExecute(con, objectIDs);
		}
		
	}
	
	boolean preExecute(CMDbConnection con, int[] objectIDs) 
        throws SQLException, CMException
    {
        ICMDbStoreSqlGenerator	sqlGenerator = con.getSqlGenerator();
        
		// Builds a bracketed OR list of PROPNAME matches, one term per multilingual-related
		// property, from the generator's pieces; e.g. names A and B give bracket, PROPNAME = 'A',
		// OR, PROPNAME = 'B', bracket. It stays empty when no property qualifies.
		StringBuffer whereClauseExt = new StringBuffer();
		
		boolean bFirstProp = true;
	
		for(int i = 0; i < numProps_; i++)
		{
			CMDbProperty prop = properties_[i];
			if (prop == null || prop.isMultilingualRelated() == false) {
				continue;
			}	
	
			if (bFirstProp) {
				whereClauseExt.append(sqlGenerator.createOpeningBracket());
			}
			
			if (bFirstProp == false)
			{
				whereClauseExt.append(sqlGenerator.createOrSql());
			}
			whereClauseExt.append("PROPNAME");
			whereClauseExt.append(sqlGenerator.createEqualsSql());
			whereClauseExt.append(sqlGenerator.createStringLiteralSingleQuote());
			whereClauseExt.append(prop.getNameInTable());			
			whereClauseExt.append(sqlGenerator.createStringLiteralSingleQuote());
			whereClauseExt.append(" ");
			
			bFirstProp = false;
		}
		
		if (whereClauseExt.length() > 0) {
			whereClauseExt.append(sqlGenerator.createClosingBracket());
		}
		
		// update the existing rows of these properties before they are rewritten
		CMDbStoreUpdateDef updateDef = new CMDbStoreUpdateDef(getTableName());
		
		// The set clause comes from the first property whatever its kind, and the update covers
		// all given object IDs.
		CMDbProperty prop = properties_[0];
		updateDef.execute(con, sqlGenerator.createMultipleLocalizedStringTableBatchUpdateAdditionToSetClause(prop), whereClauseExt.toString(), objectIDs);
		
		return true;
	}
	
	void postExecute(CMDbConnection con, int[] objectIDs) 
        throws SQLException, CMException
    {
		// delete the rows of these objects that have no value
        ICMDbStoreSqlGenerator	sqlGenerator = con.getSqlGenerator();
        
		CMDbStoreDeleteDef deleteDef = new CMDbStoreDeleteDef(getTableName());
		// Runs after all updates and inserts, removing every given object's rows whose VALUE is
		// null.
		deleteDef.execute(con, "VALUE" + sqlGenerator.createIsNullSql(), objectIDs);
	}

}
