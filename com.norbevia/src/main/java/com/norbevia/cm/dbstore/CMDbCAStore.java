package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCADataStore;
import com.norbevia.cm.store.CMCADataStoreException;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 *  Dbms implementation of data store for persistence of the
 *  Content Aggregator data.
 */
public class CMDbCAStore extends CMCADataStore
{
    /**
     * Volatile so that the unsynchronized check in storeInitializedTest() sees the flag set by
     * initialize(). It is set only after the other static fields are filled in.
     */
    private static volatile boolean initialized_ = false;
    private static CMDbProperty CAKEY;
    private static CMDbProperty CADATA;
    /**
     * Built once in initialize(). For a case-sensitive DBMS both sides are upper-cased, so key
     * lookups ignore case.
     */
    private static String singleKeyWhereClause_; // for getting single CAKEY row (upper-cased if appropriate)
    // include _ in name so we don't conflict with user-defined props
    private static final String CAKEYDEF = "<property name='_CAkey' table='CMCAKEYS' column='CAKEY' type='xs:string'/>";
    private static final String CADATADEF = "<property name='_CAdata' table='CMCAKEYS' column='DATA' type='xs:base64Binary'/>";

    /**
     *  Get the data associated with the specified key.
     *
     *  @param   key         The key string
     *  @return  A byte array with the persisted data associated with the
     *           specified key, or null if the key is not found.
     *
     *  @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public byte[] getData(String key) throws CMCADataStoreException
    {
        storeInitializedTest();
        CMDbConnection con = getConnection();
        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement("select DATA from CMCAKEYS where " + singleKeyWhereClause_);
            CMDbStorePropertySerialization.bindParameterByProperty(stmt, 1, CAKEY, key);

            // On some DBMSs the LOB must be read inside a transaction. The finally block commits
            // it.
            if ( CMDbConnection.getDbmsInfo().readLOBinTransaction() )
                con.beginTransaction();

            ResultSet rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            Object data = CMDbStorePropertySerialization.getColumnByProperty(rs, 1, CADATA);
            if (data == null)
                return null;
            if (data instanceof byte[])
                return (byte[]) data;
            if (data instanceof java.io.InputStream)
            {
                return CMStreamUtils.readInputStreamIntoByteArray(((java.io.InputStream) data));
            }
            return null;
        }
        catch (java.sql.SQLException ex)
        {
            // handleSQLException always throws, so the final return null is reached only in
            // theory.
            handleSQLException(con, ex);
        }
        catch (Exception ex)
        {
            throw new CMCADataStoreException(3, ex);
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            // Commit errors are ignored because the read has already finished.
            if ( con.inTransaction() )
            {
                try
                {
                    con.commitTransaction();
                }
                catch(java.sql.SQLException ex)
                {
                    // ignore
                }
            }
            CMDbStoreFactory.releaseConnection(con);
        }

        return null;
    }

    /**
     *  Add data to the content aggregator data store. If the key already
     *  exists, the data is updated instead.
     *
     *  @param   key         The key string associated with the data to store
     *  @param   data        The data to store
     *
     *  @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public void addData(String key, byte[] data) throws CMCADataStoreException
    {
        // Tries an insert first. A constraint violation (code 7) turns it into an update; any
        // other failure is rethrown, and freshness is not bumped.
        storeInitializedTest();
        CMDbConnection con = getConnection();
        boolean bSucceeded = false;
        try
        {
            doAdd(con, key, data);
            bSucceeded = true;
        }
        catch (CMCADataStoreException ex)
        {
            // duplicate key: fall back to updating the existing row
            if (ex.getCode() == 7)
            {
                doUpdate(con, key, data);
                bSucceeded = true;
            }
            else
                throw ex;
        }
        finally
        {
            // Freshness is bumped only on a successful write, so readers comparing it see a change
            // after each change.
            if (bSucceeded)
                incrementFreshness(con);
            CMDbStoreFactory.releaseConnection(con);
        }
    }

    /**
     *  Update data in the content aggregator data store.
     *
     *  @param   key   The key string associated with the data to update
     *  @param   data  The data to store
     *
     *  @return  A boolean value indicating whether the update was successful.
     *               <table><tr>
     *                  <td>{@code TRUE}</td><td>Data was updated</td>
     *               </tr><tr>
     *                 <td>{@code FALSE}</td><td>Data was not updated</td>
     *               </tr></table>
     *
     *  @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public boolean updateData(String key, byte[] data) throws CMCADataStoreException
    {
        storeInitializedTest();
        CMDbConnection con = getConnection();
        try
        {
            boolean updated = doUpdate(con, key, data);
            if (updated)
                incrementFreshness(con);
            return updated;
        }
        finally
        {
            CMDbStoreFactory.releaseConnection(con);
        }
    }

    /**
     *  Delete data from the content aggregator data store.
     *
     *  @param   key   The key string associated with the data to delete
     *
     *  @return  A boolean value indicating whether the delete was successful.
     *            <table><tr>
     *               <td>{@code TRUE}</td><td>Data was deleted</td>
     *            </tr><tr>
     *               <td>{@code FALSE}</td><td>Data was not deleted</td>
     *            </tr></table>
     *
     *  @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public boolean deleteData(String key)
        throws CMCADataStoreException, CMException
    {
        boolean bSucceeded = false;
        storeInitializedTest();
        CMDbConnection con = getConnection();
        PreparedStatement stmt = null;

        try
        {
            // The delete uses the same case-aware key match as the lookups.
            stmt = con.prepareStatement("delete from CMCAKEYS where " + singleKeyWhereClause_);

            CMDbStorePropertySerialization.bindParameterByProperty(stmt, 1, CAKEY, key);
            bSucceeded = (CMDbConnection.executeUpdate(stmt) > 0);
            if ( bSucceeded )
                incrementFreshness(con);
        }
        catch (SQLException ex)
        {
            handleSQLException(con, ex);
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreFactory.releaseConnection(con);
        }

        return bSucceeded;
    }

    /**
     *  Returns an array containing all of the data keys in the content
     *  aggregator data store.
     *
     *  @return  A String array containing all of the content aggregator data
     *               store's keys. If there are no data keys in the content
     *               aggregator, then return an empty array.
     *
     *  @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public String[] getAllDataKeys() throws CMCADataStoreException
    {
        storeInitializedTest();
        CMDbConnection con = getConnection();
        Statement stmt = null;
        List<String> results = new ArrayList<String>();
        try
        {
            stmt = con.createStatement();
            // Key values come back as stored, not upper-cased.
            ResultSet rs = stmt.executeQuery("select CAKEY from CMCAKEYS");
            while (rs.next())
                results.add(rs.getString(1));
        }
        catch (SQLException ex)
        {
            handleSQLException(con, ex);
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreFactory.releaseConnection(con);
        }
        return results.toArray(new String[results.size()]);
    }

    /**
     * Sets the data associated with the specified key. It updates the
     * data for a key if it exists and adds it if it doesn't.
     *
     * @param   key   String   The key associated with the specified data.
     * @param   data  byte[]   The data to be associated with the specified key.
     *
     * @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public void setData(String key, byte[] data)
        throws CMCADataStoreException
    {
        storeInitializedTest();
        CMDbConnection con = getConnection();
        try
        {
            // Update first, insert only if no row matched. This avoids the duplicate-key path
            // addData relies on.
            if (!doUpdate(con, key, data))
                doAdd(con, key, data);
            incrementFreshness(con);
        }
        finally
        {
            CMDbStoreFactory.releaseConnection(con);
        }
    }
    /**
     *  Returns a vector containing all of the data objects in the content
     *  aggregator data store.
     *
     *  @return  A Vector containing all of the content aggregator data
     *               store's objects. If there are no data objects in the content
     *               aggregator, then return empty vector.
     *
     *  @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public Vector<Object> getAllData() throws CMCADataStoreException
    {
        storeInitializedTest();
        CMDbConnection con = getConnection();
        Statement stmt = null;
        Vector<Object> results = new Vector<Object>();
        try
        {
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select DATA from CMCAKEYS");
            // The transaction here is opened after the query has already run, unlike getData.
            if ( CMDbConnection.getDbmsInfo().readLOBinTransaction() )
                con.beginTransaction();

            while (rs.next())
            {
                Object data = CMDbStorePropertySerialization.getColumnByProperty(rs, 1, CADATA);

                if (data == null)
                    continue;

                // A value that is neither bytes nor a stream is skipped silently.
                if (data instanceof byte[])
                    results.addElement((byte[])data);

                if (data instanceof java.io.InputStream)
                {
                    results.addElement(CMStreamUtils.readInputStreamIntoByteArray(((java.io.InputStream) data)));
                }
            }

            if ( con.inTransaction() )
                con.commitTransaction();
        }
        catch (SQLException ex)
        {
            handleSQLException(con, ex);
        }
        catch (Exception ex)
        {
            throw new CMCADataStoreException(3, ex);
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            if ( con.inTransaction() )
            {
                try
                {
                    con.commitTransaction();
                }
                catch(java.sql.SQLException ex)
                {
                    // ignore
                }
            }
            CMDbStoreFactory.releaseConnection(con);
        }
        return results;
    }
    /**
     *  Returns an {@code Integer} value indicating the freshness (age) of the data store.
     *  The freshness is stored in the CMCAPROPS row whose PROPNAME column has
     *  the value {@code 'FRESHNESS'}.
     *
     *  If the row does not exist, an exception is thrown.
     *
     * @return Integer an integer value representing the current freshness of the
     *         data store
     *
     *  @throws  CMCADataStoreException
     *              If there is a problem with the underlying data store.
     */
    public Integer freshness() throws CMCADataStoreException
    {
        storeInitializedTest();
        CMDbConnection con = getConnection();
        Statement stmt = null;
        Integer result = null;
        try
        {
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select PROPINTVALUE from CMCAPROPS where PROPNAME = 'FRESHNESS'");
            if (rs.next())
                result = new Integer(rs.getInt(1));
            else
                throw new CMCADataStoreException(8);
        }
        catch (SQLException ex)
        {
            handleSQLException(con, ex);
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreFactory.releaseConnection(con);
        }

        return result;
    }
    /**
     * Queries the data store initialization status.
     *
     * @return boolean     A value indicating whether the data store is initialized.
     *                        {@code TRUE}: Initialized.
     *                        {@code FALSE}: Not initialized.
     */
    public boolean isInitialized()
    {
        return initialized_;
    }

