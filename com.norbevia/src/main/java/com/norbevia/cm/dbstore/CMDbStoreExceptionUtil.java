/*
 * Turns JDBC SQLExceptions into the store's CMException types and cleans up the connection on the
 * way. analyzeSQLException logs, rolls back, then classifies the error as a data, connection,
 * deadlock or unexpected problem, and handleSQLException throws that result.
 * handleSQLExceptionForNewObject first checks for duplicate-object trigger errors and constraint
 * violations after a failed object insert. Either check may delete the half-written object rows
 * through rollbackForNewObject.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreDataException;
import com.norbevia.cm.store.CMStoreDeadlock;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.SQLException;
import java.sql.Statement;

public class CMDbStoreExceptionUtil {
    /**
     * Never returns normally: the classified exception is always thrown.
     */
    public static void handleSQLException(ICMDbConnection con, SQLException ex, String unexpectedMsg) throws CMException {
        CMException exception = analyzeSQLException(con, ex, unexpectedMsg);
        throw exception;
    }
    public static CMException analyzeSQLException(ICMDbConnection connection, SQLException ex, String unexpectedMsg){
        // A null connection is allowed: it is logged as "null", and the rollback and close steps
        // are skipped.
        CMDbConnection con = (CMDbConnection) connection;
 		if (CMIndications.logEnabled("Trace.CM.SQL", 40000)) {
			CMIndications.logException(new CMException("cmSQLConnectionException", new CMException.Parm("Exception",
				ex.getMessage()), new CMException.Parm("ConID", (con == null ? "null" : Integer.toString(con.getID())))));
		}
		// The transaction is rolled back before classifying, so no pending work is left whatever
		// the outcome. A failing rollback is ignored so that the original error is still reported.
		if (con != null) {
			try {
				con.rollbackTransaction();
			}
			catch (SQLException e) {
			}
		}
		// Checks run in this order, so an error that is both a data and a connection problem is
		// reported as a data problem.
		if (CMDbConnection.isDataProblem(ex))
		    if (CMDbConnection.isStringTruncationProblem(ex))
				return new CMException(ex, "cmStringTruncationException");
			else
				return new CMStoreDataException(ex);
        if (CMDbConnection.isConnectionProblem(ex)) {
			if (con != null) {
				try {
					con.close();
				}
				catch (SQLException e) {
				}
			}
			return new CMStoreNotAvailable(ex);
		}
		// A null message or state becomes an empty string so the indexOf and equals checks below
		// cannot throw.
		String message = ex.getMessage();
		if (message == null) {
			message = "";
		}
		String state = ex.getSQLState();
		if (state == null) {
			state = "";
		}
		// deadlock detection depends on the database vendor
		if (message.indexOf("SQL0911N") > -1 || (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY && (state.equals("40001")||message.indexOf("40001")>-1))
			|| ((CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE || CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER) && state.equals("40001"))) {
			return new CMStoreDeadlock(ex);
		}
		return new CMStoreUnexpected(ex, unexpectedMsg);
    }

    protected static void rollbackForNewObject(CMDbConnection con, String unexpectedMsg, int objectID, String objectSearchPath, String rollbackFailedMsg) throws CMException {
		// An objectID of -1 skips the cleanup entirely.
		if (objectID != -1) {
			Statement x = null;
			try {
				x = con.createStatement();
				CMDbConnection.executeUpdate(x, "delete from CMOBJNAMES where CMID=" + objectID);
				CMDbConnection.executeUpdate(x, "delete from CMOBJECTS where CMID=" + objectID);
			}
			catch (SQLException sqlEx) {
				CMException ex = newDatabaseException(sqlEx, "rollbackForNewObject", "cmDatabaseRollback",objectID, objectSearchPath);
				// The failure is recorded on the connection as well as thrown, and the finally
				// block closes the statement either way.
				con.setException(ex);
				throw ex;
			} 
			finally {
				CMDbStoreUtil.safeCloseStatement(x);
			}
		}
	}

	public static void handleSQLExceptionForNewObject(CMDbConnection con, SQLException ex, String unexpectedMsg, boolean bDoRollback, int objectID, String objectSearchPath, String rollbackFailedMsg)
			throws CMException {
	    // A constraint violation that is also a data problem makes its handler return, and
	    // handleSQLException below then throws the general classification. Together with the
	    // always-throwing trigger handler, this means the method never returns normally.
	    if (isTriggerException(ex)) 
	        handleTriggerException(con, ex, unexpectedMsg, bDoRollback, objectID, objectSearchPath, rollbackFailedMsg);
		
		if (CMDbConnection.isConstraintViolation(ex))
			handleConstraintViolation(con, ex, unexpectedMsg, bDoRollback, objectID, objectSearchPath, rollbackFailedMsg);
		
		handleSQLException(con, ex, unexpectedMsg);

	}
	private static boolean isTriggerException(SQLException ex) {
	    // Recognises the duplicate-object case either by ID_CMOBJECTS in the message or, on Derby
	    // only, by SQL state 38499.
	    boolean isTriggerException = (ex.getMessage() != null && ex.getMessage().indexOf("ID_CMOBJECTS") >= 0) || (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY && "38499".equals(ex.getSQLState()));
	    return isTriggerException;
	}
	private static void handleTriggerException(CMDbConnection con, SQLException ex, String unexpectedMsg, boolean bDoRollback, int objectID, String objectSearchPath, String rollbackFailedMsg) throws CMException {
	    // On Derby the underlying JDBC connection is rolled back directly and marked to be
	    // discarded when it goes back to the pool, instead of being reused.
	    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY) {
	        if (con.inTransaction()) {
				try {
	                con.getConnection().rollback();
				}
				catch (SQLException e) {
				}
	        }
	        con.discardOnReturnToPool();
	    }
	    if (bDoRollback)
	        rollbackForNewObject(con, unexpectedMsg, objectID, objectSearchPath, rollbackFailedMsg);
	    // Thrown even after a successful cleanup; only a failing rollbackForNewObject replaces it
	    // with its own exception.
	    throw new CMStoreDuplicateObject();
	}
	private static void handleConstraintViolation(CMDbConnection con, SQLException ex, String unexpectedMsg, boolean bDoRollback, int objectID, String objectSearchPath, String rollbackFailedMsg) throws CMException {
		if (bDoRollback)
			rollbackForNewObject(con, unexpectedMsg, objectID, objectSearchPath, rollbackFailedMsg);
		// Data problems are not thrown here; control returns to the caller, which passes them to
		// handleSQLException.
		if (CMDbConnection.isDataProblem(ex) == false) {
			CMException dbEx = newDatabaseException(ex, "handleSQLExceptionForNewObject", "cmDatabaseConstraintViolation", objectID, objectSearchPath);
			con.setException(dbEx);
			// For an FK_PARENT violation the caller gets cmNoDelChild with the object path, while
			// the connection keeps the constraint-violation exception set just above.
			if (ex.toString().indexOf("FK_PARENT") != -1)
				dbEx = new CMException("cmNoDelChild", new CMException.Parm("Path", objectSearchPath));
			throw dbEx;
		}
	}
	private static CMException newDatabaseException(SQLException sqlEx, String methodName, String cmErrorCode, int objectID, String objectSearchPath) throws CMException {
		CMException.Parm[] parms = new CMException.Parm[] {new CMException.Parm("MethodName", methodName), new CMException.Parm("ObjectID", Integer.toString(objectID)) };
		CMException cmEx;
		// The SQLException is attached as the cause only when present; the MethodName and ObjectID
		// parameters are added either way.
		if (sqlEx == null)
			cmEx = new CMException(cmErrorCode, parms);
		else
			cmEx = new CMException(sqlEx, cmErrorCode, parms);
		return cmEx;
	}
}
