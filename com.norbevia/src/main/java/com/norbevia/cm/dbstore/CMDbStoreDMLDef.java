package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreQueryInfo;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * DMLDef (Data Manipulation Language Definition) is a base class for the SQL query definitions
 * used by DbStore.
 *
 * It stores the properties that are used in the select clauses and holds the
 * values of columns that will be used in the update, insert and delete statements.
 *
 */
public class CMDbStoreDMLDef {
    //!!! Maximum of 100 parameters per update statement!!!
    private static final int cDbStoreMaxBindParameters = 100;

    /**
     * Describes how a CMID condition is joined into a query: inline bind markers when bindCMIDs_
     * is true, otherwise a join on the temporary table keyed by queryId_.
     */
    public class CMDbStoreWhereCMIDsInfo implements CMStoreQueryInfo {
        public String fromClause_ = new String();
        public String whereClause_ = new String();
        /**
         * When false, only queryId_ is bound in place of the ids, as bindWhereCMIDsInfo shows.
         */
        public boolean bindCMIDs_ = true; // bind CMIDs all inline -- if we are using a list that is over a certain size,
                                          // we will insert it into a temp table
        public int queryId_;
        
        @Override
        public String getFromClause() {
            return fromClause_;
        }

        @Override
        public String getWhereClause() {
            return whereClause_;
        }

        @Override
        public int getQueryID() {
            return queryId_;
        }
    }

    protected String tableName_;
    /**
     * Properties and values are parallel arrays filled together by addColumn; only the first
     * numProps_ entries are meaningful.
     */
    protected CMDbProperty[] properties_ = new CMDbProperty[cDbStoreMaxBindParameters];
    protected Object[] values_ = new Object[cDbStoreMaxBindParameters];
    protected int numProps_;
    /**
     * When set, it is indexed like properties_; a non-null entry for a blob property is bound as
     * an int in place of the value.
     */
    protected Integer[] blobStmts_; // BLOB locator
    // For query only, e.g. in select, update, delete.
    protected Object[] bindObjects_ = new Object[cDbStoreMaxBindParameters];
    protected int numBindObjects_;

    public CMDbStoreDMLDef( String tableName ) {
        tableName_ = tableName;
    }

    public String getTableName() {
        return tableName_;
    }

    /**
     * Throws once 100 columns have been added; the arrays are never grown.
     */
    public void addColumn( CMDbProperty column, Object value ) {
        if ( numProps_ >= cDbStoreMaxBindParameters )
            throw new IllegalStateException( "Cannot have more than " + cDbStoreMaxBindParameters + " property values." );
        properties_[numProps_] = column;
        values_[numProps_++] = value;
    }

    /**
     * Binds column values first and then the extra query bind objects, returning the next free
     * parameter position. Callers must append CMID markers after these in the SQL.
     */
    protected int bindParameters( int bindOffset, PreparedStatement stmt ) throws SQLException, CMException {
        for ( int i = 0; i < numProps_; i++ ) {
            CMDbProperty prop = properties_[i];
            boolean boundBlob = prop.storedAsBlob() && blobStmts_ != null && blobStmts_[i] != null;
            if ( !boundBlob )
                // stored inline
                bindParameter( stmt, bindOffset, properties_[i], values_[i] );
            // blob
            else
                stmt.setInt( bindOffset, blobStmts_[i].intValue() );
            // A property may span several columns, so the offset advances by columnCount and not
            // by one, even for a blob locator.
            bindOffset += prop.columnCount();
        }
        // If the select clause has more parameters, bind them.
        for ( int i = 0; i < numBindObjects_; i++ )
            stmt.setObject( bindOffset++, bindObjects_[i] );
        return bindOffset;
    }

    protected int bindParametersNext( int bindOffset, PreparedStatement stmt ) throws SQLException, CMException {
        throw new IllegalStateException( "bindParametersNext must be implemented in derived class" );
    }

    /**
     * Bind objects follow all column parameters in bindParameters, so their order must match the
     * markers after the SET or select part.
     */
    public void addBindVariable( Object bindObject ) {
        if ( numBindObjects_ >= cDbStoreMaxBindParameters )
            throw new IllegalStateException( "Cannot have more than " + cDbStoreMaxBindParameters + " bind objects." );
        bindObjects_[numBindObjects_++] = bindObject;
    }

