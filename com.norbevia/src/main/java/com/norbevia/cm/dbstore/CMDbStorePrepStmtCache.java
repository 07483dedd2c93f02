package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/** Provides cached prepared statements
 *
 */
public class CMDbStorePrepStmtCache {

    // integers to indicate which prepared statement to use
    public static final int STMT_COPY_NAME = 1;
    /**
     * Both single-statement ids stay below STMT_ARRAY_BASE so they never collide with array ids in
     * the shared stmtStrs_ table.
     */
    public static final int STMT_COPY_BASE_TABLE_PROPS = 2;

    // integers to indicate which prepared statement array to use
    // These integers are used to get from the internal hashtable
    // where the array is stored, so they all need to be >= 1000
    private final static int STMT_ARRAY_BASE = 1000;
    public final static int STMT_ARRAY_COPY_PROPS = STMT_ARRAY_BASE + 1;

    

    // Array of delete propset statement fragments, indexed like the table names
    public static String[] deletePropsStmts_;

    /**
     * Shared by every cache instance; replaced wholesale by initializeAliases or setTableAliases,
     * never edited in place.
     */
    private static String[] tableAliases_;

    // Prepared statement caching based on a name tag
    private HashMap<String, StatementProxy> preparedStatements_ = new HashMap<String, StatementProxy>();

    // The array of all registered stmts, the array of arrays of registered stmts and
    // the mapping from int constants to table indices
    private Hashtable<Integer, PreparedStatement> stmts_ = new Hashtable<Integer, PreparedStatement>();
    private Hashtable<Integer, PreparedStatement[]> stmtArrays_ = new Hashtable<Integer, PreparedStatement[]>();
    private CMDbConnection connection_ = null;
    private static Hashtable<Integer, Object> stmtStrs_ = new Hashtable<Integer, Object>();
    /**
     * Maps an index in the STMT_ARRAY_COPY_PROPS array to the position of that table in the list
     * of all tables, because skipped tables shift the array indices.
     */
    private static Hashtable<Integer, Integer> StmtTableMap_ = new Hashtable<Integer, Integer>();


    
    /**
     * @param connection - the connection used to prepare statements.
     */
    public CMDbStorePrepStmtCache(CMDbConnection connection) {
        connection_ = connection;
    }

    public static String[] getTableAliases() {
        return tableAliases_;
    }


