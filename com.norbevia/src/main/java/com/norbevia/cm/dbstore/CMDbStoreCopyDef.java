package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class CMDbStoreCopyDef extends CMDbStoreDMLDef {
	
	public CMDbStoreCopyDef(String tableName) {
		super(tableName);
	}

	/**
	 * Inserts a list of source-target id pairs into CMTMPCOPYIDS with the
	 * given group id.
	 * Returns the queryId, or -1 if there are no ids to insert.
	 * @param con  database connection.
	 * @param groupId  group id to be used.
	 * @param sourceIDs  array of source ids.
	 * @param targetIDs  array of target ids.
	 * @param tempTableId  temp table identifier providing the query id.
	 * @return queryId  CMTMPCOPYIDS query id.
	 */
	public static int insertCopyCMIDs(CMDbConnection con, int groupId, int[] sourceIDs, int[] targetIDs, CMDbTempTableId tempTableId)
			throws SQLException, CMException {
		
		final ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		
		// Source and target ids pair by index, so the arrays must be the same length.
		if (sourceIDs.length != targetIDs.length )
			throw new IllegalStateException("sourceIDs and targetIDs should have same number of IDs.");
		// Runs before the empty check so the static table name is set even when nothing is
		// inserted.
		setCMTMPCOPYIDSTableName(con);
		int count = sourceIDs.length;
		
		if (count == 0)
			return -1;

		int queryId = tempTableId.getId();
		
		PreparedStatement stmt = null;

		try {
			// For this DBMS the ids are passed as binary arrays to a stored procedure
			if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER ) {				
				// DataOutputStream writes each int as 4 big-endian bytes, so 3 ids give a 12-byte
				// array.
				ByteArrayOutputStream usSource = new ByteArrayOutputStream ();						
				DataOutputStream dosSource = new DataOutputStream (usSource);
				
				ByteArrayOutputStream usTarget = new ByteArrayOutputStream ();						
				DataOutputStream dosTarget = new DataOutputStream (usTarget);
				
				try {
					for (int i = 0; i < count; ++i) {
						dosSource.writeInt(sourceIDs[i]);
						dosTarget.writeInt(targetIDs[i]);
					}
					dosSource.flush();
					dosTarget.flush();
				}
				catch (IOException ex) {
				}

				stmt = con.prepareStatement(sqlGenerator.createExecProcedureWithNBindParameters("CMPARSECOPYIDS", 4));
				stmt.setInt(1, queryId);
				stmt.setInt(2, groupId);
				stmt.setBytes(3, usSource.toByteArray());
				stmt.setBytes(4, usTarget.toByteArray());
				CMDbConnection.executeUpdate(stmt);
				
			} else {
				StringBuffer insertSQL = new StringBuffer();
				
				sqlGenerator.appendInsertIntoCMTMPCOPYIDS(CMTMPCOPYIDSTable_, insertSQL);
				
				stmt = con.prepareStatement(insertSQL.toString());
				
				for (int i = 0; i < count; ++i) {
					stmt.setInt(1,queryId);
					stmt.setInt(2,groupId);
					stmt.setInt(3,sourceIDs[i]);
					stmt.setInt(4,targetIDs[i]);
					stmt.addBatch();
					// 0x3FF masks the low 10 bits, so a batch is sent every 1024 rows, after i =
					// 1023, 2047, and so on.
					if (((i + 1) & 0x3FF) == 0) {
						stmt.executeBatch();
					}
				}
				// Sends the rest; for count = 2050 the last 2 rows go here, and for count = 2048
				// nothing is left to send.
				if ((count & 0x3FF) != 0) {
					stmt.executeBatch();
				}			
			}		
		}
		finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
		
		return queryId;
	}

	/**
	 * Adds all inbound and outbound references to the source set to the
	 * target set for a copy operation, accounting for the groupId, given
	 * set of PROPIDs, and corresponding source to target CMID translations.
	 * 
	 * The includePROPIDs and excludePROPIDs arrays should be mutually
	 * exclusive.  Callers should specify one or the other.  To get all
	 * references, specify both arrays as null.
	 * 
	 * This method is appropriate for copy references.  To update existing, use
	 * updateCorrectedReferences.
	 * 
	 * @param con  database connection.
	 * @param groupId  CMTMPCOPYIDS group id to use for copy.
	 * @param includePROPIDs  a non-empty list of property ids, or null.
	 * @param excludePROPIDs  a non-empty list of property ids, or null.
	 * @param tempTableId  A temp table identifier representing the querId
	 */
	public void copyCorrectedReferences(CMDbConnection con, int groupId,
										int[] includePROPIDs, int[] excludePROPIDs, CMDbTempTableId tempTableId)
														throws SQLException, CMException
	{
		final ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		setColumnNames(con);
		if (columnNames_ == null) {
			throw new IllegalStateException(getTableName() + " is not a reference table");
		}	
		int queryId = tempTableId.getId();
		setCMTMPCOPYIDSTableName(con);
		PreparedStatement stmt = null;
		StringBuffer buffer = new StringBuffer(400);
		StringBuffer addCondition = new StringBuffer(300);
		StringBuffer addDeleteCondition = new StringBuffer(300);
		int bindIndex;

		appendPROPIDsConditions(con, addCondition, "r",
				includePROPIDs, excludePROPIDs);

		// A null alias gives an unqualified PROPID condition for the DELETE, which has no "r"
		// alias.
		appendPROPIDsConditions(con, addDeleteCondition, null,
				includePROPIDs, excludePROPIDs);

		// Delete rows of the current table whose CMID is a target CMID
		// of the given CMTMPCOPYIDS query and group.
		try {
			buffer.setLength (0);
			sqlGenerator.appendDeleteFromTableSql(getTableName(), buffer);
			buffer.append(sqlGenerator.createWhereSql());
			buffer.append("CMID");
			buffer.append(sqlGenerator.createInSql());
			sqlGenerator.appendSelectTARGETCMIDFromCMTMPCOPYIDSSql(CMTMPCOPYIDSTable_, buffer);

			if (addDeleteCondition.length() > 0) {
				buffer.append(sqlGenerator.createAndSql());
				buffer.append(addDeleteCondition);
			}	

			stmt = con.prepareStatement(buffer.toString());
			bindIndex = 1;
			stmt.setInt(bindIndex++, queryId);
			stmt.setInt(bindIndex++, groupId);
			// Bind order has to follow the placeholders: query id and group id, then the PROPIDs.
			bindPROPIDs(stmt, bindIndex, includePROPIDs, excludePROPIDs);
			stmt.execute();
			stmt.close();
		
			// Copy in references, but do not copy in references already present.
			buffer.setLength (0);				
			buffer.append(sqlGenerator.createInsertIntoTableWithCMIDSql(getTableName()));
			buffer.append(sqlGenerator.createColumnsSeparator());
			buffer.append("REFCMID");
			for (int i = 0; i < columnNames_.length; ++i) {
				buffer.append(sqlGenerator.createColumnsSeparator());
				buffer.append(columnNames_[i]);
			}
			buffer.append(sqlGenerator.createClosingBracket());

			sqlGenerator.appendSelectJoinWithCMTMPCOPYIDSNotIn(getTableName(), CMTMPCOPYIDSTable_, columnNames_, buffer);

			if (addCondition.length() > 0) {
				buffer.append(sqlGenerator.createAndSql());
				buffer.append(addCondition);
			}	
			stmt = con.prepareStatement(buffer.toString());
			bindIndex = 1;
			stmt.setInt(bindIndex++, queryId);
			stmt.setInt(bindIndex++, groupId);
			// The NOT IN form uses CMTMPCOPYIDS twice, so the query id and group id are bound
			// twice.
			stmt.setInt(bindIndex++, queryId);
			stmt.setInt(bindIndex++, groupId);
			bindPROPIDs(stmt, bindIndex, includePROPIDs, excludePROPIDs);
			stmt.execute();
			stmt.close();						
		
			// Insert inbound references, without worrying about
			// CMIDs that already have corresponding references
			// (as opposed to corrected references).
			buffer.setLength (0);				
			buffer.append(sqlGenerator.createInsertIntoTableWithCMIDSql(getTableName()));
			buffer.append(sqlGenerator.createColumnsSeparator());
			buffer.append("REFCMID");
			for (int i = 0; i < columnNames_.length; ++i) {
				buffer.append(sqlGenerator.createColumnsSeparator());
				buffer.append(columnNames_[i]);
			}
			buffer.append(sqlGenerator.createClosingBracket());
			sqlGenerator.appendSelectJoinWithCMTMPCOPYIDSIn(getTableName(), CMTMPCOPYIDSTable_, columnNames_, buffer);
			if (addCondition.length() > 0) {
				// Joined with WHERE rather than AND because the IN join's SQL ends without its own
				// WHERE clause.
				buffer.append(sqlGenerator.createWhereSql());
				buffer.append(addCondition);
			}

			stmt = con.prepareStatement(buffer.toString());
			bindIndex = 1;
			stmt.setInt(bindIndex++, queryId);
			stmt.setInt(bindIndex++, groupId);
			stmt.setInt(bindIndex++, queryId);
			stmt.setInt(bindIndex++, groupId);
			bindPROPIDs(stmt, bindIndex, includePROPIDs, excludePROPIDs);
			stmt.execute();
			stmt.close();			
		}
		finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
	}
	
	/**
	 * Given a currenly populated CMTMPCOPYIDS for a specified group,
	 * updates a particular reference table (passed via the constructor)
	 * by correcting the REFCMID column based on CMTMPCOPYIDS.
	 * Unlike copyCorrectedReferences, updateCorrectedReferences will not
	 * add references to or from CMIDs that have no existing references.
	 * 
	 * The includePROPIDs and excludePROPIDs arrays should be mutually
	 * exclusive.  Callers should specify one or the other.  To operate on
	 * all row, specify both arrays as null.
	 * 
	 * This method is appropriate for correcting existing references.  To
	 * copy objects with references, use copyCorrectedReferences.
	 * 
	 * @param con
	 * @param includePROPIDs
	 * @param excludePROPIDs
	 * @param tempTableId 
	 * @throws SQLException
	 */
	public void updateCorrectedReferences(CMDbConnection con,
										  int[] includePROPIDs, int[] excludePROPIDs, CMDbTempTableId tempTableId) throws SQLException, CMException
	{
		final ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		setColumnNames(con);
		if (columnNames_ == null) {
			throw new IllegalStateException(getTableName() + " is not a reference table");
		}
		int queryId = tempTableId.getId();
		setCMTMPCOPYIDSTableName(con);
		PreparedStatement stmt = null;
		PreparedStatement deleteStmt = null;
		StringBuffer buffer = new StringBuffer(400);

		try	{
			// First delete target CMIDs which are also source CMIDs in the
			// same GroupID of CMTMPCOPYIDS from CMTMPCOPYIDS.  This prevents
			// multiple copy operations to the same target while the original
			// references to the target are corrected to the last source
			// copied to the given target.
			buffer.setLength(0);
			sqlGenerator.appendDeleteFromCMTMPCOPYIDSForTargetCMIDAndQueryID(CMTMPCOPYIDSTable_, buffer);
			deleteStmt = con.prepareStatement(buffer.toString());
			deleteStmt.setInt(1, queryId);
			// The delete statement takes the query id in two places.
			deleteStmt.setInt(2, queryId);
			deleteStmt.execute();
			deleteStmt.close();
		
			// Second, correct the necessarily existing references.
			buffer.setLength(0);				
			int bindQueryIdTimes = 0;
			StringBuffer addCondition = new StringBuffer(300);

			appendPROPIDsConditions(con, addCondition, getTableName(),
					 includePROPIDs, excludePROPIDs);

			sqlGenerator.appendUpdateJoinWithCMTMPCOPYIDS(getTableName(), CMTMPCOPYIDSTable_, buffer);
			if (addCondition.length() > 0) {
				buffer.append(sqlGenerator.createAndSql());
				buffer.append(addCondition);
			}
			// The update join uses the query id in three places and never the group id.
			bindQueryIdTimes = 3;		

			stmt = con.prepareStatement(buffer.toString());
			int bindIndex = 1;
			// Bind the query id three times, then the PROPIDs from index 4.
			for (int i = 0; i < bindQueryIdTimes; ++i) {
				stmt.setInt(bindIndex++, queryId);
			}
			bindPROPIDs(stmt, bindIndex, includePROPIDs, excludePROPIDs);
			stmt.execute();
			stmt.close();			
		}
		finally {
			CMDbStoreUtil.safeCloseStatement(deleteStmt);
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
	}
		
	/**
	 * Delete the CMTMPCOPYIDS rows of a query.
	 * @param con  database connection.
	 * @param tempTableId  temp table identifier providing the query ID of CMTMPCOPYIDS.
	 */
	public static void deleteCopyCMIDs(CMDbConnection con, CMDbTempTableId tempTableId) throws SQLException {

		final ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		setCMTMPCOPYIDSTableName(con);
		PreparedStatement stmt = null;

		try {
			StringBuffer deleteSQL = new StringBuffer();
			
			sqlGenerator.appendDeleteFromCMTMPCOPYIDSByQueryID(CMTMPCOPYIDSTable_, deleteSQL);
			stmt = con.prepareStatement(deleteSQL.toString());
			stmt.setInt(1, tempTableId.getId());
			stmt.execute();
			stmt.close();
		
		}
		finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
		}		
	}

	/**
	 * Runs only once per instance; the result, including null, is cached even when the lookup
	 * finds no reference table.
	 */
	private void setColumnNames(CMDbConnection con) throws SQLException {
		if (columnNamesSet_) {
			return;
		}
		columnNamesSet_ = true;
		
		String[] colNames = CMDbStoreFactory.getColumnNamesOfTable(getTableName(), con.getConnection());
		
		if (colNames == null || colNames.length < 2) {
			// Definitely not a reference table (has to have CMID and REFCMID).
			columnNames_ = null;
			return;
		}
		
		// Copy column names over, skipping CMID and REFCMID.
		// Note that PROPIDS is not necessarily present. 
		boolean bCMID = false, bREFCMID = false;
		// Sized for all columns but CMID and REFCMID, so a table with only one of them leaves a
		// slot empty; it is then set to null below.
		columnNames_ = new String[colNames.length - 2];
		int count = 0;
		for (int i = 0; i < colNames.length; ++i) {
			String columnName = colNames[i];
			if (columnName.equalsIgnoreCase("CMID")) {
				bCMID = true;
			} else if (columnName.equalsIgnoreCase("REFCMID")) {
				bREFCMID = true;
			} else {
				columnNames_[count++] = columnName;
				if (columnName.equalsIgnoreCase("PROPID")) {
					hasPROPIDColumn_ = true;
				}
			}
		}
		
		// We're not dealing with a reference table if both CMID and REFCMID
		// weren't found, so set columnNames_ to null to indicate that fact.
		if(bCMID == false || bREFCMID == false) 
			columnNames_ = null;
	}
	
	/**
	 * The name is static and set once, from the first connection's DBMS prefix, and then shared by
	 * every instance.
	 */
	private static void setCMTMPCOPYIDSTableName(CMDbConnection con) {
		if(CMTMPCOPYIDSTable_ != null)
			return;
			
		CMTMPCOPYIDSTable_ = con.getSqlGenerator().createTemporaryTablePrefix(con.getDbms()) + "CMTMPCOPYIDS";			
	}

	private void appendPROPIDsConditions(CMDbConnection con,
			StringBuffer addCondition, String alias,
			int[] includePROPIDs, int[] excludePROPIDs) {
		final ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
		// Without a PROPID column no condition is added, and bindPROPIDs binds nothing to match.
		if (hasPROPIDColumn_ == false || (includePROPIDs == null && excludePROPIDs == null)) {
			// Don't generate a PROPID look-up if table reference table doesn't
			// have PROPID column.
		} else {
			if (alias != null) {
				addCondition.append(alias);
				addCondition.append(sqlGenerator.createAliasSeparator());
			}
			addCondition.append("PROPID");
			// When both lists are given, include wins and exclude is ignored; a condition and its
			// binds must stay in step.
			if (includePROPIDs != null) {
				appendInBindVariables(con, addCondition, includePROPIDs.length);
			} else if (excludePROPIDs != null) {
				appendNotInBindVariables(con, addCondition, excludePROPIDs.length);
			}
		}
	}

	private int bindPROPIDs(PreparedStatement stmt, int bindIndex,
								int[] includePROPIDs, int[] excludePROPIDs)
							throws SQLException {
		if (hasPROPIDColumn_ == false) {
			// Bind nothing if the correcting PROPIDs if table doesn't
			// have PROPID column.
		} else {
			if (includePROPIDs != null) {
				for (int i = 0; i < includePROPIDs.length; ++i) {
					stmt.setInt(bindIndex++, includePROPIDs[i]);
				}
			} else if (excludePROPIDs != null) {
				for (int i = 0; i < excludePROPIDs.length; ++i) {
					stmt.setInt(bindIndex++, excludePROPIDs[i]);
				}
			}
		}
		// Returns the next free bind index.
		return bindIndex;
	}
	
	//
	// Members.
	//

	// The table in which the copy ids are stored
	static String CMTMPCOPYIDSTable_;
	
	// The reference table columns other than CMID and REFCMID.
	private String[] columnNames_;

	// A boolean indicate whether the table passed into
	// the constructor has a PROPID column or not.
	private boolean hasPROPIDColumn_;
	
	// A boolean indicate whether or not the column names
	// have been set (or have attempted to have been set).
	private boolean columnNamesSet_;
}
