/*
 * Keeps the coordination state for several content manager servers in the CMCAPACITY table, where
 * the USAGE column tells the row kinds apart: per-server capacity (1), the default active server
 * (0), the negotiation winner (2), an activation request (3), the single database lock (4) and
 * heartbeats (5). A server claims the lock row with lockDatabase and frees it with
 * releaseDatabaseLock, and the lock row's CAPACITY doubles as a suspension flag. Negotiation
 * compares each path's best capacity against the negotiation row, and the default active row can
 * win it through its large fixed capacity. Callers reach the shared object through getInstance,
 * and most failures are turned into CMException through throwSQLException.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreStringBinder;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDeferredInitActionUtils;
import com.norbevia.cm.util.CMMethodInvoker;
import com.norbevia.cm.util.UrlUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Holds no per-call state; callers pass in the connection to use. Where a method begins its own
 * transaction, its finally block rolls back if the commit was never reached.
 */
public class CMDbStoreMultipleCMsUtil implements ICMDbStoreMultipleCMsUtil {

    /**
     * Written as the CAPACITY of the USAGE 0 row by updatedDefaultActiveContentManager. Because
     * negotiation and getHighestCapacityCM take max(CAPACITY) over USAGE 1 and USAGE 0 rows
     * together, the default active path wins over any capacity row with a smaller value.
     */
    public static final Double DEFAULT_ACTIVE_CM_CAPACITY = new Double(1E30);

    /**
     * Literal values of the USAGE column, appended straight into the SQL text. USAGE 0, which has
     * no constant here, marks the default active row. On the lock row, CAPACITY -1 means suspended
     * and 0 means not suspended.
     */
    public static final int USAGE_CAPACITY = 1, USAGE_NEGOTIATION = 2, USAGE_ACTIVATEREQUEST = 3,
		USAGE_LOCK = 4, USAGE_HEARTBEAT = 5;

    /**
     * Kept mutable and public so that tests can swap it through setInstance_test; getInstance
     * returns whatever object is currently set.
     */
    public static ICMDbStoreMultipleCMsUtil instance = new CMDbStoreMultipleCMsUtil();

    public static ICMDbStoreMultipleCMsUtil getInstance(){
	return instance;
    }