    private void doAdd(CMDbConnection con, String key, byte[] data) throws CMCADataStoreException
    {
        try
        {
            // Each add runs in its own transaction. The finally block rolls back when the commit
            // was not reached.
            con.beginTransaction();

            CMDbStoreNonObjectAddDef addDef = new CMDbStoreNonObjectAddDef("CMCAKEYS", CAKEY);
            addDef.addColumn(CADATA, data);
            addDef.execute(con, key);
            con.commitTransaction();
        }
        catch (Exception ex)
        {
            handleSQLException(con, ex);
        }
        finally
        {
            // Rollback errors are ignored so the original exception is what propagates.
            if ( con.inTransaction() )
                   try { con.rollbackTransaction(); } catch ( Exception ex ) {}
        }
     }

    private boolean doUpdate(CMDbConnection con, String key, byte[] data)
        throws CMCADataStoreException
    {
        boolean successful = false;
        try
        {
            con.beginTransaction();

            CMDbStoreNonObjectUpdateDef updateDef = new CMDbStoreNonObjectUpdateDef( "CMCAKEYS", CAKEY );
            updateDef.addColumn(CADATA, data);
            // The key is bound through the case-aware where clause, so the number of rows changed
            // decides the result.
            successful = updateDef.execute(con, " where " + singleKeyWhereClause_,
                                           new CMDbProperty[] { CAKEY },
                                           new Object[] { key }) > 0;

            con.commitTransaction();
        }
        catch (Exception ex)
        {
            handleSQLException(con, ex);
        }
        finally
        {
            if ( con.inTransaction() )
                   try { con.rollbackTransaction(); } catch ( Exception ex ) {}
        }

         return successful;
    }

