/*
 * Finds and repairs inconsistencies between the object table CMOBJECTS, its property tables and
 * CMSTOREIDS. checkConsistency runs a DBMS-specific script that fills a temporary table and
 * reports its rows grouped by INCONSISTENCY code. checkInternalInconsistencies runs several
 * read-only queries for orphaned CMIDs, junk rows, missing rows, circular parent chains and null
 * or duplicate store IDs, then rolls back. repairInternalInconsistencies deletes, inserts and
 * regenerates data inside one transaction and commits it. Every per-table step reads the static
 * propertyTables_ list, so initialize() must run before any of them. Findings are chained into
 * CMException detail objects through addDetails and then wrapped by getHighLevelError with a count
 * and a table list.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.util.CMInt;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 *<p>
 * This class performs database consistency checking  tasks.
 * </p>
 */

public class CMDbStoreConsistency extends CMDbStoreDMLDef
{
	/**
	 * Connection used for every statement and transaction in this class, including the script run
	 * by checkConsistency.
	 */
	private CMDbConnection con_;
	/**
	 * Tables that checkMissingRows and addMissingRows skip through isMissingCmidAllowed. The match
	 * is exact and case-sensitive against names from the property table list. checkMissingCMIDs
	 * and deleteJunkRowsForMissingCMIDs still process these tables.
	 */
	final private static HashSet<String> TABLES_CAN_HAVE_MISSING_CMID=new HashSet<String>(Arrays.asList
	(
		new String[] 
			{	"CMOBJPROPS13",
				"CMOBJPROPS3",
				"CMOBJPROPS39",
				"CMREFNOORD1",
				"CMREFORD1",
				"CMREFORD2",
				"CMREFNOORD2",
				"CMOBJPROPS33",
				"CMOBJPROPS69",
				"CMVIEWED",
				"CMTAGS"
			}
	));
	
	/**
	 * Static, so it is shared by all instances. Once it is true, initialize() returns at once and
	 * propertyTables_ is loaded only once, unless setInitialize clears the flag.
	 */
	private static boolean bInitialized_ = false;
	/**
	 * 
	 * List of tables to be checked for missing rows.
	 * 
	 */
	private static List<String> propertyTables_ = null;
	/**
	 * When true, getChildParentIDs returns the map given to setChildParentIDs instead of querying
	 * CMOBJECTS.
	 */
	private boolean useVirtualDB=false;
			
	/**
	 * @param con
	 */
	public CMDbStoreConsistency(CMDbConnection con)
	{
		// The DML target name is the DBMS's temporary-table prefix followed by CMCHECKCONSISTENCY.
		super(con.getSqlGenerator().createTemporaryTablePrefix(con.getDbms()) + "CMCHECKCONSISTENCY");
		con_ = con;
		
	}

