package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.CMStore;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <code>CMDbConnection</code> wraps a JDBC Connection and adds tracing, statement caching
 * and transaction handling. Most methods throw IllegalStateException if called before
 * isInitialized() is true.
 */
public class CMDbConnection implements ICMDbConnection
{
	public static final int DBMS_UNKNOWN = 0;
	public static final int DBMS_MSSQLSERVER = 1;
	public static final int DBMS_ORACLE = 2;
	public static final int DBMS_DB2 = 3;
	public static final int DBMS_SYBASE = 4;
	public static final int DBMS_DERBY = 5;
	public static final int DBMS_INFORMIX = 8;
	
	public static final int DBMSSUBTYPE_DB2ZOS = 6; 
	public static final int DBMSSUBTYPE_DB2LUW = 7; 
	
	/**
	 * DBMS metadata, the detected DBMS type and the SQL generator are static, so every connection
	 * in the process shares the values set by the last initMetaData call.
	 */
	public static CMDbmsInfo dbmsInfo = new CMDbmsInfo();
	/**
	 * Mirrors dbmsInfo.getDbms() once initMetaData has run; the static error classifiers and
	 * executeUpdate helpers branch on it, so before that call they behave as for an unknown DBMS.
	 */
	public static int dbms_ = DBMS_UNKNOWN;

	private static CMDbStoreDefaultSqlGenerator sqlGenerator;
	
	// Oracle LOB stream accessors, looked up by reflection so that the Oracle specific
	// class is only loaded when running on Oracle with the thin driver.
	private static Method getCLOBStream_;
	private static Method getBLOBStream_;	
	
	private CMStore store = null;

	// Source of temporary table ids for this connection.
	private AtomicInteger uniqueId;	
	/**
	 * Value of uniqueId at the last reset; reset compares against it to learn whether any
	 * temporary table ids were handed out since.
	 */
	private int currStartId;

	public CMDbStorePrepStmtCache stmtCache_ = null;
	protected boolean isInitialized_ = false;
	private Connection connection_;
	private long creationTime_;
	private boolean inTransaction_;
	/**
	 * Per-transaction counter for temporary LOB row ids; it restarts at 0 after every commit or
	 * rollback, so ids are unique only within one transaction.
	 */
	private int blobID_;
	private boolean isChecked_ = true;
	private boolean isDiscarded_ = false;
	private CMException exception_ = null;

	private ArrayList<CMDbConnectionTransactionAction> transactionActions_;

	public static CMDbmsInfo getDbmsInfo()
	{
		return dbmsInfo;
	}
	
	@Override
	public int getDbms() 
	{
		return dbmsInfo.getDbms();	
	}
	
	public boolean getDbmsIsCaseSensitive()
	{
		return dbmsInfo.getDbmsIsCaseSensitive();
	}
	
	/**
	 * Loads the DBMS metadata, creates the SQL generator and, for the Oracle thin driver,
	 * looks up the LOB support methods.
	 * 
	 * @throws SQLException
	 */
	public static void initMetaData(Connection con, String connectString) throws SQLException
	{
		// The configuration is set before load so that load can read it.
		dbmsInfo.setConfiguration(ConfigurationFactory.getConfig());
		dbmsInfo.load(con, connectString);

		dbms_ = dbmsInfo.getDbms();
		
		createSqlGenerator(dbmsInfo.getDbms(), dbmsInfo.getDbmsSubtype());
		
		// Only the Oracle thin driver needs the reflective LOB accessors; on any other DBMS they
		// stay null and getBlobStream/getClobStream must not be called.
		if (dbmsInfo.getDbmsName().equalsIgnoreCase("oracle") && dbmsInfo.getIsThinDriver())
		{
			try
			{
				Class lobSupport = Class.forName("com.norbevia.cm.dbstore.CMDbStoreOracleLOBSupport");
				getCLOBStream_ = lobSupport.getDeclaredMethod("getCLOBStream", ResultSet.class, int.class);
				getBLOBStream_ = lobSupport.getDeclaredMethod("getBLOBStream", ResultSet.class, int.class);					
			}
			catch (Exception ex)
			{
				// Any failure to find the class or either method becomes this unchecked exception,
				// and the reflection cause is dropped.
				throw new IllegalStateException("Unable to load Oracle LOB support, missing or bad Java class com.norbevia.cm.dbstore.CMDbStoreOracleLOBSupport");
			}
		}
					
	}
	
