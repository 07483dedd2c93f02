/*
 * Queries and repairs object references held in the store's property tables. Each table is
 * identified by its position in the property-set table list, and per-class BitSets mark which
 * tables can reference that class. findReferencedObjects reports which of a set of IDs are
 * referenced, and getUnreferencedObjects lists the objects of a class that no such table
 * references. deleteInconsistentReferences removes reference rows pointing at IDs absent from
 * CMOBJECTS. Each method builds SQL text by hand and runs it on the store's connection, sending
 * SQLExceptions to CMDbStoreExceptionUtil.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIntList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;

public class CMDbStoreIDReferencesUtil {

	/**
	 * Returns the distinct subset of objectIDs that appear as REFCMID in any property table
	 * referencing the selected classes, or in any table referencing any class when selectedClasses
	 * is null. It returns null when the input is empty, no table qualifies or nothing matches.
	 */
	public int[] findReferencedObjects(CMDbStore store, int[] objectIDs,
			CMObjectClass[] selectedClasses) throws CMException {
		if (objectIDs.length == 0) {
			return null;
		}

		int[] referencedObjects = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		CMDbConnection con = store.getConnection();

		try {
			ArrayList<String> propTables = getPropertyTables(store);

			// Bit i stands for propTables entry i; OR-ing each class's set gives every table that
			// can point at any of the chosen classes.
			BitSet referenceToSelectedClassesTables = new BitSet(propTables
					.size());

			if (selectedClasses != null) {
				for (int k = 0; k < selectedClasses.length; k++) {
					ICMDbObjectClass objectClass = (ICMDbObjectClass) selectedClasses[k];
					referenceToSelectedClassesTables.or(objectClass
							.getReferenceToThisClassTables());
				}
			} else {
				CMDbObjectClasses objectClasses = (CMDbObjectClasses) store
						.getObjectClasses();
				for (int i = 0; i < objectClasses.size(); i++) {
					ICMDbObjectClass objectClass = objectClasses.get(i);
					referenceToSelectedClassesTables.or(objectClass
							.getReferenceToThisClassTables());
				}
			}

			CMDbStoreDMLDef dmlDef = new CMDbStoreDMLDef("");
			CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfo = dmlDef
					.constructWhereCMIDs(con, objectIDs, "r.REFCMID", true,
							true);

			String whereCMIDs = whereCMIDsInfo.whereClause_;
			String joinWhereCMIDs = whereCMIDsInfo.fromClause_;

			// Capacity 10 covers the fixed text: " r " is 3 characters and " where " is 7.
			StringBuffer restOfStatement = new StringBuffer(10
					+ joinWhereCMIDs.length() + whereCMIDs.length());
			restOfStatement.append(" r ");
			restOfStatement.append(joinWhereCMIDs);
			restOfStatement.append(" where ");
			restOfStatement.append(whereCMIDs);

			StringBuffer completeStmt = new StringBuffer();
			int numSelect = 0;
			// Builds one select per qualifying table, joined by union, each with the same alias
			// and CMID restriction. For example, tables A and C give "select r.REFCMID from A r
			// ... where ... union select r.REFCMID from C r ...".
			for (int i = 0; i < propTables.size(); i++) {
				if (referenceToSelectedClassesTables.get(i)) {
					if (numSelect > 0) {
						completeStmt.append(" union ");
					}
					completeStmt.append("select r.REFCMID from ");
					completeStmt.append(propTables.get(i));
					completeStmt.append(restOfStatement);
					++numSelect;
				}
			}
			if (numSelect == 0) {
				return null;
			}

			CMIntList objectList = new CMIntList();

			statement = con.prepareStatement(completeStmt.toString());
			int bindOffset = 1; // JDBC indexing
			// Every select carries its own copy of the restriction's parameters, so they are bound
			// once per select, each call continuing from the offset the previous call returned.
			for (int i = 0; i < numSelect; i++) {
				bindOffset = CMDbStoreDMLDef.bindWhereCMIDsInfo(bindOffset,
						statement, objectIDs, whereCMIDsInfo);
			}

			rs = statement.executeQuery();
			while (rs.next()) {
				int objectID = rs.getInt(1);
				// The contains check keeps the list free of duplicates, in first-seen order.
				if (objectList.contains(objectID) == false) {
					objectList.add(objectID);
				}
			}
			if (objectList.size() != 0) {
				referencedObjects = objectList.toArray();
			}
		} catch (SQLException ex) {
			// The shared handler rolls back, classifies and always throws; any other failure is
			// wrapped with the same message key.
			CMDbStoreExceptionUtil.handleSQLException(con, ex,
					"cmFailedSelectReferenceTables");
		} catch (Exception ex) {
			throw new CMException(ex, "cmFailedSelectReferenceTables");
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
				}
			}
		}

		return referencedObjects;

	}

	/**
	 * Returns the IDs of objects of class cls whose CMID appears in no reference-capable property
	 * table, or null when no object qualifies. Those tables come from the reference sets of all
	 * classes, not only the sets pointing at cls.
	 */
	public int[] getUnreferencedObjects(CMStore store, CMObjectClass cls)
			throws CMException {

		CMIntList notReferencedObjectArray = new CMIntList();
		Statement statement = null;
		Statement oracleStatement = null;
		ResultSet rs = null;
		CMDbConnection dbConnection = ((CMDbStore) store).getConnection();
		ICMDbStoreSqlGenerator sqlGenerator = dbConnection.getSqlGenerator();
		try {
			StringBuffer completeStmt = new StringBuffer();
			ArrayList<String> propTables = getPropertyTables(store);
			BitSet classRefTables = getReferenceTables((CMDbStore) store,
					propTables);

			String tempTable = null;
			int queryId = -1;
			// results are collected in a temporary table first on this database
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
				queryId = dbConnection.getTmpTableId().getId();
				tempTable = sqlGenerator
						.createTemporaryTablePrefix(CMDbConnection.dbms_)
						+ "CMTMPIDS";
				completeStmt.append("insert into ");
				completeStmt.append(tempTable);
				completeStmt.append(" (QUERYID, CMID) ");

				// The ALL_ROWS hint is added only when vendor hints are enabled and the reported
				// DBMS version is below 10.
				if (AdvancedSettings.DBVENDORHINTSENABLED
						&& CMDbConnection.getDbmsInfo().getDbmsVer() < 10) {
					completeStmt.append("select /*+ ALL_ROWS */ ");
				} else {
					completeStmt.append("select ");
				}

				completeStmt.append(queryId);
				completeStmt.append(",o.CMID from CMOBJECTS o where o.CLASSID =");
			} else {
				completeStmt.append("select o.CMID from CMOBJECTS o where o.CLASSID =");
			}
			completeStmt.append(cls.getID());
			// Each qualifying table adds a NOT IN subquery. With tables A and B and a class ID of
			// 7 this gives "... o.CLASSID =7 and o.CMID not in (select REFCMID from A) and o.CMID
			// not in (select REFCMID from B)".
			completeStmt.append(" and o.CMID not in (");
			boolean firstSelect = true;
			for (int i = 0; i < propTables.size(); i++) {
				if (classRefTables.get(i)) {
					if (firstSelect == false) {
						completeStmt.append(") and o.CMID not in (");
					}
					completeStmt.append("select REFCMID from ");
					completeStmt.append(propTables.get(i));
					firstSelect = false;
				}
			}
			// With no reference table the method returns null rather than every object of the
			// class.
			if (firstSelect == true) {
				return null;
			}
			completeStmt.append(")");

			String completeStmtString = completeStmt.toString();

			statement = dbConnection.createStatement();
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
				oracleStatement = dbConnection.createStatement();
				oracleStatement.execute(completeStmtString);
				completeStmtString = "select CMID from "
						+ tempTable + " where QUERYID="
						+ String.valueOf(queryId);
				// Fetch size 1000 applies only to reading back the temporary table on Oracle.
				statement.setFetchSize(1000);
			}

			rs = statement.executeQuery(completeStmtString);
			while (rs.next()) {
				int objectID = rs.getInt(1);
				notReferencedObjectArray.add(objectID);
			}
		} catch (SQLException ex) {
			CMDbStoreExceptionUtil.handleSQLException(dbConnection, ex,
					"cmFailedSelectReferenceTables");
		} catch (Exception ex) {
			throw new CMException(ex, "cmFailedSelectReferenceTables");
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException ex) {
				}
			}
			if (statement != null) {
				try {
					statement.close();
					statement = null;
				} catch (SQLException ex) {
				}
			}
			if (oracleStatement != null) {
				try {
					oracleStatement.close();
					oracleStatement = null;
				} catch (SQLException ex) {
				}
			}
		}

		if (notReferencedObjectArray.size() != 0) {
			return notReferencedObjectArray.toArray();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<String> getPropertyTables(CMStore store) {
		CMDbPropertySets propSets = (CMDbPropertySets) store.getPropertySets();
		return propSets.getTables();
	}

	/**
	 * Unions the reference-table sets of all object classes, whatever class the caller is
	 * interested in.
	 */
	private static BitSet getReferenceTables(ICMDbStore store,
			ArrayList<String> propTables) {
		BitSet classRefTables = new BitSet(propTables.size());
		ICMDbObjectClasses objectClasses = store.getICMDbObjectClasses();

		for (int i = 0; i < objectClasses.size(); i++) {
			ICMDbObjectClass objectClass = objectClasses
					.get(i);
			classRefTables.or(objectClass.getReferenceToThisClassTables());
		}
		return classRefTables;
	}

	/**
	 * For each reference-capable table, deletes the rows whose REFCMID matches no CMID in
	 * CMOBJECTS, and returns the summed update counts.
	 */
	public int deleteInconsistentReferences( ICMDbStore store ) throws CMException {

	    int numberOfDeletedRows = 0;
		ICMDbConnection dbConnection = store.getICMDbConnection();
		ICMDbStoreSqlGenerator sqlGenerator = dbConnection.getSqlGenerator();
		Statement statement = null;
		try {
			StringBuffer completeStmt = new StringBuffer();
			ArrayList<String> propTables = getPropertyTables(store);
			BitSet classRefTables = getReferenceTables(store, propTables);

			statement = dbConnection.createStatement();
			for (int i = 0; i < propTables.size(); i++) {
				if (classRefTables.get(i)) {
					// The buffer and the single Statement are reused for every table; setLength(0)
					// drops the previous table's SQL.
					completeStmt.setLength(0);
					completeStmt.append(sqlGenerator.createDeleteFromTableSql( propTables.get(i) ));
					completeStmt.append(sqlGenerator.createWhereSql());
					// ENABLE_NOT_EXIST_SQL_OPTIMIZATION chooses between "REFCMID not in (select
					// ...)" and a correlated "not exists (select ... WHERE CMOBJECTS.CMID =
					// T.REFCMID)". Both forms end with the closing bracket below.
					if( !AdvancedSettings.ENABLE_NOT_EXIST_SQL_OPTIMIZATION) {
						completeStmt.append("REFCMID");
						completeStmt.append(sqlGenerator.createNotInSql());
						completeStmt.append(sqlGenerator.createOpeningBracket());
						completeStmt.append(sqlGenerator.createSelectCMIDFromCMOBJECTSSql());
					} else {
						completeStmt.append(sqlGenerator.createNotExistsSql());
						completeStmt.append(sqlGenerator.createOpeningBracket());
						completeStmt.append(sqlGenerator.createSelectCMIDFromCMOBJECTSSql());
						completeStmt.append(" WHERE CMOBJECTS.CMID = " + propTables.get(i) + ".REFCMID");
					}
					completeStmt.append(sqlGenerator.createClosingBracket());

					String completeStmtString = completeStmt.toString();
					numberOfDeletedRows += statement.executeUpdate(completeStmtString);
				}
			}
		} catch (SQLException ex) {
			handleSQLException(dbConnection, ex);
		} catch (Exception ex) {
			throw new CMException( ex, "cmStoreUnexpected" );
		} finally {
			if (statement != null) {
				try {
					statement.close();
					statement = null;
				} catch (SQLException ex) {
				}
			}
		}
		return numberOfDeletedRows;
	}

	/**
	 * Protected so subclasses can change how SQL failures are reported; this version always throws
	 * through the shared handler with cmStoreUnexpected.
	 */
	protected void handleSQLException(ICMDbConnection dbConnection, SQLException ex) throws CMException {
		CMDbStoreExceptionUtil.handleSQLException(dbConnection, ex, "cmStoreUnexpected" );
	}
}