	/**
	 * <p>
	 * Creates temporary table CMCHECKCONSISTENCY 
	 * and populate it with inconsistent CMIDs.
	 * </p>
	 * 
	 * @return a CMException instance 
	 * with aggregated details about inconsistent CMIDs.
	 * 
	 * @throws CMConfigurationException when an unexpected SQLException is encountered.
	 */
	public CMException checkConsistency()  throws CMConfigurationException {
		// Stays null when no flagged rows exist, so a null return means the check found nothing.
		CMException details = null; 
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			// Sybase runs without an explicit transaction. The finally block tests the same
			// condition, so every begin here is matched by a rollback and nothing from this method
			// is committed on other DBMSs.
			if (CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE)
			{
				con_.beginTransaction();
			}
			// The script is chosen by the name dbCheckConsistency together with the current DBMS
			// info.
			File scriptFile = CMDbStoreFactory.getScriptManager().getScriptFile("dbCheckConsistency", CMDbConnection.getDbmsInfo());
			// Runs the script on the raw JDBC connection behind con_, before the count queries
			// that read tableName_.
			CMDbStoreFactory.executeScript(con_.getConnection(), scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", true, false, null);
			stmt = con_.createStatement();

			// count rows flagged with inconsistency types 1, 3 and 4
			rs = stmt.executeQuery("select count(*) from " + tableName_ + " where INCONSISTENCY in (1,3,4)");

			// A count query returns one row. If no row comes back, the method raises
			// cmStoreUnexpected instead of reporting zero.
			if (rs.next()) 
			{
				int count = rs.getInt(1);
				// A zero count adds nothing. This aggregate detail carries a null class name,
				// unlike the per-class details below.
				if (count > 0) 
					details = addInconsistencyDetailCMID(details, "cmInconsistentCMID", count, null);
			}
			else
				throw new CMConfigurationException("cmStoreUnexpected");
			// Closing the statement also closes its ResultSet under JDBC, so the variables can be
			// reused for the next query.
			CMDbStoreUtil.safeCloseStatement(stmt);

			// count rows flagged with inconsistency type 2, grouped by class name
			stmt = con_.createStatement();
			// The outer joins keep flagged CMIDs that have no CMOBJECTS or CMCLASSES match. Such
			// rows group under a null NAME and are reported with a null className.
			rs = stmt.executeQuery("select count(*), l.NAME from " + tableName_ + " c " +
					"left outer join CMOBJECTS o on c.CMID=o.CMID " +
					"left outer join CMCLASSES l on l.CLASSID=o.CLASSID " +
					"where c.INCONSISTENCY=2 group by l.NAME");
			while (rs.next()) 
			{
				int count = rs.getInt(1);
				if (count > 0) {
					String className = rs.getString(2);
					details = addInconsistencyDetailCMID(details, "cmInconsistentCMID", count, className);
				}
			}
			CMDbStoreUtil.safeCloseStatement(stmt);
			
			// if any inconsistent data was found, dump the table into an audit message
			if (details != null) 
			{
				// Runs only when some detail was recorded. It writes every row of the temporary
				// table, not only rows of the counted types, as fixed-width text.
				stmt = con_.createStatement();
				rs = stmt.executeQuery("select * from " + tableName_);
				StringBuffer buffer = new StringBuffer();
				// The header row of column names is written once, before the first data row.
				boolean bFirstRecord = true;
				ResultSetMetaData metaData = null;
				while (rs.next()) {
					// get first record metadata details
					if (bFirstRecord) {
						// If reading metadata fails, metaData stays null and the loop below falls
						// back to three unpadded columns.
						try 
						{
							buffer.append("\r\n");
							metaData = rs.getMetaData();
							for (int i = 1; i <= metaData.getColumnCount(); i++) 
							{
								String name = metaData.getColumnName(i);
								int size = metaData.getColumnDisplaySize(i);
								appendString(buffer, name, size);
							}
						}
						catch (Exception e) 
						{
							// ignore, the values are still written below
						}
					}
					buffer.append("\r\n");
					// Example: if metadata failed, each row prints columns 1 to 3 with size -1,
					// which means no truncation and no padding.
					int columnCount = (metaData != null) ? metaData.getColumnCount() : 3;
					for (int i = 1; i <= columnCount; i++) {
						Object columnValue = rs.getObject(i);
						// SQL NULL values are written as the literal text null so the columns stay
						// aligned.
						String valueString = (columnValue != null) ? columnValue.toString() : "null";
						int size = (metaData != null) ? metaData.getColumnDisplaySize(i) : -1;
						appendString(buffer, valueString, size);
					}
					bFirstRecord = false;
				}
				CMDbStoreUtil.safeCloseStatement(stmt);
				// The whole dump travels as the single parameter named details of the
				// cmInconsistentCSInfo audit message.
				CMIndications.Audit_Message_FreeFormText(
											"cmInconsistentCSInfo", 
											new CMException.Parm[] { new CMException.Parm("details", buffer.toString()) }, 
											50000,
											"UpgradeDetails", 
											"ContentManagerService", 
											"", 
											"Info", 
											null);
			}
		}
		catch (SQLException ex) 
		{
			// The finally block still closes the statement and rolls back before this exception
			// leaves the method.
			throw new CMConfigurationException(ex, "cmStoreUnexpected");
		}
		finally 
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
			if (CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE) 
			{
				try 
				{
					// Rollback failures are swallowed so they cannot replace the result or the
					// exception already in flight.
					con_.rollbackTransaction();
				}
				catch (Exception ex) 
				{
					; // swallow
				}
			}
		}
		return details;
	}

	/**
	 * <p>Performs the consistency check on startup.
	 * The stored startup action is deleted afterwards unless it is set to run always.
	 *   
	 * @throws CMConfigurationException if the check fails
	 *   
	 * @throws CMException if the check fails
	 */
	public void performConsistencyCheckAtStartup() throws CMConfigurationException, CMException {
		// The startup action comes from CMDbStoreConsistencyUtil and tells whether to skip, check
		// or fix.
		CMDbStoreConsistencyUtil.Action action = CMDbStoreConsistencyUtil.getConsistencyCheckActionAtStartup();
		// The stored action is deleted only when a check actually ran and the action is not marked
		// always. A none action returns false and leaves it stored.
		if (performConsistencyCheck(action, "StartService")) {
			CMDbStoreConsistencyUtil.deleteAction(con_);
		}
	}
	
	/**
	 * <p>Performs the consistency check during upgrade.
	 *   
	 * @throws CMConfigurationException if the check fails
	 *   
	 * @throws CMException if the check fails
	 */
	public void performConsistencyCheckAtUpgrade() throws CMConfigurationException, CMException {
		// The result is ignored, so an upgrade run never deletes the stored action.
		CMDbStoreConsistencyUtil.Action action = CMDbStoreConsistencyUtil.getConsistencyCheckActionAtUpgrade();
		performConsistencyCheck(action, "Upgrade");
	}
	
	/**
	 * <p>Performs the consistency check of the type passed by the Action param.
	 *  To be used to perform different types of consistency checks.
	 * 
	 * @param action the type of check (on startup or upgrade) specified via Action instance  
	 * @param ipfOperation used for logging IPF messages - indicates whether the check is being done at startup or upgrade
	 * 
	 * @return true if a check was run and the action is not set to run always, false otherwise
	 * 
	 * @throws CMConfigurationException in case of any errors: 
	 * 			SQLException 
	 * 			or failure while repairing
	 */
	private boolean performConsistencyCheck(CMDbStoreConsistencyUtil.Action action, String ipfOperation) throws CMConfigurationException, CMException
	{
		// A none action returns before any audit message is written.
		if (action.isNoneAction()) {
			// none: never run consistency check at upgrade/startup
			return false;
		}
		
		// generate IPF message indication start
		CMIndications.Audit_Message_FreeFormText(
				"cmConsistencyCheckStart", 
				null, 
				50000,
				ipfOperation,
				"ContentManagerService", 
				"", 
				"Info", 
				null);
		

		boolean bInconsistent = false;
		List<?> errors = null; 
		// If the action is neither check nor fix, errors stays null and only the start and end
		// messages are written.
		if (action.isCheckAction()) {
			errors = checkInternalInconsistencies();
		} else if (action.isFixAction()) {
			// The fix path always passes true, so repairs run. The returned list holds reports of
			// what was repaired, and a non-empty list also triggers cmInconsistentCS below.
			errors = repairInternalInconsistencies(true);
		}
		
		if (errors != null && !errors.isEmpty()) {
			for (Object errorObj : errors) {
				// Both producers return List<CMException>, so each element can be cast.
				CMException ex = (CMException) errorObj;
				CMIndications.logException(ex);
			}
			bInconsistent = true;
		}

		// generate error message, if any data found
		if (bInconsistent) {
			CMIndications.Audit_Message_FreeFormText(
					"cmInconsistentCS", 
					null,
					50000,
					ipfOperation, 
					"ContentManagerService", 
					"", 
					"Info", 
					null);
		}

		// generate IPF message indication end
		CMIndications.Audit_Message_FreeFormText(
				"cmConsistencyCheckEnd", 
				null, 
				50000,
				ipfOperation,
				"ContentManagerService", 
				"", 
				"Info", 
				null);
		
		// For example, a check action marked always returns false, and the startup caller keeps
		// the action so it runs again next start.
		return !action.isAlways();
	}
		
	/**
	 * <p>Checks the following internal inconsistencies : 
	 *  checkMissingCMIDs(), checkJunkRows(), checkMissingRows(), 
	 *   checkCircularChildParentCMIDs() and null or duplicate store IDs
	 * </p>
	 * @throws CMConfigurationException in case of any errors: 
	 * 			SQLException 
	 */
	public List<CMException> checkInternalInconsistencies()  throws CMConfigurationException
	{
		// Loads propertyTables_ before any per-table check; otherwise those checks throw
		// IllegalStateException.
		if ( !bInitialized_ ) initialize(); // performs only if needed
		List<CMException> exceptions = new ArrayList<CMException>();
		CMException error = null;
		
		try
		{
			// Non-Sybase runs are wrapped in a transaction that the finally block always rolls
			// back, so every check here only reads.
			if (CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE)
			{
				con_.beginTransaction();
			}
			
			// Maps each orphaned CMID, as a string, to the sorted names of the tables that hold
			// it. Keys sort as strings, so "10" comes before "9".
			TreeMap<String, SortedSet<String>> missingIdsMap = new TreeMap<String, SortedSet<String>>();
			error = checkMissingCMIDs(missingIdsMap);
			collectErrors(exceptions, error);
			
			Set<String> idsToExclude = null;
			// Passes null rather than an empty set when no orphans were found; checkJunkRows
			// accepts either.
			if ( missingIdsMap.size() > 0 )
			{
				idsToExclude = missingIdsMap.keySet();
			}
			// CMIDs already reported as missing from CMOBJECTS are filtered out of the junk-row
			// details.
			error = checkJunkRows(idsToExclude);
			collectErrors(exceptions, error);
			
			error = checkMissingRows();
			collectErrors(exceptions, error);
			
			// Reads CMOBJECTS through its own statement. SQL errors there are logged and produce
			// no report rather than an exception.
			error = checkCircularChildParentCMIDs();
			collectErrors(exceptions, error);
			
			// The getter returns null when no row matches, and checkStoreIDs then returns null.
			error = checkStoreIDs (getObjectsWithNullStoreIDs(), "cmFoundNullData");
			collectErrors(exceptions, error);
			
			error = checkStoreIDs (getObjectsWithNonUniqueStoreIDs(), "cmFoundDuplicateData");
			collectErrors(exceptions, error);
		}
		catch (SQLException ex) 
		{
			throw new CMConfigurationException(ex, "cmStoreUnexpected");
		}	
		finally 
		{
			// Nothing was written, so rolling back only ends the read transaction opened above.
			if (CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE)
			{
				try 
				{
					con_.rollbackTransaction();
				}
				catch (Exception ex) 
				{
					; // swallow
				}
			}
		}
		// An empty list means every check passed.
		return exceptions;
	}
		
	/**
	 * Adds the error only when it is non-null, so the result list holds only real findings.
	 */
	private void collectErrors(List<CMException> exceptions, CMException error)
	{
		if ( error != null )
		{
			exceptions.add(error);
			error = null;
		}
	}

	/**
	 * <p>Repairs the following internal inconsistencies: 
	 *   deleteJunkRowsForMissingCMIDs(), deleteJunkRowsWithCMIDs(), addMissingRows() 
	 *   and null or duplicate store IDs
	 * </p>
	 * @param bFix     true to repair, false to only check
	 * @throws CMConfigurationException in case of any errors: 
	 * 			SQLException 
	 */
	public List<CMException> repairInternalInconsistencies(boolean bFix) throws CMConfigurationException, CMException
	{
		 // With bFix false the call becomes the read-only check, which does its own transaction
		 // handling.
		 if ( !bFix ) 
		 {
			 return checkInternalInconsistencies();
		 }
		 
	 	if ( !bInitialized_ ) initialize(); // performs only if needed
	 	 
		 List<CMException> exceptions = new ArrayList<CMException>();
		 CMException error = null;
		 
		 try 
		 {
			 // Unlike the check path, this opens a transaction on every DBMS, including Sybase.
			 con_.beginTransaction();
	
			// The steps run in this order within one transaction: delete rows whose CMID is absent
			// from CMOBJECTS, delete rows whose object has a class outside the table's set, insert
			// missing rows, then regenerate null and then duplicate store IDs. A
			// CMConfigurationException from any step skips the commit, and all steps are rolled
			// back.
			error = deleteJunkRowsForMissingCMIDs();
			if (error != null) 
			{
				exceptions.add(error);
				error = null;
			}
			
			error =  deleteJunkRowsWithCMIDs();
			if (error != null) 
			{
				exceptions.add(error);
				error = null;
			}
	
			error =  addMissingRows();
			if (error != null) 
			{
				exceptions.add(error);
				error = null;
			}
			
			error =  fixInvalidStoreIDs(getObjectsWithNullStoreIDs(), "cmFixedNullStoreID", "cmFixedTotalNullStoreIDs");
			if (error != null) 
			{
				exceptions.add(error);
				error = null;
			}
			
			error =  fixInvalidStoreIDs(getObjectsWithNonUniqueStoreIDs(), "cmFixedDuplicateStoreID", "cmFixedTotalDuplicateStoreIDs");
			if (error != null) 
			{
				exceptions.add(error);
				error = null;
			}
	
			// Reached only when every step returned normally; addMissingRows logs its own
			// per-table SQL errors and still reaches this commit.
			con_.commitTransaction();
		}
		catch (SQLException ex) 
		{
			throw new CMConfigurationException(ex, "cmStoreUnexpected");
		}  
		finally 
		{
			// Rolls back only while con_ reports an open transaction, for example when an
			// exception skipped the commit.
			if ( con_.inTransaction() )
			{
				try 
				{
					con_.rollbackTransaction();
				}
				catch (Exception ex) 
				{
					;	// swallow										
				}
			}
		}
		return exceptions;
	}
	
	/**
	 * Gives each listed CMID a freshly generated store ID in CMSTOREIDS. The first SQL failure
	 * aborts the remaining updates, and the caller's transaction then rolls back those already
	 * made. A null list yields count 0 and a null result. For duplicates the list holds every row
	 * of a duplicate group, so all rows in the group get new IDs. Example: three CMIDs produce
	 * three chained details and a summary with count 3 and tables [CMSTOREIDS].
	 */
	private CMException fixInvalidStoreIDs (List<CMInt> cmidsWithInvalidStoreIDs, String fixedErrCode,
			                           String totalFixedErrCode) throws CMException
	{
		int count = 0;
		CMException error = null;
		CMException details = null;
		if ( cmidsWithInvalidStoreIDs != null )
		{
			count = cmidsWithInvalidStoreIDs.size();
			Iterator<CMInt> iter = cmidsWithInvalidStoreIDs.iterator();
			while (iter.hasNext())
			{
				int objectID = iter.next().intValue();
				String generatedStoreID = CMDbStore.generateStoreId();
				
				// A new update definition is built for each object and executed against the row
				// keyed by objectID.
				CMDbStoreUpdateDef updateDef = new CMDbStoreUpdateDef("CMSTOREIDS");
				updateDef.addColumn((CMDbProperty) CMProperty.STOREID, generatedStoreID);
				
				try
				{
					updateDef.execute(con_, objectID);
				}
				catch (SQLException ex)
				{
					throw new CMConfigurationException(ex, "cmStoreUnexpected");
				}
				
				// The report shows the new ID upper-cased, the same form the duplicate query
				// compares.
				details = addDetailForRegeneratedStoreID(details, objectID, generatedStoreID.toUpperCase(), fixedErrCode);
			}	
		}
		
		if ( count > 0 )
		{	
			List<String> table = new ArrayList<String>();
			table.add("CMSTOREIDS");
			
			error = getHighLevelError(details, count, table, totalFixedErrCode);
		}
		
		return error;
	}
	
	/**
	 * Adds one cmid/storeID pair to the chain under the given code.
	 */
	private CMException addDetailForRegeneratedStoreID(CMException details, int objectID, String generatedStoreID, String errorCode)
	{
		CMException error = details;
		CMException.Parm[] parms = new CMException.Parm[] 
		{ 
			new CMException.Parm("cmid", Integer.toString(objectID)),
			new CMException.Parm("storeID", generatedStoreID)
		};
		error = addDetails(error, errorCode, parms);
		return error;
	}
	
	/**
	 * Returns the CMIDs whose STOREID is SQL NULL, or null if there are none.
	 */
	private List<CMInt> getObjectsWithNullStoreIDs() throws CMConfigurationException
	{
		StringBuffer selectRows = new StringBuffer();
		selectRows.append("select CMID from CMSTOREIDS");
		selectRows.append(" where STOREID is null");
		
		return getObjectsWithInvalidStoreIDs(selectRows.toString());
	}
	
	/**
	 * Returns every CMID whose STOREID equals another row's STOREID ignoring case. On non-Oracle
	 * DBMSs the SQL reads: select s.CMID from CMSTOREIDS s where UPPER(s.STOREID) in (select
	 * UPPERSTOREIDS.STOREID from (select b.CMID, UPPER(b.STOREID) as STOREID from CMSTOREIDS b) as
	 * UPPERSTOREIDS group by UPPERSTOREIDS.STOREID having COUNT(UPPERSTOREIDS.CMID) > 1). Rows
	 * with a NULL STOREID can form a group but never satisfy IN, so they are left to the null
	 * check.
	 */
	private List<CMInt> getObjectsWithNonUniqueStoreIDs() throws CMConfigurationException
	{
		final String UPPER_STORE_IDS_ALIAS = "UPPERSTOREIDS";
		
		// select upper case STOREIDS
		StringBuffer upperStoreIDSQL = new StringBuffer();
		upperStoreIDSQL.append("select b.CMID, UPPER(b.STOREID) as STOREID");
		upperStoreIDSQL.append(" from CMSTOREIDS b");
		
		// no alias is assigned to the derived table for dbms 2
		boolean isAliasReq = (CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE); 
		String alias = UPPER_STORE_IDS_ALIAS;
		String assignAlias = (isAliasReq) ? "as " + alias : "";
		String aliasPrefix = (isAliasReq) ? alias + "." : ""; 
		
		// select duplicate store IDs (ignoring case)
		StringBuffer duplicateStoreIDSQL = new StringBuffer();
		duplicateStoreIDSQL.append("select ");	
		duplicateStoreIDSQL.append(aliasPrefix).append("STOREID");
		duplicateStoreIDSQL.append(" from");
		duplicateStoreIDSQL.append(" (").append(upperStoreIDSQL).append(") ");
		duplicateStoreIDSQL.append(assignAlias);
		duplicateStoreIDSQL.append(" group by ").append(aliasPrefix).append("STOREID");
		// Example: STOREIDs "ab1" and "AB1" both become "AB1", the group count is 2, and both
		// CMIDs are returned.
		duplicateStoreIDSQL.append(" having COUNT(").append(aliasPrefix).append("CMID").append(") > 1");

		StringBuffer cmidSQL = new StringBuffer();
		cmidSQL.append("select s.CMID from CMSTOREIDS s");
		cmidSQL.append(" where UPPER(s.STOREID) in");
		cmidSQL.append(" (").append(duplicateStoreIDSQL).append(")");
		
		return getObjectsWithInvalidStoreIDs(cmidSQL.toString());
	}
	
	/**
	 * Runs the given single-column CMID query and returns a list of CMInt values. It returns null
	 * rather than an empty list when no rows match, and callers test for null.
	 */
	private List<CMInt> getObjectsWithInvalidStoreIDs(String selectRows) throws CMConfigurationException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CMInt> objectIDsWithInvalidStoreIDs = null;
		
		try
		{
			stmt = con_.prepareStatement(selectRows);
			rs = stmt.executeQuery();
			
            while (rs != null && rs.next() )
            {
                int CMID = rs.getInt(1);
                if ( objectIDsWithInvalidStoreIDs == null )
                {
                	objectIDsWithInvalidStoreIDs = new ArrayList<CMInt>();
                }
                objectIDsWithInvalidStoreIDs.add(new CMInt(CMID));
            }
		}
		catch ( SQLException ex ) 
		{
            throw new CMConfigurationException(ex, "cmStoreUnexpected");
		}
		finally
		{
			// Closing the statement also releases its ResultSet.
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
		return objectIDsWithInvalidStoreIDs;
	}
	
	/**  
	 *  Initializes property tables list and table class IDs map
	 * */
	private void initialize() throws CMConfigurationException
	{
		// Callers check the flag too, but the guard here keeps a direct call from reloading the
		// list.
		if ( bInitialized_ ) return;
	 	
		// Every per-table check and repair iterates this list.
		propertyTables_ = CMDbStoreMetadataUtil.getPropertyTablesList();		
		getTablesMap(); // just to initialize the tables map in CMDbStoreMetadataUtil
		
		bInitialized_ = true;
	}
	
	/**
	 * Checks missing CMIDS in table CMOBJECTS corresponding to the
	 * CMIDS from other property tables.  
	 * 
	 * @param missingIDsMap , the map of CMIDs to the names of property tables,
	 * this map will contains CMIDs which are missing in CMOBJECTS but exists in property tables.
	 *  
	 * @throws CMConfigurationException in case of any errors: 
	 * 			SQLException
	 */
	private CMException checkMissingCMIDs(Map<String, SortedSet<String>> missingIDsMap) 
			throws CMConfigurationException {
		
		// Requires initialize() to have run.
		if ( propertyTables_ == null )
		{
			throw new IllegalStateException("propertyTables is not initialized.");
		}
		
		CMException error = null;
		CMException details = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		// A null argument is replaced by a local map, so the caller still gets the error but not
		// the collected IDs.
		if (missingIDsMap == null)
			missingIDsMap = new TreeMap<String, SortedSet<String>>();
		
		Iterator<String> iter = propertyTables_.iterator();
		try
		{
			while (iter.hasNext()) 
			{
				String sTable = iter.next();
				// Per-table list used only for this table's detail entry. A CMID held by several
				// rows of one table appears here once per row but only once as a map key.
				List<String> missingIDs = new ArrayList<String>();
				String selectRows = getMissingCMIDsSelectStmt(sTable);
				
				stmt = con_.createStatement();
				rs = stmt.executeQuery(selectRows);
				while (rs.next()) 
				{
					int CMID = rs.getInt(1);
					String sKey = String.valueOf(CMID);
					missingIDs.add(sKey);
					// Example: CMID 42 orphaned in CMOBJPROPS3 and CMOBJNAMES ends up as "42"
					// mapped to {CMOBJNAMES, CMOBJPROPS3}.
					if (missingIDsMap.containsKey(sKey)) 
					{
						Set<String> tables = missingIDsMap.get(sKey);
						tables.add(sTable);
					}
					else
					{
						SortedSet<String> tables = new TreeSet<String>();
						tables.add(sTable);
						missingIDsMap.put(sKey, tables);
					}
				}
				
				if ( missingIDs.size() > 0 )
				{
					details = addDetailForCheckMissingIDInCMOBJS (details, missingIDs, sTable);
				}	
				
				// Closes each table's statement before the next one is created; the finally block
				// covers the statement left open by an exception.
				CMDbStoreUtil.safeCloseStatement(stmt);
			}	
		}
		catch (SQLException ex) 
		{
			throw new CMConfigurationException(ex, "cmStoreUnexpected");
		}
		finally 
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
		}

		if ( missingIDsMap.size() > 0 )
		{
			// Counts distinct orphaned CMIDs, not rows. In the example above, CMID 42 counts once.
			int count = missingIDsMap.size();
			List<String> tables = new ArrayList<String>();
			// The summary names CMOBJECTS as the table in which the CMIDs are missing.
			tables.add("CMOBJECTS");
			error = getHighLevelError(details, count, tables, "cmFoundMissingCMIDs");
		}	
		
		return error;
	}
	/**
	 * Checks for junk rows in the property tables,
	 *  i.e. rows whose object in CMOBJECTS has a CLASSID
	 *  that does not belong to the table.
	 * 
	 * @param cmIDsToExclude, list of CMIDs to exclude from checking (for e.g. indeterminate cmIDs).
	 * 
	 * @throws CMConfigurationException in case of any errors: 
	 * SQLException, 
	 * initialization exception
	 */
	private CMException checkJunkRows(Set<String> cmIDsToExclude) throws CMConfigurationException
	{
		// Requires initialize() and a tables-map entry for every listed table.
		if(propertyTables_ == null)
		{
			throw new IllegalStateException("propertyTables_ is not initialized.");
		}
		ResultSet rs = null;
		PreparedStatement stmt = null;
		CMException error = null;
		
		try 
		{
			int rowsCount = 0;
			List<String> tablesHasJunk =new ArrayList<String>();
			
			CMException details = null;
			Iterator<String> tablesIt = propertyTables_.iterator();
			while ( tablesIt.hasNext() )
			{
				String tableName = tablesIt.next();
				Map<String, SortedSet<String>> tablesMap = getTablesMap();
				SortedSet<String> tableClassIds = tablesMap.get(tableName);
				
				// One placeholder per class ID of the table. The IDs are stored as strings and are
				// parsed to int as they are bound in set order, starting at parameter 1.
				String sJunkRowsSelect = getJunkRowsSelectStmt(tableName, tableClassIds.size());
				stmt  = con_.prepareStatement(sJunkRowsSelect);
				Iterator<String> classesIt = tableClassIds.iterator();
				int paramIdx = 1;
				while ( classesIt.hasNext() )
				{
					String classId = classesIt.next();
					stmt.setInt (paramIdx++, Integer.valueOf(classId));
				}
				rs = stmt.executeQuery();
				CMInt count = new CMInt(0);
                // The helper consumes the result set, skips excluded CMIDs and sets count only
                // when some rows remain, so count stays 0 otherwise.
                details = addDetailForCheckJunkRows(details, rs, tableName, cmIDsToExclude, count);
				if (count.intValue() > 0) 
				{
					tablesHasJunk.add(tableName);
					rowsCount += count.intValue();
				}
				CMDbStoreUtil.safeCloseStatement(stmt);
			}
			
			// rowsCount is the sum of reported rows over all tables that have junk.
			if (rowsCount > 0) 
			{
					error = getHighLevelError(details, rowsCount, tablesHasJunk, "cmFoundJunkRows");
			}	
		} 
		catch (SQLException ex) 
		{
            throw new CMConfigurationException(ex, "cmStoreUnexpected");
		}	 
		finally
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
		return error;
	}
	
	/**
	 * To check missing rows we look at all the CMID's that doesn't appear in the property table
	 * but has a corresponding entry in CMOBJECTS table with one of the table's class IDs.
	 *
	 * @throws CMConfigurationException
	 */
	private CMException checkMissingRows() throws CMConfigurationException
	{
		 // Requires initialize() and a tables-map entry for every table that is not skipped.
		 if(propertyTables_ == null) 
		 {
			throw new IllegalStateException("propertyTables_ is not initialized.");
		}

        ResultSet rs = null;
        PreparedStatement stmt = null;
        CMException error = null;
        CMException details = null;
        Iterator<String> tableIter = propertyTables_.iterator();
		int rowsCount = 0;
		List<String> tablesHasMissing = new ArrayList<String>();
		
		try 
		{
			while(tableIter.hasNext())
			{
				String sTable = tableIter.next();

				// Tables in TABLES_CAN_HAVE_MISSING_CMID may lack rows for their objects, so they
				// are not checked.
				if ( isMissingCmidAllowed(sTable) )
				{
					continue;
				}

				Map<String, SortedSet<String>> tablesMap = getTablesMap();
                SortedSet<String> tableClassIds = tablesMap.get(sTable);		

		        String missingRowsSelect = getMissingRowsSelectStmt(sTable, tableClassIds.size());

		        stmt = con_.prepareStatement(missingRowsSelect);
        		Iterator<String> classesIt = tableClassIds.iterator();
        		int paramIdx = 1;
        		while(classesIt.hasNext())
        		{     
        			String classId = classesIt.next();
        			stmt.setInt(paramIdx++, Integer.valueOf(classId));
        		}
        		rs = stmt.executeQuery();
        		CMInt count = new CMInt(0);
                // The helper adds one detail per missing row and always sets count, zero included.
                details = addDetailForCheckMissingRows(details, rs, count, sTable);
                if (count.intValue() > 0) 
                {
                	 rowsCount += count.intValue();
                	 tablesHasMissing.add(sTable);
                }

				CMDbStoreUtil.safeCloseStatement(stmt);
	        }
		}
		catch(SQLException ex) 
		{
			throw new CMConfigurationException(ex, "cmStoreUnexpected");
		}
		finally 
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
		}	  
		
		if (rowsCount > 0) 
		{
			error = getHighLevelError(details, rowsCount, tablesHasMissing,  "cmFoundMissingRows");
		}
		return error;
	}
	
	/**
	 * Reports the given CMIDs in CMSTOREIDS as having invalid store identifiers.
	 */
	private CMException checkStoreIDs(List<CMInt> cmidsWithInvalidStoreID, String errCode)
	{
		// A null list means nothing was found and yields null. Otherwise the list is never empty,
		// since the getters return null instead of an empty list.
		CMException error = null;
		CMException details = null;
		
		if ( cmidsWithInvalidStoreID != null )
		{
			details = addDetailForInvalidStoreIDs(details, cmidsWithInvalidStoreID, errCode);
			
			int count = cmidsWithInvalidStoreID.size();
			List<String> tables = new ArrayList<String>();
			tables.add("CMSTOREIDS");
			
			error = getHighLevelError(details, count, tables, "cmFoundInvalidData");
		}
		return error;
	}
	
	/**
	 * The first call creates the exception. Later calls pass the previous one into the new one's
	 * constructor, so the returned value is always the newest entry built on the earlier ones.
	 */
	private static CMException addInconsistencyDetailCMID(CMException details, String errorCode, int count, String className) 
	{
		if (details == null) 
		{
			details = new CMException (errorCode,
										new CMException.Parm("name", className),
										new CMException.Parm("count", String.valueOf(count)));
		}
		else 
		{
			details = new CMException (details, 
										errorCode, 
										new CMException.Parm[] { 
												new CMException.Parm("name", className),
				   										        		new CMException.Parm("count", String.valueOf(count)) } );
		}
		return details;
	}

	
	/**
	 * A zero or negative count appends nothing.
	 */
	private static void appendSpaces(StringBuffer buffer, int count) 
	{
		for ( int j = 0; j < count; j++ )
		{
			buffer.append(" ");	            	            
		}
	}

	/**
	 * Truncates or right-pads the value to size characters. Examples: "12345" with size 3 gives
	 * "123", "ab" with size 5 gives "ab   ", and size -1 leaves the value unchanged with no
	 * padding. The value must not be null.
	 */
	private static void appendString(StringBuffer buffer, String value, int size) 
	{
		if (size > 0 && value.length() > size)
			value = value.substring(0, size);
		buffer.append(value);
		int sizeDiff = size - value.length();
		appendSpaces(buffer, sizeDiff);
	}

	/**
	 * Removes rows from the given property tables whose CMIDs
	 * do not belong to an object of one of the table's classes.
	 * 
	 * @param tables
	 * @throws CMConfigurationException
	 */
	public CMException makeTablesConsistent (Set<String> tables) throws CMConfigurationException
	{
		// Each table gets its own transaction that is committed right after its delete. If a later
		// table fails, earlier deletions stay and only the failing table's work is rolled back in
		// finally. This method needs only the tables map, not propertyTables_.
		if ( !bInitialized_ ) initialize();
		PreparedStatement stmt = null;
		CMException details = null;
		
		try
		{
			Iterator<String> tablesIt = tables.iterator();
			while ( tablesIt.hasNext() ) 
			{
				String tableName = tablesIt.next();
				Map<String, SortedSet<String>> tablesMap = getTablesMap();
				SortedSet<String> tableClassIds = tablesMap.get(tableName);
				
				con_.beginTransaction();
				
				StringBuffer extraRowsDelete = new StringBuffer();
				extraRowsDelete.append("delete from ");
				extraRowsDelete.append(tableName);
				// Deletes every row whose CMID is not an object of one of the table's classes,
				// which includes CMIDs absent from CMOBJECTS altogether.
				extraRowsDelete.append(" where CMID not in (select CMID from CMOBJECTS where CLASSID ");
				appendInBindVariables(con_, extraRowsDelete, tableClassIds.size());
				extraRowsDelete.append(")");
				
				stmt = con_.prepareStatement(extraRowsDelete.toString());
				Iterator<String> classesIt = tableClassIds.iterator();
				int paramIdx = 1;
				while ( classesIt.hasNext() )
				{
					String classId = classesIt.next();
	                stmt.setInt(paramIdx++, Integer.valueOf(classId));
				}
		        int rowsCount = stmt.executeUpdate();
		        if ( rowsCount > 0 ) 
				{
		        	// The detail records the deleted row count and the table name. The chain is
		        	// returned without a summary wrapper, or null if nothing was deleted.
		        	details = addInconsistencyDetailCMID(details, "cmFixedInconsistentCMID", rowsCount, tableName); 
				}
				CMDbStoreUtil.safeCloseStatement(stmt);
				con_.commitTransaction();
			}
		} 
		catch (SQLException ex) 
        {
        	throw new CMConfigurationException(ex, "cmStoreUnexpected");
        }
        finally 
        {
	        CMDbStoreUtil.safeCloseStatement(stmt);
	        try 
	        {
	        	if (con_.inTransaction()) 
	        	{
	  	            con_.rollbackTransaction();
	        	}
	        }
	        catch (Exception ex) 
	        {
	            ;//swallow
	        }
        }
		return details;
	}
	
	/**
	 * Deletes rows from the CM property tables whose CMIDs are missing in CMOBJECTS.
	 * @throws CMConfigurationException
	 */
	private CMException deleteJunkRowsForMissingCMIDs() throws CMConfigurationException
	{
		 // Requires initialize(). It applies to every property table, including those allowed to
		 // miss rows.
		 if(propertyTables_ == null) 
		 {
			 throw new IllegalStateException("propertyTables_ is not initialized.");
		 }
		 
		 CMException error = null;
		 CMException details = null;
		 
		 Statement stmt = null;
		 int rowsCount = 0;
		 // Only the key set is used for the summary, giving the changed tables in sorted order.
		 Map<String, String> fixedTableMap = new TreeMap<String, String>();
		 
		 Iterator<String> iter = propertyTables_.iterator();
		 try
		 {
			 while(iter.hasNext())
			 {
					String tableName  = iter.next();	
					StringBuffer extraRowsDelete = new StringBuffer();

					extraRowsDelete.append("delete from ");
					extraRowsDelete.append(tableName);
					// Has no class filter: any row whose CMID has no CMOBJECTS entry is removed.
					// No bind values are needed.
					extraRowsDelete.append(" where CMID not in (select CMID from CMOBJECTS)");
					
					stmt = con_.createStatement();
					int count = stmt.executeUpdate(extraRowsDelete.toString());
			        if(count > 0)
			        {
			        	fixedTableMap.put(tableName, Integer.toString(count));
			        	rowsCount += count;
			        	details = addDetailForFixInTable(details, count, tableName, "cmFixedInconsistentCMID");
			        }
			        CMDbStoreUtil.safeCloseStatement(stmt);
			 }    
		 }
		 catch(SQLException ex) 
	     {
	         throw new CMConfigurationException(ex, "cmStoreUnexpected");
	     }    
		 finally 
		 {
	        CMDbStoreUtil.safeCloseStatement(stmt);
		 }
		 
		 if(rowsCount > 0) 
		 {
			 error = getHighLevelError(details, rowsCount, fixedTableMap.keySet(), "cmFixedMissingCMIDsInCMOBJS");
		 }
	     return error;
	}
	
	/**
	 * Deletes any junk rows in the CM property tables.
	 * Those rows has inconsistent CMIDs with respect to the CLASSIDs.
	 * 
	 * @throws CMConfigurationException
	 */
	private CMException deleteJunkRowsWithCMIDs() throws CMConfigurationException 
	{
		// In the repair sequence this runs after deleteJunkRowsForMissingCMIDs in the same
		// transaction, so the rows it removes are those whose object exists but is not of one of
		// the table's classes.
		if (propertyTables_ == null) 
		{
			throw new IllegalStateException("propertyTables_ is not initialized.");
		}
		
		PreparedStatement stmt = null;
		CMException error = null;
		CMException details = null;
		
		List<String> corruptedTables = new ArrayList<String>();
		int rowsCount = 0;
		
	    try 
        {
	        Iterator<String> tablesIt = propertyTables_.iterator();
	        while (tablesIt.hasNext()) 
	        {
	            String tableName = tablesIt.next();
	            
	            Map<String, SortedSet<String>> tablesMap = getTablesMap();
	            SortedSet<String> tableClassIds = tablesMap.get(tableName);
	            
				StringBuffer extraRowsDelete = new StringBuffer();
				extraRowsDelete.append("delete from ");
				extraRowsDelete.append(tableName);
				extraRowsDelete.append(" where CMID not in (select CMID from CMOBJECTS where CLASSID ");
				appendInBindVariables(con_, extraRowsDelete, tableClassIds.size());
				extraRowsDelete.append(")");
				
				stmt = con_.prepareStatement(extraRowsDelete.toString());
	            Iterator<String> classesIt = tableClassIds.iterator();
	            int paramIdx = 1;
	            while (classesIt.hasNext()) 
	            {    
	                String classId = classesIt.next();
	                stmt.setInt(paramIdx++, Integer.valueOf(classId));
	            }
	            int count = stmt.executeUpdate();
                if ( count > 0 ) 
                {
                    rowsCount += count;
                    corruptedTables.add(tableName);
                    details = addDetailForFixInTable (details, count, tableName, "cmFixedInconsistentCMID");	               
                }
                CMDbStoreUtil.safeCloseStatement(stmt);
	        }
	        
	        if ( rowsCount > 0 ) 
            {
            	error = getHighLevelError(details, rowsCount, corruptedTables, "cmFixedJunkRows");
            }
	    }
        catch (SQLException ex) 
        {
        	throw new CMConfigurationException(ex, "cmStoreUnexpected");
        }
        finally 
        {
            CMDbStoreUtil.safeCloseStatement(stmt); 
        }
        return error;
	}
	
    
	/**
	 * Supplies the map from table name to the sorted class-ID strings whose objects belong in that
	 * table. It is protected, so a subclass can replace the source.
	 */
	protected Map<String, SortedSet<String>> getTablesMap() throws CMConfigurationException 
	{
		return CMDbStoreMetadataUtil.getTablesMap();
	}
    
    /**
	 * Some tables has rows missing with CMIDs as foreign keys
	 * These rows are not allowed to be missing. So, we add the rows.
	 * 
	 * @throws CMConfigurationException
	 */
	private CMException addMissingRows() throws CMConfigurationException, CMException {
		// Requires initialize(). Each table runs in its own try block, so an SQL error is logged
		// and the loop continues with the next table, which then adds nothing to the counts.
		if (propertyTables_ == null) {
			throw new IllegalStateException("propertyTables_ is not initialized.");
		}		

		CMException error = null;
		CMException details = null;
		int rowsCount = 0;
		Iterator<String> tableIter = propertyTables_.iterator();
		List<String> corruptedTables = new ArrayList<String>();
		while (tableIter.hasNext()) 
		{
			PreparedStatement stmt = null;
			try
			{
				String sTable = tableIter.next();
				if (isMissingCmidAllowed(sTable)) 
				{
					continue;
				}

				Map<String, SortedSet<String>> tablesMap = getTablesMap();
				Set<String> tableClassIds = tablesMap.get(sTable);
				int count = 0;
				// CMOBJNAMES rows are added one by one through an add definition carrying a NAME
				// value in the server locale. Every other table gets a single set-based insert of
				// the CMID column only.
				if (sTable.equals("CMOBJNAMES")) 
				{
					Map<Integer,String> missingNames = getMissingRowsForTable(sTable, tableClassIds);
					if (missingNames != null)
					{
						Iterator<Integer> iter = missingNames.keySet().iterator();
						while (iter.hasNext())
						{
							Integer key = iter.next();
							int CMID = key.intValue();
							String objClsName = missingNames.get(key);
							
							try
							{
								CMDbStoreAddDef addDef = new CMDbStoreAddArrayDef("CMOBJNAMES");
								CMDbStoreLocalizedStringArray name = new CMDbStoreLocalizedStringArray();
								CMStringLocale locale = getServerLocale();
								name.add(new CMDbStoreLocalizedString(locale, getRepairedName(CMID, objClsName)));
								addDef.addColumn((CMDbProperty) CMProperty.NAME, name);
								addDef.execute(con_, CMID);
							}
							catch (SQLException sqlEx)
							{
								// A failed add for one object is logged and the loop moves on to
								// the next CMID.
								CMIndications.logException(sqlEx);
							}
							catch (CMException cmEx)
							{
								CMIndications.logException(cmEx);
							}
						}
						
						// count is the number of missing rows found for CMOBJNAMES.
						count = missingNames.size();
					}
				}
				else 
				{
					// One placeholder per class ID, bound in set order exactly as in the select
					// form.
					String missingRowsInsert = getMissingRowsInsertStmt(sTable, tableClassIds.size());
					stmt = con_.prepareStatement(missingRowsInsert);
					Iterator<String> classesIt = tableClassIds.iterator();
					int paramIdx = 1;
					while (classesIt.hasNext()) 
					{   
						String classId = classesIt.next();
						stmt.setInt(paramIdx++, Integer.valueOf(classId));
					}
					// The row count from executeUpdate is taken as the number of rows added to
					// this table.
					count = CMDbConnection.executeUpdate(stmt);
					CMDbStoreUtil.safeCloseStatement(stmt);
				}

				if (count > 0) 
				{
					rowsCount += count;
					corruptedTables.add(sTable);
					details = addDetailForFixInTable (details, count, sTable, "cmFixedMissingRowsInTable");
				}
			}
			catch(SQLException ex) 
			{
				CMIndications.logException(ex);
			}
			finally
			{
                        CMDbStoreUtil.safeCloseStatement(stmt);
			}
		}
		
		if (rowsCount > 0) 
		{
			error = getHighLevelError(details, rowsCount, corruptedTables, "cmFixedMissingRows");
		}
		return error;
	}
	    
	/**
	 * Converts the configured server locale to its text form and looks up the matching store
	 * locale for the repaired names.
	 */
	protected CMStringLocale getServerLocale()
	{
		return CMDbStoreStringLocales.findLocale(ConfigurationFactory.getConfig().getServerLocale().toString());
	}
	
	/**
	 * @param table
	 * @param tableClassIds 
	 * @return map of missing CMIDs to their class names, or null if none
	 * @throws SQLException 
	 */
	private Map<Integer,String> getMissingRowsForTable (String table, Set<String> tableClassIds)
		throws SQLException
	{
		// Runs the missing-rows select for one table and maps each CMID to its class name. The
		// TreeMap keeps CMIDs in ascending order, and the result is null when nothing is missing.
		// SQLException reaches the caller's per-table catch.
		TreeMap<Integer,String> missingRows = null;
		PreparedStatement missingRowup =null;
		
		String missingRowsSelect = getMissingRowsSelectStmt(table, tableClassIds.size());
		// Prepared before the try block, so a failed prepare leaves nothing to close.
		missingRowup = con_.prepareStatement(missingRowsSelect);
		try
		{
			Iterator<String> classesIt = tableClassIds.iterator();
			int paramIdx = 1;
			while ( classesIt.hasNext() )
			{
				String classId = classesIt.next();
				missingRowup.setInt(paramIdx++, Integer.valueOf(classId));
			}
			ResultSet rs = missingRowup.executeQuery();
			while (rs.next())
			{
				 int CMID = rs.getInt(1);
				 String objClsName = rs.getString(2);
				 
				 if (missingRows == null)
				 {
				 	 missingRows = new TreeMap<Integer, String>();
				 }
				 missingRows.put(new Integer(CMID), objClsName);
			}
		}
		finally
		{
			CMDbStoreUtil.safeCloseStatement(missingRowup);
		}
		return missingRows ;
	}
	/**
	 * Gets the select statement to select the missing CMIDs.
	 * in tables corresponding to the CMID in other property tables  
	 *
	 * 
	 * @return
	 */
	private String getMissingCMIDsSelectStmt(String sTable) 
	{
		// The outer join keeps every property row. A NULL CLASSID then picks rows with no
		// CMOBJECTS match, or a match whose CLASSID is itself NULL.
		StringBuffer selectRows = new StringBuffer();
		selectRows.append("select t.CMID, o.CLASSID from ");
		selectRows.append(sTable);
		selectRows.append(" t");
		selectRows.append(" left outer join CMOBJECTS o on t.CMID=o.CMID");
		selectRows.append(" where o.CLASSID Is NULL");
		
		return selectRows.toString();
	}  
	 /** 
	  * gets Junk rows select statement for table rows whose objects in CMOBJECTS 
	  * have a class id not associated with the table
	* @param sTableName
	* @param classIdCount
	* @return
	*/
	private String getJunkRowsSelectStmt(String sTableName, int classIdCount)
	{
		// The outer joins supply the class name for the report, ordered by name. Rows with no
		// CMOBJECTS match have a NULL CLASSID, and NULL NOT IN (...) is never true in SQL, so
		// those rows are not returned here; checkMissingCMIDs reports them instead.
		StringBuffer junkRowsSelect = new StringBuffer();
		junkRowsSelect.append("select p.CMID,l.NAME from ");
		junkRowsSelect.append(sTableName);
		junkRowsSelect.append(" p left outer join CMOBJECTS o on p.CMID=o.CMID ");
		junkRowsSelect.append(" left outer join CMCLASSES l on o.CLASSID=l.CLASSID ");
		junkRowsSelect.append(" where o.CLASSID not ");
		appendInBindVariables(con_, junkRowsSelect, classIdCount);
		junkRowsSelect.append(" order by l.NAME ASC");
		
		return junkRowsSelect.toString();
	}
	  /** 
	  * gets Missing rows select statement for table whose CMIDs appear in CMOBJECTS 
	 * but do not appear in the respective class table , which contains the class identifier 
	 * of the objects CMID stored in CMOBJECTS table.
	* @param sTableName
	* @param classIdCount
	* @return
	*/
	private String getMissingRowsSelectStmt(String sTableName, int classIdCount)
	{
		// Selects objects of the table's classes that have no row in the table. Example with the
		// not-exists form: select o.CMID, l.NAME from CMOBJECTS o left outer join CMCLASSES l on
		// l.CLASSID=o.CLASSID where o.CLASSID followed by the bind-variable list, and not exists
		// (select CMID from T p where p.CMID=o.CMID).
		StringBuffer missingRowSelect = new StringBuffer();
		missingRowSelect.append("select o.CMID, l.NAME from ");
		missingRowSelect.append("CMOBJECTS");
		missingRowSelect.append(" o");
		missingRowSelect.append(" left outer join CMCLASSES l on l.CLASSID=o.CLASSID");
		missingRowSelect.append(" where o.CLASSID ");
		appendInBindVariables(con_, missingRowSelect, classIdCount);
		missingRowSelect.append(" and ");
		// The DBMS info flag swaps NOT EXISTS for an equivalent 0 = count(...) subquery; both
		// forms test the same correlated condition.
		if (CMDbConnection.getDbmsInfo().getDbmsReplaceNotExistsWithCount())
			missingRowSelect.append("0 = (select count(CMID)");
		else
			missingRowSelect.append("not exists (select CMID");
		missingRowSelect.append(" from ");
		missingRowSelect.append(sTableName);
		missingRowSelect.append(" p where p.CMID=o.CMID)");
		
		return missingRowSelect.toString();
	}
	
	/** 
	  * gets Missing rows insert statement for table whose CMIDs appear in CMOBJECTS 
	 * but do not appear in the respective class table , which contains the class identifier 
	 * of the objects CMID stored in CMOBJECTS table.
	* @param sTableName
	* @param classIdCount
	* @return
	*/
	private String getMissingRowsInsertStmt(String sTableName, int classIdCount)
	{
		// Uses the same predicate as getMissingRowsSelectStmt but inserts only the CMID column, so
		// the other columns take their defaults or NULL.
		StringBuffer missingRowInsert = new StringBuffer();
		missingRowInsert.append("insert into ");
		missingRowInsert.append(sTableName);
		missingRowInsert.append(" (CMID) ");
		missingRowInsert.append("select o.CMID from ");
		missingRowInsert.append("CMOBJECTS");
		missingRowInsert.append(" o");
		missingRowInsert.append(" where o.CLASSID ");
		appendInBindVariables(con_, missingRowInsert, classIdCount);
		missingRowInsert.append(" and ");
		if (CMDbConnection.getDbmsInfo().getDbmsReplaceNotExistsWithCount())
			missingRowInsert.append("0 = (select count(CMID)");
		else
			missingRowInsert.append("not exists (select CMID");
		missingRowInsert.append(" from ");
		missingRowInsert.append(sTableName);
		missingRowInsert.append(" p where p.CMID=o.CMID)");
		
		return missingRowInsert.toString();
	}
	/**
	 * Get the repaired name to be used in cmobjnames table,
	 * to supply for missing rows.
	 * 
	 * @param cmID
	 * @param sClassName
	 * @return
	 */
	private String getRepairedName(int cmID, String sClassName)
	{
		// The prefix is the cmRepairedNamePrefix message with its error code trimmed off. Example:
		// CMID 42 of class cls gives "<prefix>, Object Class (cls), CMID (42)". A null class name
		// from the outer join is appended as the text null.
		StringBuffer name = new StringBuffer();
		String prefixWithCode = CMError.getMessage("cmRepairedNamePrefix", null, null);
		String prefix = CMError.trimErrorCode(prefixWithCode);
		name.append(prefix);
		name.append(", Object Class (");
		name.append(sClassName);
		name.append("), CMID (");
		name.append(Integer.toString(cmID));
		name.append(")");
		return name.toString();
	}	
	
	/**
	 * @param sTableName
	 * @return true, if table can have rows with
	 * missing corresponding primary key entry in CMOBJECTS table
	 * else, returns false 
	 */
	public static boolean isMissingCmidAllowed(String sTableName) 
	{
		// Public and static, so it can be used without an instance.
		return TABLES_CAN_HAVE_MISSING_CMID.contains(sTableName);
	}
	
	/**
	 * Wraps the detail chain in a summary carrying the total count and the table collection's
	 * toString. Example: count 5 with tables [CMOBJNAMES, CMOBJPROPS3].
	 */
	private static CMException getHighLevelError(CMException detail, 
												 int rowsCount, 
												 Collection<?> tables, 
												 String errorCode) 
	{
		CMException cmEx = new CMException(detail, 
										   errorCode, 
										   new CMException.Parm[] { 
												 new CMException.Parm("count", Integer.toString(rowsCount)),
												 new CMException.Parm("tables", tables.toString())
										 });
		return cmEx;
	}
    
    /**
     * One detail per changed table, with its row count and name under the given code.
     */
    private CMException addDetailForFixInTable (CMException details, 
		 										int count,
		 										String sTable,
		 										String errorCode)
    {
		CMException error = details;
		CMException.Parm[]  parms = new CMException.Parm[] { 
													 new CMException.Parm("count", Integer.toString(count)),
													 new CMException.Parm("name", sTable)
										 			};	
		error = addDetails(error, errorCode, parms);
		return error;
    }

    /**
     * Creates exception details for missing CMIDS.
	 */
	private static CMException addDetailForCheckMissingIDInCMOBJS (CMException details,
			                                                       List<?> missingIDs,
			                                                       String sTable) 
	{
		// Example: CMIDs [42, 57] found in CMOBJPROPS3 become one cmFoundCMIDsInTableNotInCMOBJS
		// entry.
		CMException error = details;
		if (!missingIDs.isEmpty()) 
		{
			CMException.Parm[]  parms = new CMException.Parm[] { 
														 new CMException.Parm("CMIDs", missingIDs.toString()),
														 new CMException.Parm("table", sTable)
											 			};	
			
			error = addDetails(error, "cmFoundCMIDsInTableNotInCMOBJS", parms);
		}
		return error;
	}
    
    /**
     * Consumes the whole result set and builds one detail per table listing every CMID not in the
     * exclusion set. rowsCount works as an out-parameter and is set only when some CMID remains.
     */
    private static CMException addDetailForCheckJunkRows(CMException details, 
    													 ResultSet rs, 
    													 String tableName, 
    													 Set<?> cmIDsToExclude,
    													 CMInt rowsCount) throws SQLException
    {
    	CMException error = details;
        List<String> cmIDs = new LinkedList<String>();
        while (rs.next()) 
        {
       		int cmID = rs.getInt(1);
       		String cmIDStr = String.valueOf(cmID);
       		if (cmIDsToExclude != null && cmIDsToExclude.contains(cmIDStr) )
       		{
       			continue;
       		}
       		cmIDs.add(cmIDStr);
        }
        if (!cmIDs.isEmpty()) 
        {	
        	int cmIdsSize = cmIDs.size();
        	CMException.Parm[] parms = new CMException.Parm[] { 
        											 new CMException.Parm("count", Integer.toString(cmIdsSize)),
            	                                     new CMException.Parm("CMIDs", cmIDs.toString()),
            	                                     new CMException.Parm("name", tableName)
            										};	
        	error = addDetails(error, "cmFoundJunkRowsInTable", parms);
        	rowsCount.setValue(cmIdsSize);
        }
        return error;
    }
    
    /**
     * Unlike the junk-row helper, this adds one detail per missing row, with its class, CMID and
     * table, and always stores the row count.
     */
    private static CMException addDetailForCheckMissingRows (CMException details, ResultSet rs, CMInt rowsCount, String sTable) 
    throws SQLException 
    {
		CMException error = details;
		int count = 0;
		while (rs.next()) 
		{
			count++;
		    int CMID = rs.getInt(1);
		    String className = rs.getString(2);
		    CMException.Parm[] parms = new CMException.Parm[] { 
														 new CMException.Parm("class", className),
														 new CMException.Parm("CMID", String.valueOf(CMID)),
														 new CMException.Parm("table", sTable)};
		    error = addDetails(error, "cmFoundMissingRowInTable", parms);
        }
	    rowsCount.setValue(count);
		return error;
	}

    /**
     * @param details
     * @param cmids
     * @param errKey
     * @return
     */
    private static CMException addDetailForInvalidStoreIDs (CMException details, List<CMInt> cmids, String errKey) 
    {
    	// Adds a single entry that names the CMSTOREIDS.STOREID column along with the CMID count
    	// and list.
    	CMException error = details;
    	if (!cmids.isEmpty()) 
    	{
    		CMException.Parm[] parms = new CMException.Parm[] { 
    				new CMException.Parm("count", Integer.toString(cmids.size())),
    				new CMException.Parm("CMIDs", cmids.toString()),
    				new CMException.Parm("table", "CMSTOREIDS"),
    				new CMException.Parm("column", "STOREID")
    		};	
    		error = addDetails(error, errKey, parms);
    	}
    	return error;
    }    
    
    /**
     * A null chain starts with a new exception; otherwise the new entry is built on the existing
     * one.
     */
    private static CMException addDetails(CMException details, String errorCode, CMException.Parm[] parms)
    {
    	CMException error = details;
    	if (error == null) 
    	{
    		error = new CMException(errorCode, parms);
    	}
    	else 
    	{
    		error = new CMException(error, errorCode, parms); 
    	}
    	
    	return error;
    }

	/**
	 * Walks each CMID's parent chain and records the path whenever the walk runs into a loop.
	 * Example with {"5":"7", "7":"5"}: starting at 5 records [5, 7] and starting at 7 records [7,
	 * 5]. A cycle of n members is therefore reported n times, and a CMID whose chain leads into a
	 * cycle is reported too: "9" pointing to "5" records [9, 5, 7].
	 */
	protected CMException checkCircularChildParentCMIDs()
	{
		CMException error =null;
		List<String> circularCMIDs = new ArrayList<String>();
		// When reading from the database, SQL errors are logged and a partial or empty map is
		// returned. In virtual mode the map may be null, and then nothing is reported.
		Map<String, String> childParentCMIDMap = getChildParentIDs();
		if(childParentCMIDMap!=null)
		{
			Iterator<?> iter =childParentCMIDMap.keySet().iterator();
			while(iter.hasNext())
			{
				// The path list must start empty for each walk, because isCircular detects a loop
				// by finding a parent already in it.
				resetAncestors();
				String currentCMID = iter.next().toString();
				boolean bCircular = isCircular(currentCMID , childParentCMIDMap);
				boolean hasObjAncestors = currentObjAncestors_ != null && !currentObjAncestors_.isEmpty();
				if(bCircular && hasObjAncestors)
				{
					circularCMIDs.add(currentObjAncestors_.toString());
				}		
			}
		}
        error = getCircularCMIDErrorReport(circularCMIDs);
        return error;
	}

	/**
	 * @param circularCMIDs
	 * @return
	 */
	private CMException getCircularCMIDErrorReport(List<String> circularCMIDs)
	{
		// Returns null for an empty list. Otherwise count is the number of recorded paths, not the
		// number of distinct CMIDs.
		CMException error;
		if(circularCMIDs.isEmpty())
		{
			error = null;
		}
		else
		{
			error = new CMException("cmFoundCircularCMIDs" ,
					 new CMException.Parm("count", String.valueOf(circularCMIDs.size())),
					 new CMException.Parm("table", "CMOBJECTS"),
					 new CMException.Parm("detail", circularCMIDs.toString()));
		}
		return error;
	}
	
	/**
	 * Path of the walk currently in progress, written by isCircular and read by
	 * checkCircularChildParentCMIDs right after each walk.
	 */
	List<String> currentObjAncestors_ =new ArrayList<String>();
	
	/**
	 * Walks parent links from currentCMID, appending each visited CMID to currentObjAncestors_, so
	 * the caller must reset that list before each start. Returns false when the chain reaches the
	 * root "0", true when a CMID is its own parent or a parent is already in the list. A parent
	 * CMID that is not a key of the map ends the walk and returns false.
	 * Recursion depth equals chain length, so a very long chain could overflow the stack.
	 */
	protected boolean isCircular(String currentCMID, Map<String, String> childParentCMIDMap)
	{
		// Self-parent example: "3" mapped to "3" matches currentCMID.equals(pID), so the method
		// adds "3" and returns true, and the recorded path is [3].
		String parentID = childParentCMIDMap.get(currentCMID);
		if (parentID == null)
		{
			return false;
		}
		String pID =parentID.toString();
	    
		if(isRoot(pID))
		{
			return false;
		}
		
		if(currentCMID.equals(pID) || currentObjAncestors_.contains(pID) )
		{
			currentObjAncestors_.add(currentCMID);
			return true;
		}
		
		currentObjAncestors_.add(currentCMID);
		
		return isCircular(pID, childParentCMIDMap);
	}
			
	/**
	 * Replaces the list with a new empty one; paths already recorded were converted to strings
	 * before this call.
	 */
	private void resetAncestors()
	{
		currentObjAncestors_ = null;
		currentObjAncestors_ = new ArrayList<String>();
	}
	
	/**
	 * PCMID is read with getInt, which returns 0 for SQL NULL, so objects with no parent also end
	 * their walk here as roots.
	 */
	private final String Root_CMID = new String("0");
	
	private boolean isRoot(String pid)
	{
		return pid.equals(Root_CMID) ;
	}
	/**
	 * Stays null until setChildParentIDs is called and is read only in virtual mode.
	 */
	private Map<String, String> childParentIDMap_ = null;
	
	private Map<String, String> getChildParentIDs()
	{	
		if(useVirtualDB)
		{
			return getChildParentIDsForTest();
		}
		else
		{
			return getChildParentIDsFromDB();
		}
	}
	/**
	 * Keys and values are CMID strings, and the TreeMap orders keys as strings. Each CMID maps to
	 * one parent.
	 */
	private Map<String, String>  getChildParentIDsFromDB()
	{
		String selectSql = getChildParentSelect();
		Statement stmt = null;
		ResultSet rs = null;
		Map<String, String> childParentIDMap = new TreeMap<String, String>();
		
		try 
		{
        	stmt = con_.createStatement();
			rs = stmt.executeQuery(selectSql);
			while (rs.next())
			{
				int cmID =rs.getInt(1);
				int pcmID =rs.getInt(2);
				childParentIDMap.put(String.valueOf(cmID), String.valueOf(pcmID));
			}
		} 
		catch (SQLException ex) 
		{
			
			CMIndications.logException(ex);
		}
		finally 
		{
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
		return childParentIDMap;
	}

	private String getChildParentSelect()
	{
		return "select CMID, PCMID from CMOBJECTS"; 
	}
	/**
	 * Supplies the child-to-parent map that getChildParentIDs returns while useVirtualDB is true.
	 */
	protected void setChildParentIDs(Map<String, String> childParentIDMap)
	{
		childParentIDMap_ = childParentIDMap; // sets from tests
	}
	
	protected Map<String, String> getChildParentIDsForTest()
	{
		return childParentIDMap_;
	}

	/**
	 * Chooses between the injected map and the CMOBJECTS query for the circular check.
	 */
	protected void setUseVirtualDB(boolean useVirtualDB)
	{
		this.useVirtualDB = useVirtualDB;
	}
	
	/*
	 * used by test
	 */
	protected void setInitialize(boolean initialized)
	{
		bInitialized_ = initialized; // for tests
	}
	/**
	 * The list is static, so it replaces the tables for every instance.
	 */
	protected void setPropertyTables(List<String> propTables)
	{
		propertyTables_ = propTables; 
	}
}