    protected boolean executeNTimesInGroupsNext( CMDbConnection con ) throws SQLException, CMException {
        throw new IllegalStateException( "executeNTimesInGroupsNext must be implemented in " + getClass().getName() );
    }

    protected void resetBindParameters() throws SQLException {
        throw new IllegalStateException( "resetBindParameters must be implemented in " + getClass().getName() );
    }

    public static int bindCMIDs( int bindOffset, PreparedStatement stmt, int[] objectIDs, int startObjectIndex, int endObjectIndex )
            throws SQLException {
        return bindInts( bindOffset, stmt, objectIDs, startObjectIndex, endObjectIndex );
    }

    /**
     * Binds ints[start, end) to consecutive positions starting at bindOffset and returns the
     * position after the last one. For example, offset 3 with start 0 and end 4 binds positions 3
     * to 6 and returns 7.
     */
    public static int bindInts( int bindOffset, PreparedStatement stmt, int[] ints, int startObjectIndex, int endObjectIndex )
            throws SQLException {

        // Only the upper bound is checked here; a negative start is left to array indexing to
        // reject.
        if ( endObjectIndex > ints.length ) {
            throw new IndexOutOfBoundsException();
        }

        for ( int i = startObjectIndex; i < endObjectIndex; i++ ) {
            stmt.setInt( bindOffset, ints[i] );
            bindOffset++;
        }
        return bindOffset;
    }

    /**
     * Must be called with the same info used to build the SQL, because the number of markers
     * differs: all ids inline, or a single query id.
     */
    public static int bindWhereCMIDsInfo( int bindOffset, PreparedStatement stmt, int[] objectIDs, CMDbStoreWhereCMIDsInfo whereCMIDsInfo )
            throws SQLException {

        if ( whereCMIDsInfo.bindCMIDs_ ) {
            for ( int j = 0; j < objectIDs.length; j++ ) {
                stmt.setInt( bindOffset++, objectIDs[j] );
            }
        } else {
            stmt.setInt( bindOffset++, whereCMIDsInfo.queryId_ );
        }

        return bindOffset;
    }

    // Executes an update sql statement in the groups constrained by
    // the maximum number of bind parameters.
    //
    // Use this if the bind parameters are the same for all the update statements.
    //
    // The BeginUpdateStatement contains the update string up to the WHERE keyword;
    // " CMID IN (?, ...)" is appended for each group.
    //
    // Example:
    // BeginUpdateStatement:
    //  "DELETE FROM BESIGSEL WHERE"
    //
    // Execution:
    // DELETE FROM BESIGSEL WHERE CMID IN (?, ?, ?)
    //
    // Parameters:
    // objectIDs - Ids of the objects to be updated.
    //
    // Returns:
    // rowCount - in case of delete return number of rows that got deleted.
    //
    protected int executeInGroups( CMDbConnection con, String beginUpdateStmt, int[] objectIDs, Integer maxObjsInTransaction )
            throws SQLException, CMException {
        int rowCount = 0;
        int previousBindObjectIDsNumber = -1;
        StringBuffer updateStmt = new StringBuffer( 700 );
        PreparedStatement stmt = null;
        try {
            // For example, 250 ids with a group limit of 100 give groups of 100, 100 and 50, so
            // the statement is prepared twice.
            int maxObjectsInGroup = determineMaxObjectsInGroup( maxObjsInTransaction );
            for ( int j = 0; j < objectIDs.length; j += maxObjectsInGroup ) {
                // The group size is limited by maxObjsInTransaction when given;
                // only the last group may be smaller.
                int maxObjectIndex = Math.min( objectIDs.length, j + maxObjectsInGroup );
                int bindObjectIDsNumber = maxObjectIndex - j;
                // The SQL text depends only on the group size, so the prepared statement is reused
                // until the size changes, and the old one is closed before it is replaced.
                if ( bindObjectIDsNumber != previousBindObjectIDsNumber ) {
                    constructStatementWithCMIDBindVariables( con, updateStmt, beginUpdateStmt, bindObjectIDsNumber );
                    previousBindObjectIDsNumber = bindObjectIDsNumber;
                    CMDbStoreUtil.safeCloseStatement( stmt );
                    stmt = con.prepareStatement( updateStmt.toString() );
                }
                // Bind the other parameters.
                int bindOffset = bindParameters( 1, stmt );
                // Bind CM IDs.
                bindOffset = bindCMIDs( bindOffset, stmt, objectIDs, j, maxObjectIndex );
                // The affected-row counts are summed across all groups.
                rowCount += CMDbConnection.executeUpdate( stmt );
            }
        } finally {
            CMDbStoreUtil.safeCloseStatement( stmt );
        }
        return rowCount;
    }