    /**
     * Claims the lock row for this server. The conditional update matches only when the row is
     * free (NULL path, or the released value that releaseDatabaseLock writes) or already held by
     * this server, so a competing server updates 0 rows and gets false. Re-locking by the current
     * holder succeeds again. Returns false without touching the database when localCMURL is not
     * configured.
     */
    @Override
    public boolean lockDatabase(final CMDbConnection con, boolean suspended) throws CMException{
	boolean bCanLockDB = false;

	PreparedStatement stmt = null;
	Statement delStmt = null;
	try{
	    String sqlString;
	    String serverName = null;
	    IConfiguration config = ConfigurationFactory.getConfig();
	    // Converted to dispatcher-path form so that it matches the value releaseDatabaseLock
	    // compares against when no explicit server name is given.
	    serverName = config.getNorbeviaProp("localCMURL");
	    if (serverName != null){
		serverName = UrlUtils.convertURItoDispatcherPath(serverName, true, false);
	    }else{
		// return bCanLockDB equals false
		return bCanLockDB;
	    }
	    int num = 0;
	    StringBuffer updateStmt =  new StringBuffer();
	    updateStmt.append("update CMCAPACITY set CMPATH=?, CAPACITY=? where USAGE=");
	    updateStmt.append(USAGE_LOCK);
	    updateStmt.append(" and (CMPATH=? or CMPATH=? or CMPATH IS NULL)");
	    sqlString = updateStmt.toString();
	    // The lock update and the cleanup delete run in one transaction, so they commit together
	    // or not at all.
	    con.beginTransaction();
	    stmt = con.prepareStatement(sqlString);

	    CMDbStoreStringBinder.bind(stmt, 1, serverName);
	    if (suspended){
		stmt.setDouble(2, -1.0);
	    }else{
		stmt.setDouble(2, 0.0);
	    }
	    // Parameter 3 is the released value and parameter 4 is this server, so the update succeeds
	    // both on a free row and on a row this server already holds.
	    CMDbStoreStringBinder.bind(stmt, 3, new String(""));
	    CMDbStoreStringBinder.bind(stmt, 4, serverName);

	    num = CMDbConnection.executeUpdate(stmt);

	    // A successful claim removes leftover negotiation and activation-request rows, so any
	    // later negotiation starts from an empty state.
	    if (num > 0){
		bCanLockDB = true;
		// clean up any negotiation nodes
		delStmt = con.createStatement();
		CMDbConnection.executeUpdate(delStmt, "DELETE from CMCAPACITY where USAGE=" + USAGE_ACTIVATEREQUEST + " or USAGE=" + USAGE_NEGOTIATION); 

	    }
	    con.commitTransaction();
	}catch(SQLException ex){
	    // throwSQLException never returns, so the final return is reached only on normal
	    // completion.
	    throwSQLException(con, ex, "cmFailedToLockDB");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedToLockDB");
	}finally{
	    // inTransaction is still true here only when an exception skipped the commit.
	    if(con.inTransaction()){
		try{
		    con.rollbackTransaction();
		}catch (Exception ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	    if (delStmt != null) {
		try{
		    delStmt.close();
		    delStmt = null;
		}catch(SQLException ex) {}
	    }

	}

	return bCanLockDB;
    }

    /**
     * Records pathNoProtocol as the negotiation winner if its best capacity beats the current
     * winner. It tries a conditional update first, then inserts a negotiation row if none exists,
     * and as a last resort inserts a zero-capacity row when the path has no capacity rows at all.
     * Example: the negotiation row holds 5 and the path's capacity row holds 8, so the update sets
     * the path with capacity 8 and returns true. With a path capacity of 3, nothing changes and
     * the method returns false.
     */
    @Override
    public boolean updateNegotiatedActiveCM(final CMDbConnection lockConnection, String pathNoProtocol) throws CMException {
	boolean bUpdated = false;
	PreparedStatement stmt = null;
	Statement statement = null;
	ResultSet rs = null;
	try{
	    lockConnection.beginTransaction();
	    
	    // Update row only if for higher capacity
	    stmt = lockConnection.prepareStatement(
		    "UPDATE CMCAPACITY SET CMPATH=?, " +
		    "CAPACITY=(SELECT max(CAPACITY) FROM CMCAPACITY WHERE CMPATH=? AND (USAGE="+USAGE_CAPACITY+" or USAGE=0)) " +
		    "WHERE USAGE = " + USAGE_NEGOTIATION + " " +
		    "AND (CAPACITY IS NULL OR CAPACITY < (SELECT max(CAPACITY) FROM CMCAPACITY WHERE CMPATH=? AND (USAGE="+USAGE_CAPACITY+" or USAGE=0)))");
	    // All three placeholders take the same path: the new CMPATH, the subquery that supplies
	    // the new capacity, and the subquery used in the strict less-than comparison.
	    CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);
	    CMDbStoreStringBinder.bind(stmt, 2, pathNoProtocol);
	    CMDbStoreStringBinder.bind(stmt, 3, pathNoProtocol);
	    final int numberOfUpdatedRows = stmt.executeUpdate();
	    stmt.close();
	    stmt = null;
	    if (numberOfUpdatedRows > 0){
		bUpdated = true;
	    } else{
		// Negotiate row might not exist (eg. only 0 capacity record exists)
		statement = lockConnection.createStatement();
		// Counts existing negotiation rows, because an update matching 0 rows cannot tell a
		// missing row apart from a losing capacity.
		rs = statement.executeQuery("select count(*) from CMCAPACITY where USAGE=" + USAGE_NEGOTIATION);
		if (rs.next()){
		    if(rs.getInt(1) <= 0){
			// these databases need explicit casts in the select list
			if(CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2){
			    stmt = lockConnection.prepareStatement("INSERT into CMCAPACITY(CMPATH, CAPACITY, USAGE) " +
			    	"select cast(? as varchar(3220)), max(CAPACITY), cast("+USAGE_NEGOTIATION+" as smallint) " +
			    	"FROM CMCAPACITY WHERE CMPATH=? AND (USAGE="+USAGE_CAPACITY+" or USAGE=0)");
			} else if(CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX){
			    stmt = lockConnection.prepareStatement("INSERT into CMCAPACITY(CMPATH, CAPACITY, USAGE) " +
			    	"select cast(? as lvarchar(3220)), max(CAPACITY), cast("+USAGE_NEGOTIATION+" as smallint) " +
				    "FROM CMCAPACITY WHERE CMPATH=? AND (USAGE="+USAGE_CAPACITY+" or USAGE=0)");
			} else {	
			// On the remaining databases the bound parameter and the literal go into the select
			// list without casts.
			stmt = lockConnection.prepareStatement("INSERT into CMCAPACITY(CMPATH, CAPACITY, USAGE) " +
				"select ?, max(CAPACITY), "+USAGE_NEGOTIATION+" " +
				"FROM CMCAPACITY WHERE CMPATH=? AND (USAGE="+USAGE_CAPACITY+" or USAGE=0)");
			}
			// The first placeholder becomes the inserted CMPATH; the second selects that path's
			// capacity and default rows for max.
			CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);
			CMDbStoreStringBinder.bind(stmt, 2, pathNoProtocol);

			// An aggregate select without GROUP BY yields one row even when the path has no
			// matching rows. In that case max is NULL, a row with NULL capacity is inserted, and
			// any later update beats it through the CAPACITY IS NULL condition.
			final int numberOfUpdatedRows2 = stmt.executeUpdate();
			stmt.close();
			stmt = null;
			if (numberOfUpdatedRows2 > 0){
			    bUpdated = true;
			}
		    }
		}
		rs.close();
		rs = null;
		statement.close();
		statement = null;
		// This fallback is reached when no row was updated or inserted above, for example when a
		// negotiation row already exists and this path did not beat it.
		if (!bUpdated) {
			stmt = lockConnection.prepareStatement("select count(*) from CMCAPACITY where CMPATH=? and (USAGE=0 or USAGE="+USAGE_CAPACITY+")");
			CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);

			rs = stmt.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) <= 0) {
					stmt.close();
					// Capacity 0 lets any path with a positive capacity replace this row later.
					// For example, 0 < 4 satisfies the update's comparison.
					stmt = lockConnection.prepareStatement(	"INSERT into CMCAPACITY(CMPATH, CAPACITY, USAGE) " +
																									"values (?, 0, "+USAGE_NEGOTIATION+" ) ");
					CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);
					final int numberOfUpdatedRows2 = stmt.executeUpdate();
					stmt.close();
					stmt = null;
					if (numberOfUpdatedRows2 > 0)
						bUpdated = true;
				}
			}
		}

	    }

	    // The update and the inserts commit together; if the commit is skipped, finally rolls the
	    // transaction back.
	    lockConnection.commitTransaction();
	}catch(SQLException ex){
	    throwSQLException(lockConnection, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	    if (rs != null) {
		try{
		    rs.close();
		    rs = null;
		}catch(SQLException ex) {}
	    }
	    if (statement != null) {
		try{
		    statement.close();
		    statement = null;
		}catch(SQLException ex) {}
	    }
	    if(lockConnection.inTransaction()){
		try{
		    lockConnection.rollbackTransaction();
		}catch (SQLException ex) {}
	    }
	}
	return bUpdated;

    }

    /**
     * Returns the CMPATH of the first negotiation row the query yields, or null when there is
     * none. Runs without beginning a transaction.
     */
    @Override
    public String getNegotiatedActiveCM(final CMDbConnection lockConnection) throws CMException{

	String negotiatedPath = null;
	Statement stmt = null;
	ResultSet rs = null;
	try{
	    stmt = lockConnection.createStatement();
	    rs = stmt.executeQuery("SELECT CMPATH FROM CMCAPACITY WHERE USAGE=" + USAGE_NEGOTIATION + "");
	    if ( rs.next() ) {
		int index = 1;
		negotiatedPath = (String)CMDbStoreStringBinder.get(rs, index++);
	    }
	}catch(SQLException ex){
	    throwSQLException(lockConnection, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (rs != null) {
		try{
		    rs.close();
		    rs = null;
		}catch(SQLException ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	}

	return negotiatedPath;
    }

    /**
     * Returns the path stored by setRequestedActiveCM, or null when no activation request row
     * exists.
     */
    @Override
    public String getRequestedActiveCM(final CMDbConnection lockConnection) throws CMException{

	String requestedPath = null;
	Statement stmt = null;
	ResultSet rs = null;
	try{
	    stmt = lockConnection.createStatement();
	    rs = stmt.executeQuery("SELECT CMPATH FROM CMCAPACITY WHERE USAGE=" + USAGE_ACTIVATEREQUEST + "");
	    if ( rs.next() ) {
		int index = 1;
		requestedPath = (String)CMDbStoreStringBinder.get(rs, index++);
	    }
	}catch(SQLException ex){
	    throwSQLException(lockConnection, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (rs != null) {
		try{
		    rs.close();
		    rs = null;
		}catch(SQLException ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	}

	return requestedPath;
    }

    /**
     * Returns the path whose capacity or default row holds the largest non-NULL capacity. Example:
     * rows (A, 1, 5), (B, 1, 9) and (C, 0, DEFAULT_ACTIVE_CM_CAPACITY) give C; without C's row the
     * result is B. Returns null when no such row has a capacity.
     */
    @Override
    public String getHighestCapacityCM(final CMDbConnection lockConnection) throws CMException {
	String highestCapacityPath = null;
	Statement stmt = null;
	ResultSet rs = null;
	try{
	    stmt = lockConnection.createStatement();
	    // Need to add criteria to match dispatcher to highest capacity entry 
	    rs = stmt.executeQuery("SELECT CMPATH FROM CMCAPACITY WHERE (USAGE="+USAGE_CAPACITY+" or USAGE=0) and CAPACITY = (SELECT MAX(CAPACITY) from CMCAPACITY where (USAGE="+USAGE_CAPACITY+" or USAGE=0) and CAPACITY IS NOT NULL)");
	    if ( rs.next() ) {
		int index = 1;
		highestCapacityPath = (String)CMDbStoreStringBinder.get(rs, index++);
	    }
	}catch(SQLException ex){
	    throwSQLException(lockConnection, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (rs != null) {
		try{
		    rs.close();
		    rs = null;
		}catch(SQLException ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	}

	return highestCapacityPath;
    }
    
    /**
     * Replaces any activation request with one for pathNoProtocol. Passing null only clears the
     * request and returns false. The delete and the insert commit together.
     */
    @Override
    public boolean setRequestedActiveCM(final CMDbConnection lockConnection, String pathNoProtocol) throws CMException{
	boolean bUpdated = false;
	PreparedStatement stmt = null;
	Statement delStmt = null;
	try{
	    lockConnection.beginTransaction();
	    // clean up previous request
	    delStmt = lockConnection.createStatement();
	    delStmt.execute("DELETE from CMCAPACITY where USAGE=" + USAGE_ACTIVATEREQUEST); 
	    if (pathNoProtocol != null){
		stmt = lockConnection.prepareStatement("INSERT into CMCAPACITY(CMPATH, USAGE) values(?, "+USAGE_ACTIVATEREQUEST+")");
		CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);
		final int numberOfUpdatedRows = stmt.executeUpdate();
		if (numberOfUpdatedRows > 0){
		    bUpdated = true;
		}
	    }
	    lockConnection.commitTransaction();	
	}catch(SQLException ex){
	    throwSQLException(lockConnection, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	    if (delStmt != null) {
		try{
		    delStmt.close();
		    delStmt = null;
		}catch(SQLException ex) {}
	    }
	    if(lockConnection.inTransaction()){
		try{
		    lockConnection.rollbackTransaction();
		}catch (SQLException ex) {}
	    }
	}
	return bUpdated;
    }

    /**
     * When a content manager service is added, its capacity entry is recreated
     * and the default active content manager service is made unique.
     *  
     * @param con - connection used for queries and updates
     * @param obj_id - the id of the service being added
     * @param pathWithProtocol -  the path of the service being added
     * @param capacityObject  - capacity value, or null
     * @throws CMException
     */
    @Override
    public void addedContententManagerService(final CMDbConnection con, final int obj_id, String pathWithProtocol, Object capacityObject) throws CMException{
	// Stored paths carry no protocol, so every CMCAPACITY lookup for this service has to use the
	// stripped form.
	String pathNoProtocol = UrlUtils.removeProtocol(pathWithProtocol);
	PreparedStatement stmt = null;
	try{
	    // remove conflicting capacity data for this path
	    stmt = con.prepareStatement("DELETE from CMCAPACITY where CMPATH=? and (USAGE="+USAGE_CAPACITY+" or USAGE=0)");
	    CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);
	    stmt.execute();
	    stmt.close();
	    stmt = null;

	    // The method begins no transaction of its own, so the delete and this insert take effect
	    // under whatever transaction handling the caller uses on con.
	    stmt = con.prepareStatement("INSERT into CMCAPACITY(CMPATH, CAPACITY, USAGE) values(?, ?, "+USAGE_CAPACITY+")");
	    CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);
	    // A NULL capacity is skipped by max() in the negotiation and highest-capacity queries, so
	    // such a path wins only through its default row.
	    if(capacityObject == null){
		stmt.setNull(2, java.sql.Types.DOUBLE);
	    } else {
		// Parses the value's string form, so Integer 4 becomes "4" and then 4.0. A non-numeric
		// value throws NumberFormatException, which the generic catch wraps in CMException.
		Double doubleObject = new Double(capacityObject.toString());
		stmt.setDouble(2, doubleObject);
	    }
	    stmt.execute();
	    // Runs after the capacity row exists, so the default-active bookkeeping works with the
	    // path just inserted.
	    makeUniqueDefaultContentManagerService(con, obj_id, pathNoProtocol);
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	}
    }

    /**
     * Makes sure only one content manager service is marked as the default active service.
     * 
     * <br>If the service with obj_id has the startasactive property set, the property is
     * cleared on all other content manager services. Otherwise, if no service has the
     * property set, it is set on the service with obj_id.
     * 
     * <br>Whenever the property changes, the default active capacity entry is moved to
     * the given path.
     * 
     * @param con - the database connection
     * @param obj_id id of the content manager service to keep or make the default active
     * @param dispatcherPathWithProtocol dispatcher path of that service
     */
    @Override
    public void makeUniqueDefaultContentManagerService(final CMDbConnection con, final int obj_id,
	    String dispatcherPathWithProtocol) throws CMException{
	String pathNoProtocol = UrlUtils.removeProtocol(dispatcherPathWithProtocol);
	PreparedStatement defActiveCMStmt = null;
	String updateStmt = null;

	try {
	    StringBuffer buffer = new StringBuffer();
	    // The table and column for the update are read from the property's first column mapping
	    // rather than written out in the SQL text.
	    CMDbProperty defaultActiveCMProperty = (CMDbProperty)CMProperty.STARTASACTIVE;

	    // set all other active CMs to false
	    buffer.append("update ");
	    buffer.append(defaultActiveCMProperty.getColumn(0).getTable());
	    buffer.append(" set ");
	    buffer.append(defaultActiveCMProperty.getColumn(0).getName());
	    // The count subquery makes the whole update a no-op unless obj_id itself is flagged true,
	    // so other services lose the flag only when this one keeps it.
	    buffer.append("=? where CMID <> ? and CMID in (select CMID from CMOBJECTS where CLASSID=?) and 0 < (select count(*) from ");
	    buffer.append(defaultActiveCMProperty.getColumn(0).getTable());
	    buffer.append(" where CMID=? and ");
	    buffer.append(defaultActiveCMProperty.getColumn(0).getName());
	    buffer.append("=?)");
	    updateStmt = buffer.toString();

	    defActiveCMStmt = con.prepareStatement(updateStmt);
	    // Parameters: 1 is the value to write (false), 2 is the service to skip, 3 limits the
	    // update to content manager service objects, and 4 and 5 check that obj_id is flagged
	    // true.
	    defActiveCMStmt.setBoolean(1, Boolean.FALSE);
	    defActiveCMStmt.setInt(2, obj_id);
	    defActiveCMStmt.setInt(3, CMObjectClass.CONTENTMANAGERSERVICE.getID());
	    defActiveCMStmt.setInt(4, obj_id);
	    defActiveCMStmt.setBoolean(5, Boolean.TRUE);
		
	    int numRows = defActiveCMStmt.executeUpdate();
	    // A positive count means at least one other service lost the flag, so the default active
	    // row moves to this path.
	    if (numRows > 0) {
		updatedDefaultActiveContentManager(con, pathNoProtocol);
	    } else {
		// If no CM is marked as default active, mark this one
		defActiveCMStmt.close();
		// Clears the buffer and rebuilds the second statement in it. Example trace: obj_id is
		// flagged and no other service is, so the first update changes 0 rows. The second update's
		// count is then 1, so it also changes 0 rows and the default row is left alone.
		buffer.setLength(0); // clear out buffer

		// Sets the flag on obj_id only when no row in the table has it set, which stops a second
		// default from appearing.
		buffer.append("update ");
		buffer.append(defaultActiveCMProperty.getColumn(0).getTable());
		buffer.append(" set ");
		buffer.append(defaultActiveCMProperty.getColumn(0).getName());
		buffer.append("=? where CMID = ? and 0 = (select count(*) from ");
		buffer.append(defaultActiveCMProperty.getColumn(0).getTable());
		buffer.append(" where ");
		buffer.append(defaultActiveCMProperty.getColumn(0).getName());
		buffer.append("=?)");
		updateStmt = buffer.toString();

		defActiveCMStmt = con.prepareStatement(updateStmt);
		defActiveCMStmt.setBoolean(1, Boolean.TRUE);
		defActiveCMStmt.setInt(2, obj_id);
		defActiveCMStmt.setBoolean(3, Boolean.TRUE);
		
		numRows = defActiveCMStmt.executeUpdate();
		// Reached only when obj_id has just become the sole default, so the default active row now
		// follows it.
		if (numRows > 0) {
		    updatedDefaultActiveContentManager(con, pathNoProtocol);
		}
	    }
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if(defActiveCMStmt != null){
		try{
		    defActiveCMStmt.close();
		    defActiveCMStmt = null;
		}catch(SQLException ex){}
	    }	
	}    
    }

    /**
     * Repairs the state in which no content manager service is flagged as the default active one,
     * by handing the first candidate to the overload above.
     */
    @Override
    public void makeUniqueDefaultContentManagerService(final CMDbConnection con) throws CMException{
	PreparedStatement defActiveCMStmt = null;
	ResultSet rs=null;
	String selectStmt=null;

	try {
	    StringBuffer buffer = new StringBuffer();
	    CMDbProperty defaultActiveCMProperty = (CMDbProperty)CMProperty.STARTASACTIVE;
	    CMDbProperty dispatcherPathCMProperty = (CMDbProperty)CMProperty.DISPATCHERPATH;

	    // count the CMs marked as default active
	    buffer.append("select count(*) from ");
	    buffer.append(defaultActiveCMProperty.getColumn(0).getTable());
	    buffer.append(" where ");
	    buffer.append(defaultActiveCMProperty.getColumn(0).getName());
	    buffer.append("=?");
	    selectStmt = buffer.toString();

	    defActiveCMStmt = con.prepareStatement(selectStmt);
	    defActiveCMStmt.setBoolean(1, Boolean.TRUE);

	    // Starts at 1 so that a missing count row leaves the current state alone instead of
	    // triggering a repair.
	    int count = 1;

	    rs = defActiveCMStmt.executeQuery();
	    if(rs.next()) {
	    	count = rs.getInt(1);
	    }

	    rs.close();
	    rs = null;
	    defActiveCMStmt.close();
	    defActiveCMStmt = null;

	    // Only a count of exactly 0 triggers the repair; two or more flagged services are left as
	    // they are.
	    if (count == 0) {
	    	buffer.setLength(0); // clear out buffer
	    	
	    	// Joins each content manager service to its parent through PCMID and reads the
	    	// dispatcher path from the parent. Candidates without a path are excluded.
	    	buffer.append("select o.CMID, d.");
	    	buffer.append(dispatcherPathCMProperty.getColumn(0).getName());
	    	buffer.append(" from CMOBJECTS o, ");
	    	buffer.append(dispatcherPathCMProperty.getColumn(0).getTable());
	    	buffer.append(" d where o.CLASSID=? and " +
	    						  "d.CMID=o.PCMID and " +
	    						  "d.");
	    	buffer.append(dispatcherPathCMProperty.getColumn(0).getName());
	    	buffer.append(" is not NULL");

	    	selectStmt = buffer.toString();
    		defActiveCMStmt = con.prepareStatement(selectStmt);
    		defActiveCMStmt.setInt(1, CMObjectClass.CONTENTMANAGERSERVICE.getID());
	    
    		rs = defActiveCMStmt.executeQuery();
    		if (rs.next()) {
	    		int objID=rs.getInt(1);
	    		String dispatcherPath=rs.getString(2);

	    		// No service is flagged, so the delegate's first update matches 0 rows and its
	    		// second update sets the flag on objID. It then rewrites the default active row.
	    		makeUniqueDefaultContentManagerService(con, objID, dispatcherPath);
	    	}
	    }
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if(defActiveCMStmt != null){
		try{
		    defActiveCMStmt.close();
		    defActiveCMStmt = null;
		}catch(SQLException ex){}
	    }	
	}
    }

    /**
     * Updates the multiple content manager tables when a dispatcher path
     * property is updated for a content manager service
     * 
     * @param con - db connection
     * @param oldDispatcherPathWithProtocol - old dispatcher path with http
     * @param newDispatcherPathWithProtocol - new dispatcher path with http
     * @throws CMException
     */
    @Override
    public void updatedDispatcherPath(final CMDbConnection con,
	    String oldDispatcherPathWithProtocol, String newDispatcherPathWithProtocol) throws CMException {

	// Rewrites CMPATH on every row that holds the old path, whatever its USAGE, so capacity,
	// default, negotiation, request and heartbeat rows all follow the rename.
	String oldPathNoProtocol = UrlUtils.removeProtocol(oldDispatcherPathWithProtocol);
	String newPathNoProtocol = UrlUtils.removeProtocol(newDispatcherPathWithProtocol);
	PreparedStatement updateStmt = null;
	try{
	    updateStmt = con.prepareStatement("update CMCAPACITY set CMPATH=? where CMPATH=?");
	    CMDbStoreStringBinder.bind(updateStmt, 1, newPathNoProtocol);
	    CMDbStoreStringBinder.bind(updateStmt, 2, oldPathNoProtocol);
	    CMDbConnection.executeUpdate(updateStmt);

	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}
    }


    // remove heartbeat entries for all CM
    @Override
    public boolean clearAllHeartbeats(final CMDbConnection con) throws CMException {
	// Holds the number of rows deleted; the method returns true when at least one heartbeat row
	// was removed.
	int rows = 0; // last executed

	Statement stmt = null;
	try{
	    stmt = con.createStatement();
	    rows = CMDbConnection.executeUpdate(stmt, "delete from CMCAPACITY where USAGE=" + USAGE_HEARTBEAT);
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex){}
	    }
	}
	return (rows != 0);
    }
    
    
    /**
     * Inserts a heartbeat row with no capacity, using cmURI as given without stripping the
     * protocol. Repeated calls add more rows, and clearHeartbeat deletes every one of them for the
     * same URI.
     */
    @Override
    public void setHeartbeat(final CMDbConnection con, final String cmURI) throws CMException {
	
	PreparedStatement stmt = null;
	try{
	    stmt = con.prepareStatement("INSERT into CMCAPACITY(CMPATH, USAGE) values(?, "+USAGE_HEARTBEAT+")");
	    CMDbStoreStringBinder.bind(stmt, 1, cmURI);
	    CMDbConnection.executeUpdate(stmt);
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex){}
	    }
	}
    }

    @Override
    public boolean clearHeartbeat(final CMDbConnection con, final String cmURI) throws CMException {
	int rows = 0; // last executed

	PreparedStatement stmt = null;
	try{
	    stmt = con.prepareStatement("DELETE from CMCAPACITY where CMPATH=? and USAGE=" + USAGE_HEARTBEAT);
	    CMDbStoreStringBinder.bind(stmt, 1, cmURI);
	    // A return value of true means at least one heartbeat row existed for cmURI.
	    rows = CMDbConnection.executeUpdate(stmt);
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMConfigurationException(ex, "cmFailedNegotiate");
	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex){}
	    }
	}
	return (rows != 0);
    }

    /**
     * Prepares an update that callers can reuse across many executeUpdateCapacityStatement calls.
     * The caller owns the returned statement and closes it. The statement changes only existing
     * USAGE 1 rows, so a path without such a row stays unchanged.
     */
    @Override
    public PreparedStatement createUpdateCapacityStatement(final CMDbConnection con)
								throws CMException{
	
	PreparedStatement updateStmt = null;
	try{
	    updateStmt = con.prepareStatement("update CMCAPACITY set CAPACITY=? where USAGE="
		    				+ USAGE_CAPACITY +" and CMPATH=?");
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}
	return updateStmt;
    }
    
    @Override
    public void executeUpdateCapacityStatement(PreparedStatement updateStatement,
	    String pathWithProtocol, Double capacity) throws CMException {

	String pathNoProtocol = UrlUtils.removeProtocol(pathWithProtocol);
	try{
	    // capacity must not be null: unboxing a null Double throws NullPointerException, and only
	    // SQLException is wrapped here.
	    updateStatement.setDouble(1, capacity);
	    CMDbStoreStringBinder.bind(updateStatement, 2, pathNoProtocol);
	    CMDbConnection.executeUpdate(updateStatement);
	}catch(SQLException ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}
    }
    
    /**
     * Deletes every CMCAPACITY row, of any USAGE, whose path belongs to one of the given
     * dispatcher objects. An empty array returns at once. Objects with a NULL path are skipped,
     * and if no path is found no delete is issued.
     */
    @Override
    public void executeDeleteCapacityStatement(Statement deleteStatement, int[] dispatcherIds) throws SQLException{
	if(dispatcherIds.length <= 0){
	    // no objects
	    return;
	}
	CMDbProperty dispatcherPathProperty = (CMDbProperty) CMProperty.DISPATCHERPATH;
	StringBuffer selectStmt=new StringBuffer();
	selectStmt.append("select ");
	selectStmt.append(dispatcherPathProperty.getColumn(0).getName());
	selectStmt.append(" from ");
	selectStmt.append(dispatcherPathProperty.getColumn(0).getTable());
	// Adds one placeholder per id, so the ids {7, 9} produce "where CMID in (?,?) ".
	selectStmt.append(" where CMID in (");
	for(int i = 0; i < dispatcherIds.length; i++){
	    if(i > 0){
		selectStmt.append(",");
	    }
	    selectStmt.append("?"); 
	}
	selectStmt.append(") ");
	// The select is prepared on the same connection that deleteStatement belongs to.
	java.sql.PreparedStatement stmt = deleteStatement.getConnection().prepareStatement(selectStmt.toString());
	for(int i = 0; i < dispatcherIds.length; i++){
	    stmt.setInt(i+1, dispatcherIds[i]); 
	}
	ResultSet rs = stmt.executeQuery();
	StringBuffer buffer6 = null;
	boolean first = true;
	String dispatcherPath;
	while(rs.next()){
	    if(buffer6 == null){
		buffer6 = new StringBuffer();
	    }
	    dispatcherPath = rs.getString(1);
	    // first stays true until a literal has been added, so the comma goes before every literal
	    // except the first.
	    if(dispatcherPath != null){
		dispatcherPath = UrlUtils.removeProtocol(dispatcherPath);
		if(! first){
		    buffer6.append(",");
		}
		buffer6.append("'");
		// escape quotes inside the SQL literal
		buffer6.append(dispatcherPath.replace("'", "''"));
		buffer6.append("'");
		first = false;
	    }
	}
	// Paths are inlined as quoted literals with inner quotes doubled, so a'b becomes 'a''b' inside
	// the IN list.
	if(! first){
	    CMDbConnection.executeUpdate(deleteStatement, "delete from CMCAPACITY where CMPATH in (" + buffer6.toString() + ")");
	}
    }
    
    /**
     * Frees the lock row only if serverName currently holds it; otherwise the update matches 0
     * rows and nothing changes. A null fromServerName falls back to the local localCMURL in the
     * same converted form that lockDatabase uses. The method returns silently if that is not
     * configured.
     */
    @Override
    public void releaseDatabaseLock(final CMDbConnection con, final String fromServerName, final boolean clearSuspended) throws CMException{

	PreparedStatement stmt = null;
	try{
	    String serverName = fromServerName;
	    if (serverName == null){
		IConfiguration config = ConfigurationFactory.getConfig();
		serverName = config.getNorbeviaProp("localCMURL");
		if (serverName == null){
		    
		    return;
		}
		serverName = UrlUtils.convertURItoDispatcherPath(serverName, true, false);
	    }
	    
	    StringBuffer updateStmt =  new StringBuffer();
	    updateStmt.append("update CMCAPACITY set CMPATH=?");
	    // With clearSuspended, the suspension flag on the lock row is reset to 0 at the same time.
	    if (clearSuspended){
		updateStmt.append(", CAPACITY=?");
	    }
	    updateStmt.append(" where USAGE=");
	    updateStmt.append(USAGE_LOCK);
	    updateStmt.append(" and CMPATH=?");
	    String sqlString = updateStmt.toString();
	    con.beginTransaction();
	    stmt = con.prepareStatement(sqlString);
	    
	    CMDbStoreStringBinder.bind(stmt, 1, new String(""));
	    // Tracks the parameter position. With clearSuspended the parameters are 1 = released
	    // value, 2 = capacity 0 and 3 = server; without it they are 1 = released value and 2 =
	    // server.
	    int index = 2;
	    if (clearSuspended){
		stmt.setDouble(index, 0.0);
		index++;
	    }
	    CMDbStoreStringBinder.bind(stmt, index, serverName);
	    
	    CMDbConnection.executeUpdate(stmt);
	    con.commitTransaction();
	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){

	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		}catch(SQLException ex){}
	    }
	    if(con != null && con.inTransaction()){
		try{
		    con.rollbackTransaction();
		}catch (SQLException ex) {}
	    }
	}
    }
    
    /**
     * Get the name content store that the server is currently using. 
     * Simple wrapper around getRunningContentStoreName(con)
     * intended to be more usable
     * by external code without exceptions
     * @return the content store name, or null if it is not set or cannot be read
     */
    @Override
    public String getRunningContentStoreName(){
	// Passing null makes the overload fetch and release its own admin connection.
	String name = null;
	try{
	    name = getRunningContentStoreName(null);
	}catch (Exception ex){
	    CMIndications.logException(ex);
	}
	return name;
    }
    
    /**
     * Get the name content store that the server is currently using. If a connection
     * is not passed in one will be created and released in this method.
     * @param con connection to use, or null
     * @return the content store name, or null if it is not set
     * @throws CMException
     */
    @Override
    public String getRunningContentStoreName(CMDbConnection con) throws CMException {
	// Returns the path held in the lock row, or null when the row's path is NULL or blank. If the
	// lock row is missing, checkCMLockConsistency creates it and the result stays null.
	String dbServer = null;
	Statement stmt = null;
	ResultSet rs = null;
	// Captured before con is reassigned, so only a connection obtained inside this method is
	// released in finally.
	boolean bReleaseConnection = (con == null);
	try{
	    if (con == null){
		con = CMDbStoreFactory.getAdminConnection();
	    }
	    stmt = con.createStatement();
	    rs = stmt.executeQuery("select CMPATH from CMCAPACITY where USAGE=" + USAGE_LOCK);
	    if (rs.next()){
		int index = 1;
		dbServer = (String)CMDbStoreStringBinder.get(rs, index++);
		// wasNull reports on the column just read, so a NULL path gives null whatever the binder
		// returned.
		if (rs.wasNull()){
		    dbServer = null;
		}else if(dbServer != null){
		    // strip whitespace addeded on some databases
		    dbServer = dbServer.trim();
		    if (dbServer.length() == 0){
			// treat an empty table entry as null to reduce the number
			// of state conditions
			dbServer = null;
		    }
		}
	    }else{
		// No lock row exists yet; the consistency check inserts one, so later reads and
		// lockDatabase find a row to work on.
		try{
		    checkCMLockConsistency(con);
		}catch (CMConfigurationException ex){
		    throw new CMException(ex, "cmFailedToReadActiveCMURI");
		}
	    }

	}catch(SQLException ex){
	    CMException exception = CMDbStoreExceptionUtil.analyzeSQLException(con, ex, "cmFailedToReadActiveCMURI");
	    throw new CMException(exception, "cmFailedToReadActiveCMURI");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedToReadActiveCMURI");
	}finally{
	    if (rs != null) {
		try{
		    rs.close();
		    rs = null;
		}catch(SQLException ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	    // A connection passed in by the caller is left open for the caller to manage.
	    if(con != null && bReleaseConnection){
		CMDbStoreFactory.releaseConnection(con);
	    }
	}
	return dbServer;
    }
    
    /**
     * Leaves at most the single default active row for pathNoProtocol. It deletes every USAGE 0
     * row and then inserts one with DEFAULT_ACTIVE_CM_CAPACITY. A null path only clears.
     */
    private void updatedDefaultActiveContentManager(final CMDbConnection con, String pathNoProtocol)
    throws CMException {
	PreparedStatement stmt = null;
	Statement delStmt = null;
	try{
	    // replace the default active CM entry
	    delStmt = con.createStatement();
	    CMDbConnection.executeUpdate(delStmt, "DELETE from CMCAPACITY where USAGE=0");

	    if (pathNoProtocol != null){
		stmt = con.prepareStatement("INSERT into CMCAPACITY(CMPATH, CAPACITY, USAGE) " +
					  "values(?, ?, 0)");
		CMDbStoreStringBinder.bind(stmt, 1, pathNoProtocol);
		stmt.setDouble(2, DEFAULT_ACTIVE_CM_CAPACITY);
		stmt.execute();
	    }

	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedNegotiate");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedNegotiate");
	}finally{
	    if (delStmt != null) {
		try{
		    delStmt.close();
		    delStmt = null;
		}catch(SQLException ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	}
    }

    /**
     * Ensures exactly one lock row exists. More than one raises a configuration error, none
     * inserts a free one in its own transaction, and exactly one leaves things unchanged.
     */
    @Override
    public void checkCMLockConsistency(final CMDbConnection con) throws CMConfigurationException {
	Statement selStmt = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	// Starts at -1 so that a query returning no row falls through both checks below without
	// acting.
	int num = -1;
	try{
	    selStmt = con.createStatement();
	    rs = selStmt.executeQuery("select count(*) from CMCAPACITY where USAGE=" + USAGE_LOCK);
	    if (rs != null && rs.next()){
		num = rs.getInt(1);
	    }
	    rs.close();
	    rs = null;
	    if ( num > 1){
		// more than one lock record means the table is inconsistent
		throw new CMConfigurationException("cmFailedToLockDB");
	    }
	    if (num == 0){
		// if the record does not already exist
		// create one now
		con.beginTransaction();
		// The new lock row is free, with the released path value, capacity 0 (not suspended) and
		// USAGE_LOCK.
		stmt = con.prepareStatement("insert into CMCAPACITY(CMPATH, CAPACITY, USAGE) values(?,?,?)");
		CMDbStoreStringBinder.bind(stmt, 1, new String(""));
		float capacity = 0.0f;
		stmt.setFloat(2, capacity);
		short usage = USAGE_LOCK;
		stmt.setShort(3, usage);
		num = CMDbConnection.executeUpdate(stmt);
		// Any count other than 1 aborts before the commit, so finally rolls the insert back.
		if (num != 1){
		    throw new CMConfigurationException("cmFailedToLockDB");
		}
		con.commitTransaction();
	    }
	}catch(SQLException ex){
	    throw new CMConfigurationException(ex, "cmFailedToLockDB");
	}catch(Exception ex){
	    throw new CMConfigurationException(ex, "cmFailedToLockDB");
	}finally{
	    if (rs != null) {
		try{
		    rs.close();
		    rs = null;
		}catch(SQLException ex) {}
	    }
	    if (selStmt != null) {
		try{
		    selStmt.close();
		    selStmt = null;
		}catch(SQLException ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	    if(con.inTransaction()){
		try{
		    con.rollbackTransaction();
		}catch (SQLException ex) {}
	    }
	}
    }

    /**
     * Never returns normally. CMDbStoreExceptionUtil converts the SQLException for the given
     * context key, and the result is thrown wrapped in a CMException with the same key. Callers
     * rely on this to skip the code that follows the catch.
     */
    void throwSQLException(final CMDbConnection con, SQLException ex, java.lang.String contextError) throws CMException {
	CMException exception = CMDbStoreExceptionUtil.analyzeSQLException(con, ex, contextError);
	throw new CMException(exception, contextError);
    }

    /**
     * Sets the suspension flag on the lock row whoever holds it, using the same encoding as
     * lockDatabase: -1 for suspended and 0 otherwise.
     */
    @Override
    public void activeCMIsSuspended(final CMDbConnection con, boolean suspended) throws CMException{
	
	PreparedStatement stmt = null;
	try{
	    con.beginTransaction();
	   
	    stmt = con.prepareStatement("update CMCAPACITY set CAPACITY=? where USAGE="+USAGE_LOCK);
	    if (suspended){
		stmt.setDouble(1, -1.0);
	    }else{
		stmt.setDouble(1, 0.0);
	    }
	    CMDbConnection.executeUpdate(stmt);
	    con.commitTransaction();

	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedToLockDB");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedToLockDB");
	}finally{
	    if(con.inTransaction()){
		try{
		    con.rollbackTransaction();
		}catch (Exception ex) {}
	    }
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	}
    }

    @Override
    public boolean isActiveCMSuspended(final CMDbConnection con) throws CMException{
	
	Statement stmt = null;
	ResultSet rs = null;
	boolean value = false;
	try{
	    stmt = con.createStatement();
	    // When there is no lock row, the method returns false.
	    rs = stmt.executeQuery("select CAPACITY from CMCAPACITY where USAGE="+USAGE_LOCK);
	    if (rs.next()){
		// JDBC getDouble returns 0 for SQL NULL, so a NULL capacity reads as not suspended. Only a
		// negative value, such as -1, counts as suspended.
		double capacity = rs.getDouble(1);
		if ( capacity < 0.0){
		    return true;
		}
	    }

	}catch(SQLException ex){
	    throwSQLException(con, ex, "cmFailedToLockDB");
	}catch(Exception ex){
	    throw new CMException(ex, "cmFailedToLockDB");
	}finally{
	    if (stmt != null) {
		try{
		    stmt.close();
		    stmt = null;
		}catch(SQLException ex) {}
	    }
	}
	return value;
    }
    
    /**
     * Schedules setting the running state of all dispatchers to "standby"
     * after initialization.
     * @throws CMException
     */
    @Override
    public void resetDispatcherState() throws CMException{
	try{
	    // Looking up the method by name with a null parameter-type array finds the no-argument
	    // static updateDispatcherRunningState. The action is queued under POSTINITACTIONS, and a
	    // failed lookup is rethrown as CMStoreUnexpected.
	    CMDeferredInitActionUtils.addDeferredAction(new CMMethodInvoker(null, CMDbStoreMultipleCMsUtil.class.getDeclaredMethod("updateDispatcherRunningState", (Class[])null), null), "POSTINITACTIONS", null);
	}catch(Exception ex){
	    throw new CMStoreUnexpected(ex, "cmUnexpectedError");
	}
    }

    /**
     * report exceptions but do not throw them
     */
    public static void updateDispatcherRunningState(){
	try{
	    CMStoreQueryResults results = null;
	    // Uses the store from the current execution context, so the deferred action must run where
	    // such a context is available.
	    final CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();
	    try{
		store.beginTransaction();
		// The // step matches dispatcher objects at any depth below /configuration.
		CMStoreXPath updateObjPath = new CMStoreXPath("/configuration//dispatcher");
		// The query selects objects for update with admin query permission, and the results are
		// passed to store.update below.
		results = store.executeQuery(updateObjPath, null, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null);
		ArrayList<CMProperty> stateProp = new ArrayList<>();
		CMPropertySets  propSets = store.getPropertySets();
		CMPropertySet propSet = propSets.getPropertySet();
		CMObjectClass dispatcherClass = CMExecutionContext.get().getStore().getObjectClasses().getClassByName("dispatcher");
		final CMProperty runningStateProp = propSet.getProperty("runningState", dispatcherClass);
		stateProp.add(runningStateProp);
		// The property and value lists are parallel: the value at each index is written to the
		// property at the same index.
		ArrayList<Object> stateValue = new ArrayList<>();
		stateValue.add(new String("standby"));
		store.update(results, stateProp, stateValue);
		store.commitTransaction();
	    }finally{
		if (results != null){
		    results.release();
		}
		// Still true only if the update or the commit failed, in which case the transaction is
		// rolled back before the outer catch logs the error.
		if(store.inTransaction()){
		    try{
			store.rollbackTransaction();
		    }catch (Exception ex) {}
		}
	    }
	}catch(Throwable ex){
	    CMIndications.logException(ex);
	}
    }
    
    /**
     *  convenience method for JUNIT testing
     * @param toSet
     */
    public static void setInstance_test(ICMDbStoreMultipleCMsUtil toSet){
	// Swaps the object returned by getInstance; resetInstance_test restores a fresh one.
	instance = toSet;
    }
    
    /**
     *  convenience method for JUNIT testing
     */
    public static void resetInstance_test(){
	// Puts back a new default object so that one test's replacement does not leak into the next.
	instance = new CMDbStoreMultipleCMsUtil();
    }
       


}