    /**
     * Builds the SQL strings shared by every cache instance; statements are prepared lazily per
     * connection later. SQL errors are rethrown as CMConfigurationException.
     */
    public static void init(CMDbConnection dbConnection) throws CMConfigurationException {

        ICMDbStoreSqlGenerator sqlGenerator = dbConnection.getSqlGenerator();
        initializeAliases();

        ArrayList<String> allTables = CMDbStoreFactory.propertySets_.getTables();
        int allTableCount = allTables.size();

        ArrayList<String> copyOnCopyTables = CMDbStoreFactory.propertySets_.getCopyOnCopyTables();
        int copyOnCopyTableCount = copyOnCopyTables.size();

        try {
            // If table count is zero. Do not try to build generate copy/delete statements.
            // Will be empty
            if (allTableCount > 0) {
                // set up deletion string fragments
                Set<String> skipTables = new HashSet<String>();
                skipTables.add("CMCLASSES");

                // The fragment array is indexed like allTables, so the CMCLASSES slot is left null
                // rather than removed.
                deletePropsStmts_ = getDelStmtFragments(dbConnection, allTables, 0, allTableCount - 1, skipTables);


                // set up copy property statement for copying from old properties table to new properties table
                // Do not copy the following tables:  CMCLASSES, CMOBJNAMES
                String[] copyPropsStmts = new String[copyOnCopyTableCount - 2];
                // Counts skipped tables so far, keeping copyPropsStmts dense: with CMCLASSES at 0
                // and CMOBJNAMES at 3, table 4 lands in slot 2.
                int copyOffset = 0;
                for (int i = 0; i < copyOnCopyTableCount; i++) {
                    String currentTable = copyOnCopyTables.get(i);
                    if (currentTable.equals("CMCLASSES") || currentTable.equals("CMOBJNAMES")) {
                        copyOffset++;
                    } else {
                        String columns = getTableColumnsExceptCMID(dbConnection, currentTable);
                        copyPropsStmts[i - copyOffset] = sqlGenerator.createCopyPropertyTableSql(currentTable, columns);

                        // also populate the mapping of statement array indices
                        // to index of entry within the list of all tables
                        int indexInAllTables = CMDbStoreFactory.propertySets_.getTableIndex(currentTable);

                        if (indexInAllTables < 0) {
                            throw new IllegalStateException("A copy table name is not in all table names.");
                        }

                        // Any slot without a mapping here makes getTableIndex throw a
                        // NullPointerException on unboxing.
                        StmtTableMap_.put(new Integer(i - copyOffset), new Integer(indexInAllTables));
                    }
                }
                // The array size assumes both CMCLASSES and CMOBJNAMES appear among the
                // copy-on-copy tables; otherwise trailing slots stay null or the index overruns.
                registerStmtArray(STMT_ARRAY_COPY_PROPS, copyPropsStmts);
            }

            String columns;

            // Copy all base table columns except CMID, PCMID and TENANTID
            columns = getBaseTableColumns(dbConnection);
            // Registered even when there are no property tables, since the base and name tables
            // are copied regardless.
            registerStmt(STMT_COPY_BASE_TABLE_PROPS, sqlGenerator.createCopyTableSql("CMOBJECTS", columns, true, true));

            // copy only what is copyable
            columns = getTableColumnsExceptCMID(dbConnection, "CMOBJNAMES");
            registerStmt(STMT_COPY_NAME, sqlGenerator.createCopyPropertyTableSql("CMOBJNAMES", columns));
           

        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "cmNoInitQueryStrs");
        }
    }


     /**
      * Yields the 256 aliases "p0" to "p255", replacing any aliases set earlier.
      */
     public static void initializeAliases() {
        // create long list of aliases
        tableAliases_ = new String[256];
        for (int i = 0; i < 256; i++) {
            tableAliases_[i] = "p" + Integer.toString(i);
        }
    }

    /**
     * Generates an array of delete statement fragments for deleting entries from all
     * tables in tableNames
     */
    private static String[] getDelStmtFragments(CMDbConnection con, ArrayList<String> tableNames,
            int startIdx, int endIdx, Set<String> skipTables) {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        // Example: startIdx 0 and endIdx 4 give count 5. An empty range is rejected.
        int count = endIdx - startIdx + 1;
        if (count <= 0)
            throw new IllegalArgumentException();
        // Entries for skipped tables stay null.
        String[] sa = new String[count];
        // sa is indexed by i itself, not by i - startIdx, so only startIdx 0 stays within bounds.
        for (int i = startIdx; i <= endIdx; i++) {
            String tableName = tableNames.get(i);
            // do not create delete statements for skipped tables
            if (!skipTables.contains(tableName))
                sa[i] = sqlGenerator.createDelStmtFragment(tableName);
        } // for props
        return sa;
    }

    @Override
    public void finalize() {
        try {
            // Any exception is only traced, since finalize has no caller to report to.
            release();
        } catch (Exception ex) {
            CMIndications.CMTrace("cmSQLConnectionException", new CMException.Parm("Exception", ex.getMessage()), new CMException.Parm("ConID", Integer.toString(connection_.getID())));
        }

    }

    /**
     * Named statements are only dropped from the map, not closed; registered statements and arrays
     * are closed.
     */
    public void release() throws SQLException {
        synchronized (preparedStatements_) {
            preparedStatements_.clear();
        }

        releaseStmts();
        releaseStmtArrays();
    }

    /** Prepares the given statement.
     *
     * @param sql Statement to prepare.
     * @param resultSetType Type of ResultSet to create.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType) throws SQLException {
        PreparedStatement ps = connection_.getConnection().prepareStatement(sql,
                resultSetType, ResultSet.CONCUR_READ_ONLY);

        // The proxy wraps the real statement so cached named statements can be reset before reuse.
        return new StatementProxy(ps, sql);
    }

    protected Statement getProxyStatement(Statement realStmt) throws SQLException {
        return new StatementProxy(realStmt, null);
    }

    /** Returns a prepared statement from the cache. If the statement is not in
      * the cache, the given statement is used to create a new PreparedStatement;
      * otherwise the cached statement is reset.
      *
      * The cache lookup is synchronized. It is the caller who must ensure that a
      * method on the statement is not called while another method is being
      * called or after the results object has been closed.
      *
      * @param name Name of prepared statement.
      * @param sql SQL query string.
      *
      * @returns Either a created PreparedStatement or a cached PreparedStatement.
      */
    public PreparedStatement getPreparedStatement(String name, String sql) throws SQLException {
        synchronized (preparedStatements_) {
            StatementProxy ps = preparedStatements_.get(name);

            if (ps == null) {
                // The cast holds because prepareStatement always returns a StatementProxy.
                ps = (StatementProxy) prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY);
                preparedStatements_.put(name, ps);
            } else {
                // A cached statement is reset before it is handed out again, since callers share
                // it.
                ps.reset();
            }

            return ps;
        }

    }


    /** Returns a registered prepared statement, preparing it on first use.
      * An unknown statement id causes a RuntimeException.
      *
      * @param stmt_id Integer of the registered statement.
      *
      * @returns A cached PreparedStatement.
      * @throws SQLException
      */
    public PreparedStatement getPreparedStatement(int stmt_id) throws SQLException {
        return getStmt(stmt_id);
    }

    /** Returns a prepared statement from a registered statement array, preparing
      * the array on first use.
      *
      * @param stmtArray_id Integer of the registered statement arrays.
      * @param idx Index of the statement in the array.
      *
      * @returns A cached PreparedStatement.
      * @throws SQLException
      */
    public PreparedStatement getPreparedStatement(int stmtArray_id, int idx) throws SQLException {
        PreparedStatement[] stmtArray = getStmtArray(stmtArray_id);
        // idx must lie within the array; the mapping back to all tables comes from getTableIndex.
        return stmtArray[idx];
    }

    public int getStmtArraySize(int stmt_id) throws SQLException {
        PreparedStatement[] a = getStmtArray(stmt_id);
        return a.length;
    }


     /** Registers a single statement so it is known to this class
      * @param key Integer of the statement.
      */
    private static void registerStmt(int key, String stmtStr) {
        stmtStrs_.put(new Integer(key), stmtStr);
    }

    /** Regeister an array of statements so it is known to this class
      * @param key Integer of the array of statements.
      */
    private static void registerStmtArray(int key, String[] stmtStrArray) {
        stmtStrs_.put(new Integer(key), stmtStrArray);
    }

    /** Returns a prepared statement from the cache. If the statement is not in
      * the cache, the registered statement string is used to create a new PreparedStatement.
      *
      * @param stmt_id Integer of the prepared statement.
      *
      * @returns A cached PreparedStatement.
      */
    private PreparedStatement getStmt(int stmt_id) throws SQLException {
        // Not synchronized on this instance; the Hashtable only makes single puts and gets atomic,
        // so two threads may each prepare a statement and one replaces the other.
        Integer key = new Integer(stmt_id);
        PreparedStatement stmt = stmts_.get(key);

        if (stmt != null)
            return stmt;

        // The cast fails if an array id is passed here, because both kinds share stmtStrs_.
        String stmtStr = (String) stmtStrs_.get(key);
        if (stmtStr == null)
            throw new RuntimeException(getClass().getName() + ": unknown statement (id=" + stmt_id + ")");

        stmt = connection_.prepareStatement(stmtStr);
        stmts_.put(key, stmt);
        return stmt;
    }

    /** Returns an array of prepared statements from the cache. If the array is not in
      * the cache, the registered statement strings are used to create new PreparedStatements.
      *
      * @param stmt_id Integer of the prepared statement array.
      *
      * @returns A cached PreparedStatement array.
      */
    private PreparedStatement[] getStmtArray(int stmt_id) throws SQLException {
        Integer key = new Integer(stmt_id);
        PreparedStatement[] stmtArray = stmtArrays_.get(key);

        if (stmtArray != null)
            return stmtArray;

        String[] stmtStrArray = (String[]) stmtStrs_.get(key);
        if (stmtStrArray == null)
            throw new RuntimeException(getClass().getName() + ": unknown statement (id=" + stmt_id + ")");

        // create an array with appropriate size
        stmtArray = new PreparedStatement[stmtStrArray.length];

        // populate the array with prepared statements
        for (int i = 0; i < stmtStrArray.length; i++) {
            // If one prepare fails, statements already prepared in this loop are not cached and
            // stay open.
            stmtArray[i] = connection_.prepareStatement(stmtStrArray[i]);
        }

        stmtArrays_.put(key, stmtArray);
        return stmtArray;
    }


    /** Closes all of the registered prepared statements.
      *
      * Throws: SQLException
      */
    private void releaseStmts() throws SQLException {
        Enumeration<Integer> keys = stmts_.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();

            PreparedStatement stmt = stmts_.get(key);

            if (stmt == null)
                continue;

            // An exception from close stops the loop and leaves the map uncleared.
            stmt.close();
        }

        stmts_.clear();
    }

    /** Closes all of the registered prepared statements in all of the registered arrays of prepared statements.
      *
      * Throws: SQLException
      */
    private void releaseStmtArrays() throws SQLException {
        Enumeration<Integer> keys = stmtArrays_.keys();
        while (keys.hasMoreElements()) {
            Integer key = keys.nextElement();

            PreparedStatement[] stmtArray = stmtArrays_.get(key);

            if (stmtArray == null)
                continue;

            for (PreparedStatement stmt : stmtArray) {
                // A null entry in the array would throw a NullPointerException here.
                stmt.close();
            }
        }

        stmtArrays_.clear();
    }


    // Returns a separator-joined list of columns of the given table, except for
    // the CMID, OBJID and DB2_GENERATED_ROWID_FOR_LOBS columns, if any.
    private static String getTableColumnsExceptCMID(CMDbConnection con, String tableName) throws SQLException {
        StringBuffer cols = new StringBuffer(1024);

        int count = 0;
        String[] colNames = CMDbStoreFactory.getColumnNamesOfTable(tableName, con.getConnection());
        if (colNames != null) {
            for (int i = 0; i < colNames.length; i++) {
                String columnName = colNames[i];
                // Column names are compared ignoring case here, while getBaseTableColumns compares
                // exactly.
                if (!columnName.equalsIgnoreCase("CMID") && !columnName.equalsIgnoreCase("OBJID") && !columnName.equalsIgnoreCase("DB2_GENERATED_ROWID_FOR_LOBS")) {
                    // Adds the separator only before the second and later columns, e.g. "A", then
                    // sep, then "B". No columns gives an empty string.
                    if (count++ > 0)
                        cols.append(con.getSqlGenerator().createColumnsSeparator());
                    cols.append(columnName);
                }
            }
        }
        return cols.toString();
    }

     /**
     * Returns a separator-joined list of the columns of CMOBJECTS EXCEPT CMID, PCMID and TENANTID.
     */
    private static String getBaseTableColumns(CMDbConnection dbConnection) throws SQLException {
        Connection con = dbConnection.getConnection();
        ICMDbStoreSqlGenerator sqlGenerator = dbConnection.getSqlGenerator();
        StringBuffer cols = new StringBuffer(1024);

        String currentSep = "";
        String sep = sqlGenerator.createColumnsSeparator();
        String[] colNames = CMDbStoreFactory.getColumnNamesOfTable("CMOBJECTS", con);

        List<String> columnsToIgnore = Arrays.asList("CMID", "PCMID", "TENANTID");

        if (colNames != null) {
            for (int i = 0; i < colNames.length; i++) {
                String columnName = colNames[i];
                // Case-sensitive match, so a lower-case column name such as "cmid" would be kept.
                if (!columnsToIgnore.contains(columnName)) {
                    cols.append(currentSep);
                    cols.append(columnName);
                    currentSep = sep;
                }
            }
        }

        return cols.toString();
    }


    /**
     * Throws a NullPointerException for an index that has no mapping.
     */
    public int getTableIndex(int i) {
        return StmtTableMap_.get(new Integer(i)).intValue();
    }

    /**
     * Overrides the aliases from initializeAliases until it is called again.
     */
    public static void setTableAliases(String[] tableAliases) {
        tableAliases_ = tableAliases;
    }

}