    // Executes an update sql statement in the groups constrained by
    // the maximum number of bind parameters.
    //
    // Use this if every update statement may contain different bind parameters.
    //
    // The BeginUpdateStatement contains the update string up to the WHERE keyword;
    // " CMID IN (?, ...)" is appended for each group.
    //
    // Example:
    // BeginUpdateStatement:
    //  "UPDATE BEARCFG SET MULTILINGUAL = ? WHERE"
    //
    // Execution, once per set of other bind parameters:
    // UPDATE BEARCFG SET MULTILINGUAL = ? WHERE CMID IN (?, ?, ?)
    //
    // Parameters:
    // objectIDs - Ids of the objects to be updated.
    //
    protected void executeNTimesInGroups( CMDbConnection con, String beginUpdateStmt, int[] objectIDs, Integer maxObjsInTransaction )
            throws SQLException, CMException {
        int previousBindObjectIDsNumber = -1;
        StringBuffer updateStmt = new StringBuffer( 700 );
        PreparedStatement stmt = null;
        try {
            int maxObjectsInGroup = determineMaxObjectsInGroup( maxObjsInTransaction );
            for ( int j = 0; j < objectIDs.length; j += maxObjectsInGroup ) {
                // The group size is limited by maxObjsInTransaction when given;
                // only the last group may be smaller.
                int maxObjectIndex = Math.min( objectIDs.length, j + maxObjectsInGroup );
                int bindObjectIDsNumber = maxObjectIndex - j;
                if ( bindObjectIDsNumber != previousBindObjectIDsNumber ) {
                    constructStatementWithCMIDBindVariables( con, updateStmt, beginUpdateStmt, bindObjectIDsNumber );
                    previousBindObjectIDsNumber = bindObjectIDsNumber;
                    CMDbStoreUtil.safeCloseStatement( stmt );
                    stmt = con.prepareStatement( updateStmt.toString() );
                }
                // Each group replays every set of other parameters from the start;
                // executeNTimesInGroupsNext yields false once the sets are exhausted.
                resetBindParameters();
                while ( executeNTimesInGroupsNext( con ) ) {
                    // Bind the other parameters.
                    int bindOffset = bindParametersNext( 1, stmt );
                    // Bind CM IDs.
                    bindOffset = bindCMIDs( bindOffset, stmt, objectIDs, j, maxObjectIndex );
                    CMDbConnection.executeUpdate( stmt );
                }
            }
        } finally {
            CMDbStoreUtil.safeCloseStatement( stmt );
        }
    }

    /**
     * Uses the connection-wide limit unless maxObjsInTransaction is positive and smaller. Null,
     * zero or a negative value leaves the default in place.
     */
    private int determineMaxObjectsInGroup( Integer maxObjsInTransaction ) {
        int maxObjectsInGroup = CMDbConnection.getMaxObjectsInUpdate();
        if ( maxObjsInTransaction != null ) {
            int maxObjsInTrans = maxObjsInTransaction.intValue();
            if ( maxObjsInTrans > 0 && maxObjsInTrans < maxObjectsInGroup )
                maxObjectsInGroup = maxObjsInTrans;
        }
        return maxObjectsInGroup;
    }