    private static final CMDbConnection getConnection()
        throws CMCADataStoreException
    {
        try {
            // The CA tables are accessed through an admin connection; an unavailable store maps to
            // code 2.
            return CMDbStoreFactory.getAdminConnection();
        } catch (CMStoreNotAvailable ex) {
            throw new CMCADataStoreException(2,
                                             ex.getException());
        }
    }

    private static final void handleSQLException(CMDbConnection con, Exception ex)
        throws CMCADataStoreException
    {
        // Codes: 2 means a connection problem, 3 a general failure, 7 a constraint violation. It
        // always throws.
        int code = 3;
        if (ex instanceof SQLException)
        {
            if (CMIndications.logEnabled("Trace.CM.SQL", 30000)) {
               CMIndications.CMTrace("cmSQLConnectionException", new CMException.Parm[] {
               new CMException.Parm("Exception", ex.getMessage( ) ),
                 new CMException.Parm("ConID", "null")});
            }
            if (CMDbConnection.isConnectionProblem((SQLException) ex))
                code = 2;
            // A constraint violation leaves the connection open, so addData's update fallback can
            // run on it.
            if (CMDbConnection.isConstraintViolation((SQLException) ex))
                code = 7;
            else if (con != null){
                try { con.close(); } catch (SQLException e){}  // just in case...
            }
        }
        throw new CMCADataStoreException(code, ex);
  }