	protected static void createSqlGenerator(int dbType, int dbSubType)
	{
		// Only DB2 with the z/OS subtype gets its own generator; DB2 LUW and all other DBMS types
		// share the default one.
		if (dbType == DBMS_DB2 && dbSubType == DBMSSUBTYPE_DB2ZOS)
		{
			sqlGenerator =  new CMDbStoreDB2zOSSqlGenerator();
		}
		else
		{
			sqlGenerator =  new CMDbStoreDefaultSqlGenerator();
		}
	}
	
	@Override
	public ICMDbStoreSqlGenerator getSqlGenerator()
	{
		return sqlGenerator;
	}
	
	/**
	 * Return true if the given SQLException is a constraint violation.
	 * 
	 * @param e the exception.
	 * @return true if the exception is a constraint violation.
	 */
	public static boolean isConstraintViolation(SQLException e)
	{
		String sSQLState = e.getSQLState();
		// SQL state class 23 is the standard integrity constraint class; error codes 2627 and 547
		// are checked whatever the DBMS or SQL state, including a null state.
		return (sSQLState != null && sSQLState.startsWith("23")) || e.getErrorCode() == 2627 || e.getErrorCode() == 547 ;
	}

	/**
	 * Return true if the given SQLException is a problem caused by string truncation.
	 * 
	 * @param e the exception.
	 * @return true if the exception is a truncation problem.
	 */
	public static boolean isStringTruncationProblem(SQLException e)
	{
		String sqlState = e.getSQLState();
		// 22001 is the standard string data right truncation state; the Oracle error codes count
		// only when dbms_ is Oracle.
		if (	(sqlState != null && sqlState.equals("22001")) ||
					dbms_ == DBMS_ORACLE &&
						(e.getErrorCode() == 1401 || e.getErrorCode() == 17070 || e.getErrorCode() == 12899))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Return true if the given SQLException is a data problem.
	 * 
	 * @param e the exception.
	 * @return true if the exception is a data problem.
	 */
	public static boolean isDataProblem(SQLException e)
	{
		String sqlState = e.getSQLState();
		// Broader than isStringTruncationProblem: any SQL state in class 22 matches, so every
		// truncation problem is also a data problem.
		if (	(sqlState != null && sqlState.startsWith("22")) ||
					dbms_ == DBMS_ORACLE &&
						(e.getErrorCode() == 1401 || e.getErrorCode() == 17070 || e.getErrorCode() == 12899))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Return true if the given SQLException is a connection problem.
	 * 
	 * @param e the exception.
	 * @return true if the exception is connection problem.
	 */
	public static boolean isConnectionProblem(SQLException e)
	{
		String sqlState = e.getSQLState();

		// Without an SQL state only the vendor error code is left; on MS SQL Server an error code
		// of 0 with a null state is treated as a lost connection.
		if (sqlState == null)
		{
			// note: getSQLState may return null in some cases
			if (dbms_ == DBMS_ORACLE)
			{
				if (e.getErrorCode() == 17002 || e.getErrorCode() == 17008)
					return true;
			}
			else if (dbms_ == DBMS_MSSQLSERVER)
			{
				if (e.getErrorCode() == 0)
					return true;
			}
		}
		else
		{
			// Class 08 is the standard connection exception class and is accepted for every DBMS.
			if (sqlState.startsWith("08"))
				return true;

			if (dbms_ == DBMS_ORACLE)
			{
				// Numeric Oracle SQL states from 60000 up to 99999 count as connection problems.
				try
				{
					// Non-numeric Oracle states such as those with letters fail parsing and fall
					// through to false; for example "61000" is a connection problem, "42000" is
					// not.
					int sqlStateValue = Integer.parseInt(sqlState);
					if (sqlStateValue >= 60000 && sqlStateValue < 100000)
						return true;
				}
				catch (NumberFormatException nfe)
				{
					// do nothing, we return false at the end in this case
				}
			}
			else if (dbms_ == DBMS_DB2)
			{
				if (sqlState.equals("40003"))
					return true;
				
				// CLI0601E is the DB2 driver's message code for a non existent connection

				if (sqlState.equals("S1000"))
				{
					// getMessage may be null for some exceptions; this call assumes a message is
					// present when the state is S1000.
					if (e.getMessage().indexOf("CLI0601E") >= 0)
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Creates an uninitialized connection; initialize must be called before any other
	 * method that requires initialization.
	 */
	public CMDbConnection()
	{
		uniqueId = new AtomicInteger(0);
		currStartId = uniqueId.get();
	}

	public CMDbConnection(Connection con, boolean suppressTempTables)
		throws SQLException
	{
		this();
		initialize(con, suppressTempTables);
	}

	public void initialize(Connection con, boolean suppressTempTables)
		throws SQLException
	{
		// Set first so that methods called later in this method, such as getSqlGenerator users,
		// pass assertInitialized; it stays true even if a setup statement below throws.
		isInitialized_ = true;

		connection_ = con;
		creationTime_ = System.currentTimeMillis();

		if (dbms_ == DBMS_INFORMIX)
		{
			// Informix connections keep cursors open across commits, use read committed isolation
			// and wait for locks up to the configured timeout instead of failing at once.
			connection_.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
			connection_.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			Statement connectionSetupStmt = null;
			try
			{
				connectionSetupStmt = connection_.createStatement();
				connectionSetupStmt.execute("SET LOCK MODE TO WAIT " + AdvancedSettings.DBLOCKWAITTIMEOUT_INFORMIX);
			}
			finally
			{
				CMDbStoreUtil.safeCloseStatement(connectionSetupStmt);
			}
		}

		// A setting of -1 leaves the server's default lock timeout in place.
		if (dbms_ == DBMS_MSSQLSERVER && AdvancedSettings.DBLOCKWAITTIMEOUT_MSSQLSERVER != -1)
		{
			Statement connectionSetupStmt = null;
			try
			{
				connectionSetupStmt = connection_.createStatement();
				connectionSetupStmt.execute("SET LOCK_TIMEOUT " + AdvancedSettings.DBLOCKWAITTIMEOUT_MSSQLSERVER);
			}
			finally
			{
				CMDbStoreUtil.safeCloseStatement(connectionSetupStmt);
			}
		}

		if (!suppressTempTables)
		{
			// Oracle is left out here; the reset code truncates its CMTMPIDS tables without
			// creating them per connection.
			if (dbms_ == DBMS_MSSQLSERVER || dbms_ == DBMS_DB2 || dbms_ == DBMS_SYBASE || dbms_ == DBMS_DERBY || dbms_ == DBMS_INFORMIX)
			{
				Statement stmt = con.createStatement();
				try
				{
					String[] createTemporaryTableSqls = getSqlGenerator().createCreateTemporaryTableSqls();
					for (int i = 0; i < createTemporaryTableSqls.length; i++)
					{
						// Empty strings in the generated list are skipped, so a generator can
						// leave a slot empty for a DBMS that needs no such table.
						if (createTemporaryTableSqls[i].length() > 0)
							stmt.execute(createTemporaryTableSqls[i]);
					}
				}
				finally
				{
					CMDbStoreUtil.safeCloseStatement(stmt);
				}
			}
		}

		// The statement cache and action list are created last; if an earlier step throws, they
		// remain null while isInitialized_ is already true.
		stmtCache_ = new CMDbStorePrepStmtCache(this);
		transactionActions_ = new ArrayList<CMDbConnectionTransactionAction>();
	}

	@Override
	public PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		// Forward-only is the default result set type for cached statements.
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType)
		throws SQLException
	{
		assertInitialized();
		return stmtCache_.prepareStatement(sql, resultSetType);
	}

	public CallableStatement prepareCall(String sql)
		throws SQLException
	{
		assertInitialized();
		return connection_.prepareCall(sql);
	}

	public PreparedStatement getPreparedStatement(String name, String sql)
		throws SQLException
	{
		assertInitialized();
		return stmtCache_.getPreparedStatement(name, sql);
	}

	@Override
	public Statement createStatement()
		throws SQLException
	{
		assertInitialized();
		Statement stmt = connection_.createStatement();
		stmt = getProxyStatement(stmt);
		return stmt;
	}

	public Statement createStatement(int type, int concurrency)
		throws SQLException
	{
		assertInitialized();
		Statement stmt = connection_.createStatement(type, concurrency);
		stmt = getProxyStatement(stmt);
		return stmt;
	}

	private Statement getProxyStatement(Statement realStmt)
		throws SQLException
	{
		return stmtCache_.getProxyStatement(realStmt);
	}

	@Override
	public void beginTransaction()
		throws SQLException
	{
		assertInitialized();

		if (CMIndicationGlobals.bDbConnection_TraceSQLStatements) {
			CMIndications.CMTrace("cmSQLConnectionOp",
					new CMException.Parm[]{
						new CMException.Parm("SQL", "begin transaction"),
						new CMException.Parm("ConID", Integer.toString(System.identityHashCode(connection_)))});
		}

		// Sybase does not allow setAutoCommit(false), but requires a begin transaction.
		if (dbms_ == DBMS_SYBASE)
		{
			if (!inTransaction_)
			{
				Statement stmt = createStatement();
				try
				{
					stmt.execute("begin transaction");
				}
				finally
				{
					CMDbStoreUtil.safeCloseStatement(stmt);
				}
			}
		}
		else
		{
			connection_.setAutoCommit(false);
		}

		inTransaction_ = true;
	}
	
	@Override
	public void commitTransaction()
		throws SQLException
	{
		assertInitialized();

		if (CMIndicationGlobals.bDbConnection_TraceSQLStatements) {
			CMIndications.CMTrace("cmSQLConnectionOp",
					new CMException.Parm[]{
						new CMException.Parm("SQL", "commit transaction"),
						new CMException.Parm("ConID", Integer.toString(System.identityHashCode(connection_)))});
		}

		try
		{
			connection_.commit();
			// Registered actions run only after the database commit succeeds; if commit throws,
			// they are neither committed nor rolled back, just cleared.
			commitTransactionActions();
		}
		finally
		{
			try
			{
				// Auto-commit is restored so later statements outside a transaction commit on
				// their own; a failure here is ignored so the state reset below still happens.
				if (dbms_ != DBMS_SYBASE)
					connection_.setAutoCommit(true);
			}
			catch (SQLException e)
			{
				// ignore
			}
			
			inTransaction_ = false;
			blobID_ = 0;
			transactionActions_.clear();
		}
	}
	
	@Override
	public void rollbackTransaction()
		throws SQLException
	{
		assertInitialized();
		// Let the store roll back its own state first
		if (store != null)
		{
			try
			{
				store.doRollbackTransaction();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		if (CMIndicationGlobals.bDbConnection_TraceSQLStatements) {
			CMIndications.CMTrace("cmSQLConnectionOp",
					new CMException.Parm[]{
						new CMException.Parm("SQL", "rollback transaction"),
						new CMException.Parm("ConID", Integer.toString(System.identityHashCode(connection_)))});
		}

		try
		{
			// On a closed connection nothing is rolled back and the registered actions are
			// discarded without running.
			if (!connection_.isClosed())
			{
				connection_.rollback();
				rollbackTransactionActions();
			}
		}
		finally
		{
			try
			{
				if (!connection_.isClosed())
				{
					if (dbms_ != DBMS_SYBASE)
						connection_.setAutoCommit(true);
				}
			}
			catch (SQLException e)
			{
				// ignore
			}

			inTransaction_ = false;
			blobID_ = 0;
			transactionActions_.clear();
		}
	}

	@Override
	public void addTransactionAction(CMDbConnectionTransactionAction action)
	{
		transactionActions_.add(action);
	}
	
	private void commitTransactionActions()
	{
		for (CMDbConnectionTransactionAction transactionAction : transactionActions_)
		{
			transactionAction.commit();
		}
	}

	private void rollbackTransactionActions()
	{
		for (CMDbConnectionTransactionAction transactionAction : transactionActions_)
		{
			transactionAction.rollback();
		}
	}
	
	@Override
	public boolean inTransaction()
	{
		return inTransaction_;
	}

	public boolean isClosed()
		throws SQLException
	{
		assertInitialized();
		return connection_.isClosed();
	}

	@Override
	public void close()
		throws SQLException
	{
		if (connection_ == null)
			return;

		if (CMIndicationGlobals.bDbConnection_TraceSQLStatements) {
			CMIndications.CMTrace("cmSQLConnectionOp",
					new CMException.Parm[]{
						new CMException.Parm("SQL", "close connection"),
						new CMException.Parm("ConID", Integer.toString(System.identityHashCode(connection_)))});
		}

		try
		{
			if (!connection_.isClosed())
			{
				try
				{
					// An open transaction is rolled back before closing so its actions run their
					// rollback; close still runs if that rollback throws.
					if (inTransaction_)
					{
						connection_.rollback();
						rollbackTransactionActions();
					}
				}
				finally
				{
					connection_.close();
				}
			}
		}
		finally
		{
			inTransaction_ = false;
			// Runs even when the connection was already closed; it requires initialize to have
			// run, since stmtCache_ is created there.
			stmtCache_.release();
			transactionActions_.clear();
		}
	}

	public Connection getConnection()
	{
		assertInitialized();
		return connection_;
	}
	
	/**
	 * @return getConnection's System.identityHashcode.
	 */
	public int getID()
	{
		assertInitialized();
		return System.identityHashCode(connection_);
	}

	public DatabaseMetaData getMetadata()
		throws SQLException
	{
		// Unlike most accessors this does not require initialization and returns null before it.
		if (connection_ != null)
		{
			return connection_.getMetaData();
		}
		return null;
	}

	public static final int executeUpdate(PreparedStatement stmt)
		throws SQLException,CMException
	{
		// Cancellation or timeout is checked before each prepared update; the plain Statement
		// overload below does not do this check.
		CMExecutionContext.checkCancelOrTimeOut();
		
		if (dbms_ == DBMS_DB2)
		{
			// DB2 reports "no data" (SQL state 02000) as an exception; treat it as zero rows updated.
			try
			{
				return stmt.executeUpdate();
			}
			catch (SQLException ex)
			{
				String sqlState = ex.getSQLState();
				if (sqlState != null && sqlState.equals("02000"))
					return 0;
				throw ex;
			}
		}
		
		return stmt.executeUpdate();
	}

	public static final int executeUpdate(Statement stmt, String sqlText)
		throws SQLException
	{
		if (dbms_ == DBMS_DB2)
		{
			// DB2 reports "no data" (SQL state 02000) as an exception; treat it as zero rows updated.
			try
			{
				return stmt.executeUpdate(sqlText);
			}
			catch (SQLException ex)
			{
				String sqlState = ex.getSQLState();
				if (sqlState != null && sqlState.equals("02000"))
					return 0;
				throw ex;
			}
		}
		return stmt.executeUpdate(sqlText);
	}
	
	public static OutputStream getBlobStream(ResultSet rs, int colIdx) throws SQLException
	{
		try
		{
			// Valid only after initMetaData found the Oracle thin driver; otherwise getBLOBStream_
			// is null and the resulting NullPointerException becomes an IllegalStateException in
			// the last catch.
			return (OutputStream)getBLOBStream_.invoke(null, rs, new Integer(colIdx));
		}
		catch (InvocationTargetException ex)
		{
			// Unwraps the reflective wrapper so callers see the exception the LOB support method
			// threw.
			Throwable realEx =  ex.getTargetException();
			if (realEx instanceof SQLException)
			{
				throw (SQLException)realEx;
			}
			else if (realEx instanceof RuntimeException)
			{
				throw (RuntimeException)realEx;
			}
			else if (realEx instanceof Error)
			{
				throw (Error)realEx;
			}
			else
			{
				throw new IllegalStateException("Unexpected error during dynamic dispatch of getBlobStream: " + realEx.toString());
			}
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Unexpected error during dynamic dispatch of getBlobStream: " + ex.toString());
		}
	}
	
	public static Writer getClobStream(ResultSet rs, int colIdx) throws SQLException
	{
		try
		{
			return (Writer)getCLOBStream_.invoke(null, rs, new Integer(colIdx));
		}
		catch (InvocationTargetException ex)
		{
			Throwable realEx =  ex.getTargetException();
			if (realEx instanceof SQLException)
			{
				throw (SQLException)realEx;
			}
			else if (realEx instanceof RuntimeException)
			{
				throw (RuntimeException)realEx;
			}
			else if (realEx instanceof Error)
			{
				throw (Error)realEx;
			}
			else
			{
				throw new IllegalStateException("Unexpected error during dynamic dispatch of getClobStream: " + realEx.toString());
			}
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Unexpected error during dynamic dispatch of getBlobStream: " + ex.toString());
		}
	}
	

	/**
	 * Stores the value of a lob property in a temporary lob row and returns the id of that row.
	 * Only valid when using the Oracle thin driver.
	 * 
	 * @throws CMException
	 */
	public Integer storeTempBlob(CMDbProperty prop, Object value)
		throws SQLException, CMException
	{
		assertInitialized();
		
		if (dbms_ == DBMS_ORACLE && dbmsInfo.getIsThinDriver())
		{
			CMDbColumn lobColumn = prop.getColumn(prop.getLOBColumnIndex());
			if (lobColumn == null)
				throw new IllegalStateException("StoreTempBlob should only be called for properties stored in a lob column");

			PreparedStatement stmt = null;
			// Ids come from blobID_, which restarts at 0 on commit or rollback, so a temporary LOB
			// row id is only meaningful inside the current transaction.
			int curLobID = blobID_++;

			String selectStmt =  getSqlGenerator().createSelectFromCMTMPLOBSSql(lobColumn.getDbType());
			try
			{
				// Insert the temporary lob row.
				stmt = prepareStatement(getSqlGenerator().createInsertIntoCMTMPLOBSSql());
				stmt.setInt(1, curLobID);
				stmt.executeUpdate();
				// The insert statement is closed here so that only the select statement is left
				// for the finally block.
				stmt.close();

				// Now select the lob we just added to set it.
				stmt = prepareStatement(selectStmt);
				stmt.setInt(1, curLobID);

				ResultSet rs = stmt.executeQuery();
				// If the inserted row is not found, the value is not written but the id is still
				// returned.
				if (rs.next())
				{
					CMDbStorePropertySerialization.bindParameterByProperty(rs, 1, prop, value);
				}
			}
			finally
			{
				CMDbStoreUtil.safeCloseStatement(stmt);
			}

			return new Integer(curLobID);
		}
		else
		{
			throw new IllegalStateException("StoreTempBlob should only be called when using the Oracle thin driver");
		}
	}

	/**
	 * Returns a new temporary table id that is unique within this connection.
	 */
	public CMDbTempTableId getTmpTableId()
	{
		assertInitialized();
		// getAndIncrement hands out 0, 1, 2, ... with no repeats for the life of this connection;
		// reset does not restart the counter.
		return new CMDbTempTableId(uniqueId.getAndIncrement());
	}

	/**
	 * Prepares the connection for reuse: clears the exception, rolls back an open transaction
	 * and empties the temporary id tables if ids were handed out since the last reset.
	 */
	public synchronized void reset()
		throws SQLException
	{
		assertInitialized();

		exception_ = null;
		
		if (inTransaction_)
			rollbackTransaction();

		int nextUniqueId = uniqueId.get();
		// The temporary id tables are only cleared when ids were handed out since the last reset,
		// which saves two statements on an unused connection.
		if (nextUniqueId != currStartId)
		{
			Statement stmt = createStatement();
			try
			{
				// Table names follow each DBMS's temporary table form: # prefix on SQL Server and
				// Sybase, the SESSION schema on DB2 and Derby.
				if (dbms_ == DBMS_MSSQLSERVER || dbms_ == DBMS_SYBASE)
				{
					stmt.execute("truncate table #CMTMPIDS");
					stmt.execute("truncate table #CMTMPCOPYIDS");
				}
				else if (dbms_ == DBMS_ORACLE || dbms_ == DBMS_INFORMIX)
				{
					stmt.execute("truncate table CMTMPIDS");
					stmt.execute("truncate table CMTMPCOPYIDS");
				}
				else if (dbms_ == DBMS_DB2 || dbms_ == DBMS_DERBY)
				{
					stmt.execute("delete from SESSION.CMTMPIDS");
					stmt.execute("delete from SESSION.CMTMPCOPYIDS");
				}
			}
			finally
			{
				CMDbStoreUtil.safeCloseStatement(stmt);
			}
			currStartId = nextUniqueId;
		}
	}

	public boolean isChecked()
	{
		return isChecked_;
	}

	public void setIsChecked(boolean isChecked)
	{
		isChecked_ = isChecked;
	}

	public long getCreationTime()
	{
		return creationTime_;
	}

	public void discardOnReturnToPool()
	{
		isDiscarded_ = true;
	}

	public boolean isDiscarded()
	{
		return isDiscarded_;
	}

	/**
	 * Returns the maximum number of ids placed inline in a statement for the current DBMS type.
	 */
	public static int getMaxObjectsInline()
	{
		// These limits are read from AdvancedSettings on every call, so a changed setting takes
		// effect at once.
		switch(dbms_)
		{
			case DBMS_DB2:
				return AdvancedSettings.DBMAXINLINECMIDS_DB2;
			case DBMS_SYBASE:
				return AdvancedSettings.DBMAXINLINECMIDS_SYBASE;
			default:
				return AdvancedSettings.DBMAXINLINECMIDS;
		}
	}

	public static int getMaxRefObjectsInline()
	{
		switch (dbms_)
		{
			case DBMS_DB2:
				return AdvancedSettings.DBMAX_REFERENCED_OBJECTS_INLINECMIDS_DB2;
			case DBMS_SYBASE:
				return AdvancedSettings.DBMAX_REFERENCED_OBJECTS_INLINECMIDS_SYBASE;
			default:
				return AdvancedSettings.DBMAX_REFERENCED_OBJECTS_INLINECMIDS;
		}
	}

	/**
	 * Returns the maximum number of ids for a given DBMS type for segmented
	 * updates.
	 */
	public static int getMaxObjectsInUpdate()
	{
		switch(dbms_)
		{
			case DBMS_DB2:
				return AdvancedSettings.DBMAXUPDATECMIDS_DB2;
			case DBMS_SYBASE:
				return AdvancedSettings.DBMAXUPDATECMIDS_SYBASE;
			default:
				return AdvancedSettings.DBMAXUPDATECMIDS;
		}                                             
	}
	
	public boolean isInitialized()
	{
		return isInitialized_;
	}

	public static boolean schemaHasParentFK()
	{
		return dbmsInfo.getSchemaHasParentFK();
	}

	public void setException(CMException ex)
	{
		exception_ = ex;
	}

	public void setStore(CMStore cmStore)
	{
		store = cmStore;
	}

	public CMException getException()
	{
		return exception_;
	}

	private void assertInitialized()
	{
		if (!isInitialized_)
			throw new IllegalStateException("CMDbConnection is not initialized.");
	}
}