    // Examples:
    // DELETE FROM CMCONCEPTS WHERE CMID IN (?, ?, ?) 
    // DELETE FROM CMCONCEPTS WHERE CMID IN (?, ?, ?)
    //
    public static void constructStatementWithCMIDBindVariables( CMDbConnection con, StringBuffer updateStmt, String beginUpdateStmt,
            int objectIDsNumber ) {
        // The buffer is cleared so that it can be reused across groups.
        updateStmt.setLength( 0 );
        updateStmt.append( beginUpdateStmt );
        updateStmt.append( " CMID" );
        appendInBindVariables( con, updateStmt, objectIDsNumber );
    }

    // Appends the IN variables to a stringBuffer.
    // E.g. " IN ( ?, ?, ? )".
    //
    public static void appendInBindVariables( CMDbConnection con, StringBuffer buffer, int objectIDsNumber ) {
        appendInBindVariables( con.getSqlGenerator(), buffer, objectIDsNumber );
    }

    public static void appendInBindVariables( ICMDbStoreSqlGenerator sqlGenerator, StringBuffer buffer, int objectIDsNumber ) {
        buffer.append( sqlGenerator.createInNoSpaceSql() );
        appendBindVariables( sqlGenerator, buffer, objectIDsNumber );
    }

    // Append NOT IN variables to a StringBuffer.
    //
    public static void appendNotInBindVariables( CMDbConnection con, StringBuffer buffer, int objectIDsNumber ) {
        buffer.append( con.getSqlGenerator().createNotInNoSpaceSql() );
        appendBindVariables( con.getSqlGenerator(), buffer, objectIDsNumber );
    }

    /**
     * Produces, for example, " (?, ?, ?)" for 3; zero gives an empty "()".
     */
    private static void appendBindVariables( ICMDbStoreSqlGenerator sqlGenerator, StringBuffer buffer, int objectIDsNumber ) {
        buffer.append( " " );
        buffer.append( sqlGenerator.createOpeningBracket() );
        for ( int i = 0; i < objectIDsNumber; i++ ) {
            if ( i > 0 ) {
                buffer.append( sqlGenerator.createBindParametersSeparator() );
            }
            buffer.append( sqlGenerator.createBindParameterSymbol() );
        }
        buffer.append( sqlGenerator.createClosingBracket() );
    }

