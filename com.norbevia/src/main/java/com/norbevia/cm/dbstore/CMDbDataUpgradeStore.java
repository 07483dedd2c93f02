/*
 * Keeps one version string per plugin name in the CMDATAUPGRADE table, reading and writing it
 * through admin connections from CMDbStoreFactory. The constructor runs initialize(), which builds
 * the two column descriptors and the key where clause once into static fields that all instances
 * then share. Until that succeeds, get returns "", update and delete return false and add does
 * nothing. set layers on add and update: it inserts first and falls back to an update when the
 * insert fails with the store's SQL error code.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMDataUpgrade;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CMDbDataUpgradeStore implements CMDataUpgrade
{
    /**
     * An initialization failure is only logged, so the object is still built but stays inert; each
     * later construction retries because initialized_ is still false.
     */
    public CMDbDataUpgradeStore()
    {
        try {
            initialize();
        } catch (CMException e) {
            CMIndications.logException(e);
        }
    }
    
    /**
     * @see com.norbevia.cm.store.CMDataUpgrade#get(String)
     */
    @Override
    public String get(String pluginName)
        throws CMException
    {
        if (!initialized_) {
            return "";
        }

        String version = "";
        
        PreparedStatement stmt = null;
        CMDbConnection con = null;

        try {
            con = getConnection();
            // The where clause holds exactly one placeholder, so the plugin name is bound at index
            // 1 and matched with the case rule chosen in initialize().
            stmt = con.prepareStatement("select " + COLUMN_DATA + " from " + TABLE_NAME + " where " + singleKeyWhereClause_);
            CMDbStorePropertySerialization.bindParameterByProperty(stmt, 1, PLUGINNAME, pluginName);
            
            // For DBMS_DB2 the read runs inside a transaction, which the finally block commits
            // after the statement is closed.
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
                con.beginTransaction();
            }

            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is read; with no row or a null VERSION value the method
            // returns "" rather than null.
            if (rs.next()) {
                Object data = CMDbStorePropertySerialization.getColumnByProperty(rs, 1, PLUGINVERSION);
                if (data != null) {
                    version = data.toString();
                }
            }
        }
        catch (SQLException sqlEx)
        {
            throw new CMException(sqlEx, "cmDataUpgradeStoreSQLErr"); //$NON-NLS-1$               
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            if (con != null) {
                if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
                    // A commit failure is ignored so it cannot replace an exception already thrown
                    // from the query or hide the value just read.
                    try { con.commitTransaction(); } catch (SQLException e) { }                
                }
                CMDbStoreFactory.releaseConnection(con);
            }
        }
        
        return version;
    }

    
    /**
     * @see com.norbevia.cm.store.CMDataUpgrade#update(String, String)
     */
    @Override
    public boolean update(String pluginName, String version)
        throws CMException
    {
        if (!initialized_) {
            return false;
        }

        boolean bUpdated = false;
        
        CMDbConnection con = null;

        try {
            con = getConnection();
            con.beginTransaction();

            CMDbStoreNonObjectUpdateDef updateDef = new CMDbStoreNonObjectUpdateDef(TABLE_NAME, PLUGINNAME);
            updateDef.addColumn(PLUGINVERSION, version);

            // The result is true only when at least one row changed, so an unknown plugin name
            // yields false instead of an exception.
            bUpdated = updateDef.execute(con, " where " + singleKeyWhereClause_, new CMDbProperty[] { PLUGINNAME }, new Object[] { pluginName }) > 0;
            
            con.commitTransaction();
        }
        catch (SQLException sqlEx)
        {
            throw new CMException(sqlEx, "cmDataUpgradeStoreSQLErr"); //$NON-NLS-1$               
        }
        finally
        {
            if (con != null) {
                // A transaction still open here means an exception skipped the commit, so it is
                // rolled back; rollback errors are ignored so the original exception propagates.
                if (con.inTransaction()) {
                    try { con.rollbackTransaction(); } catch (Exception e) { }
                }
                CMDbStoreFactory.releaseConnection(con);
            }
        }
        
        return bUpdated;
    }

    
    /**
     * @see com.norbevia.cm.store.CMDataUpgrade#add(String, String)
     */
    @Override
    public void add(String key, String version)
        throws CMException
    {
        if (!initialized_) {
            // don't add to repos.
            return;
        }

        CMDbConnection con = null;
        try {
            con = getConnection();
            con.beginTransaction();

            CMDbStoreNonObjectAddDef addDef = new CMDbStoreNonObjectAddDef(TABLE_NAME, PLUGINNAME);
            addDef.addColumn(PLUGINVERSION, version);

            // key is the plugin name and fills the PLUGINNAME column, while addColumn above
            // supplies VERSION.
            addDef.execute(con, key);
            
            con.commitTransaction();
        }
        catch (SQLException sqlEx)
        {
            throw new CMException(sqlEx, "cmDataUpgradeStoreSQLErr"); //$NON-NLS-1$               
        }
        finally
        {
            if (con != null) {
                if (con.inTransaction()) {
                    try { con.rollbackTransaction(); } catch (Exception e) { }
                }
                CMDbStoreFactory.releaseConnection(con);
            }
        }

    }

    
    /**
     * @see com.norbevia.cm.store.CMDataUpgrade#set(String, String)
     */
    @Override
    public void set(String pluginName, String version)
        throws CMException
    {
        // try to add, and if primary key already exists, then try 
        // to update.
        try {
            // Example: the first set("p", "2") inserts a row; a later set("p", "3") fails the
            // insert with code cmDataUpgradeStoreSQLErr, so the row is updated instead. Any other
            // code is rethrown, and update's boolean result is discarded.
            add(pluginName, version);
        }
        catch (CMException ex) {
            // TODO : definitely need to distinguish the error from unique key violation (duplicate record).  
            //    Need to include sqlstate in the exception
            if (ex.getCode().equals("cmDataUpgradeStoreSQLErr")) {
                update(pluginName, version);
            }
            else {
                throw ex;
            }
        }
    }
    

    /**
     * @see com.norbevia.cm.store.CMDataUpgrade#delete(String)
     */
    @Override
    public boolean delete(String key)
        throws CMException
    {
        if (!initialized_) {
            return false;
        }
        
        boolean bDeleted = false;

        CMDbConnection con = getConnection();
        PreparedStatement stmt = null;

        try
        {
            // The delete runs with no explicit transaction and reports true when at least one row
            // was removed.
            stmt = con.prepareStatement("delete from " + TABLE_NAME + " where " + singleKeyWhereClause_ );
            CMDbStorePropertySerialization.bindParameterByProperty(stmt, 1, PLUGINNAME, key);
            bDeleted = (CMDbConnection.executeUpdate(stmt) > 0);
        }
        catch (SQLException sqlEx)
        {
            throw new CMException(sqlEx, "cmDataUpgradeStoreSQLErr"); //$NON-NLS-1$               
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreFactory.releaseConnection(con);
        }
        
        return bDeleted;
    }
    

    private void initialize()
        throws CMException
    {
        // The static flag makes initialization happen once per class, no matter how many instances
        // are built.
        if (initialized_) {
            return;
        }

        CMDbConnection con = null;

        try {
            con = getConnection();
            
            // Both descriptors are parsed from the XML definitions at the bottom of the class and
            // need a live JDBC connection to be built.
            PLUGINNAME = new CMDbProperty(con.getConnection(), PLUGINNAMEDEF);
            PLUGINVERSION = new CMDbProperty(con.getConnection(), PLUGINVERSIONDEF);

            boolean ciWrap = false;
            StringBuffer whereClause = new StringBuffer(512);
            // Example: with column name C on a case-sensitive DBMS_DB2 the clause is
            // "UPPER(C)=UPPER(cast(? as varchar(64)))"; on a case-insensitive DBMS it is just
            // "C=?".
            if (CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive()) {
                whereClause.append("UPPER(");
                ciWrap = true;
            }
            
            whereClause.append(PLUGINNAME.getColumn(0).getName());
            if (ciWrap) {
                whereClause.append(")");
            }

            // some databases need the bound parameter cast explicitly before UPPER() can be applied
            if (ciWrap && (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2)) {
                whereClause.append("=UPPER(cast(? as varchar(64)))");
            }
            else if (ciWrap && (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)) {
                whereClause.append("=UPPER(cast(? as lvarchar(64)))");
            }
            else {
                whereClause.append(ciWrap ? "=UPPER(?)" : "=?");
            }
            
            singleKeyWhereClause_ = whereClause.toString();
        }
        catch (Exception ex) {
            throw new CMException(ex, "cmDataUpgradeStoreFailedInit"); //$NON-NLS-1$   
        }
        finally {
            if (con != null) {
                CMDbStoreFactory.releaseConnection(con);
            }
        }

        // The flag is set only after the try block completes, because any failure throws out of
        // the method before this line is reached.
        initialized_ = true;
    }

    
    /**
     * Every operation takes a fresh admin connection and must hand it back to
     * CMDbStoreFactory.releaseConnection in its finally block.
     */
    private CMDbConnection getConnection()
        throws CMException
    {
        return CMDbStoreFactory.getAdminConnection();
    }
    
    
    
    
    /**
     * These fields are static, so the first successful initialize() serves every instance and
     * every thread that uses the class.
     */
    private static boolean initialized_ = false;
    private static String singleKeyWhereClause_;

    private static CMDbProperty PLUGINNAME;
    private static CMDbProperty PLUGINVERSION;

    private final static String TABLE_NAME = "CMDATAUPGRADE";
    private final static String COLUMN_KEY = "PLUGINNAME";
    private final static String COLUMN_DATA="VERSION";

    /**
     * The descriptors map the _pluginname and _pluginversion properties to the PLUGINNAME and
     * VERSION string columns of CMDATAUPGRADE.
     */
    private final static String PLUGINNAMEDEF = 
        "<property name='_pluginname' table='CMDATAUPGRADE' column='PLUGINNAME' type='xs:string'/>";
    private final static String PLUGINVERSIONDEF = 
        "<property name='_pluginversion' table='CMDATAUPGRADE' column='VERSION' type='xs:string'/>";
}