    private static final void storeInitializedTest()
        throws CMCADataStoreException
    {
        // The store factory must have finished its content-independent startup; otherwise the
        // request fails with code 1.
        if (!CMDbStoreFactory.initedContentIndependentAfterLock_)
            throw new CMCADataStoreException(1);

        if (!initialized_)
            initialize();
    }

    /**
     * Synchronized with a re-check of the flag, so concurrent first callers initialize only once.
     */
    private static final synchronized void initialize()
        throws CMCADataStoreException
    {
        if (initialized_)
            return;

        CMDbConnection con = getConnection();
        try {
            CAKEY = new CMDbProperty(con.getConnection(), CAKEYDEF);
            CADATA = new CMDbProperty(con.getConnection(), CADATADEF);

            boolean ciWrap = false;
            StringBuffer whereClause = new StringBuffer(1024);
            if (CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive()) {
                whereClause.append("UPPER(");
                ciWrap = true;
            }
            whereClause.append( CAKEY.getColumn(0).getName());  // we know there is exactly one column
            if (ciWrap)
                whereClause.append(")");
            // Some DBMSs cannot upper-case a plain parameter marker, so the marker is cast to a
            // 4000-character string type first.
            if ( ciWrap && (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) )
                whereClause.append( "=UPPER(cast(? as varchar(4000)))" );
            else if ( ciWrap && (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)  )
                whereClause.append( "=UPPER(cast(? as lvarchar(4000)))" );
            else
                whereClause.append( ciWrap ? "=UPPER(?)" : "=?" );

            singleKeyWhereClause_ = whereClause.toString();

        } catch (Exception ex) {
            throw new CMCADataStoreException(3, ex);
        }
        finally
        {
            CMDbStoreFactory.releaseConnection(con);
        }

        initialized_ = true;
    }

    /**
     * Runs in whatever transaction state the caller has left. The statement is never closed here.
     */
    private void incrementFreshness(CMDbConnection con)
        throws CMCADataStoreException
    {
        try
        {
            Statement stmt = con.createStatement();

            CMDbConnection.executeUpdate(stmt,
                "update CMCAPROPS set PROPINTVALUE = PROPINTVALUE + 1 where PROPNAME = 'FRESHNESS'");

        }
        catch (Exception ex)
        {
            handleSQLException(con, ex);
        }
    }
}