    public static void insertCMIDsIntoTempTable( CMDbConnection con, int[] objectIDs, CMDbStoreWhereCMIDsInfo whereCMIDs ) throws SQLException,
            CMException {
        // An empty id array inserts nothing and prepares no statement.
        if ( objectIDs.length == 0 )
            return;
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        PreparedStatement stmt = null;
        String tempTable = sqlGenerator.createTemporaryTablePrefix( CMDbConnection.dbms_ ) + "CMTMPIDS";
        try {
            // On this DBMS all ids go in one call as big-endian 4-byte ints, so 3 ids become 12
            // bytes.
            if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER ) {
                // Pass all ids as one binary parameter to the parsing procedure.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( byteStream );
                try {
                    for ( int i = 0; i < objectIDs.length; i++ ) {
                        dos.writeInt( objectIDs[i] );
                    }
                    dos.flush();
                } catch ( IOException ex ) {
                    throw new CMStoreUnexpected( ex, "cmErrInsertingIntoTemporaryTable" );
                }
                stmt = con.prepareStatement( sqlGenerator.createExecProcedureWithNBindParameters( "CMPARSEIDS", 2 ) );
                stmt.setInt( 1, whereCMIDs.queryId_ );
                stmt.setBytes( 2, byteStream.toByteArray() );
                CMDbConnection.executeUpdate( stmt );
            } else {
                StringBuffer insertSQL = new StringBuffer();
                sqlGenerator.appendInsertIntoCMTMPIDS( tempTable, insertSQL );
                stmt = con.prepareStatement( insertSQL.toString() );
                for ( int i = 0; i < objectIDs.length; i++ ) {
                    stmt.setInt( 1, whereCMIDs.queryId_ );
                    stmt.setInt( 2, objectIDs[i] );
                    stmt.addBatch();
                    // The mask test is true when i + 1 is a multiple of 1024, so the batch is
                    // flushed every 1024 rows.
                    if ( ( ( i + 1 ) & 1023 ) == 0 ) {
                        // Execute the batch every 1024 rows.
                        stmt.executeBatch();
                    }
                }
                // Flushes the remainder; when the length is an exact multiple of 1024, everything
                // has already been executed.
                if ( ( objectIDs.length & 1023 ) != 0 ) {
                    stmt.executeBatch();
                }
            }
        } finally {
            CMDbStoreUtil.safeCloseStatement( stmt );
        }
    }

    /**
     * Returns null for an empty array, so callers must handle a missing condition. Above the
     * inline limit, a temporary-table join is used and the ids are inserted only when firstTime is
     * true, so later calls reuse the rows already stored under the same query id.
     */
    public CMDbStoreWhereCMIDsInfo constructWhereCMIDs( CMDbConnection con, int[] objectIDs, String columnName, boolean forIN, boolean firstTime )
            throws SQLException, CMException {
        if ( objectIDs.length == 0 )
            return null;
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        CMDbStoreWhereCMIDsInfo whereCMIDs = new CMDbStoreWhereCMIDsInfo();
        int maxObjectsInGroup = CMDbConnection.getMaxObjectsInline();
        if ( objectIDs.length > maxObjectsInGroup ) {
            whereCMIDs.queryId_ = con.getTmpTableId().getId();
            whereCMIDs.bindCMIDs_ = false;
            PreparedStatement stmt = null;
            String tempTable = sqlGenerator.createTemporaryTablePrefix( CMDbConnection.dbms_ ) + "CMTMPIDS";
            try {
                whereCMIDs.fromClause_ += sqlGenerator.createJoinTableWithAliasSql( tempTable, "t" ) + " ";
                whereCMIDs.whereClause_ += columnName + sqlGenerator.createJoinWithTempTableForQueryIDConditionSql( forIN, "QUERYID", "t" );
                if ( firstTime ) {
                    insertCMIDsIntoTempTable( con, objectIDs, whereCMIDs );
                }
            } finally {
                CMDbStoreUtil.safeCloseStatement( stmt );
            }
        } else {
            // Sized for roughly two characters per marker, plus the opening.
            StringBuffer inClause = new StringBuffer( 5 + objectIDs.length * 2 );
            inClause.append( columnName );
            if ( forIN ) {
                appendInBindVariables( con, inClause, objectIDs.length );
            } else {
                appendNotInBindVariables( con, inClause, objectIDs.length );
            }
            whereCMIDs.whereClause_ += inClause.toString();
        }
        return whereCMIDs;
    }

    // It is possible to have too many object Ids to use a IN clause.
    // In this case, this method will generate a join clause for temporary table CMTMPIDS.
    //
    public CMDbStoreWhereCMIDsInfo constructWhereCMIDsNotInline( CMDbConnection con, int objectIDsLength, String columnName, boolean forIN )
            throws CMException {
        if ( objectIDsLength == 0 )
            return null;
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        CMDbStoreWhereCMIDsInfo whereCMIDs = new CMDbStoreWhereCMIDsInfo();
        // Allocates a fresh query id but inserts nothing; the caller must fill the temporary table
        // under this id.
        whereCMIDs.queryId_ = con.getTmpTableId().getId();
        whereCMIDs.bindCMIDs_ = false;
        String tempTable = sqlGenerator.createTemporaryTablePrefix( CMDbConnection.dbms_ ) + "CMTMPIDS";
        // The alias "q" here differs from "t" in constructWhereCMIDs, so the two forms can appear
        // in one query.
        whereCMIDs.fromClause_ += sqlGenerator.createJoinTableWithAliasSql( tempTable, "q" ) + " ";
        whereCMIDs.whereClause_ += columnName + sqlGenerator.createJoinWithTempTableForQueryIDConditionSql( forIN, "QUERYID", "q" );
        return whereCMIDs;
    }

    void bindParameter( PreparedStatement stmt, int paramPos, CMDbProperty property, Object value ) throws SQLException, CMException {
        CMDbStorePropertySerialization.bindParameterByProperty( stmt, paramPos, property, value );
    }

}
