/*
 * Stores named binary blobs in the CMCRYPTOKEYS table through admin connections obtained from
 * CMDbStoreFactory. Each data operation first calls storeInitializedTest, which requires the store
 * factory to be initialized. It then lazily builds, once per class, the two column properties and
 * the shared key WHERE clause used by select, update and delete. Writes run in their own
 * transaction in doAdd and doUpdate, and setData combines them as update-then-insert. Every
 * operation returns its connection to the factory in a finally block, and SQL failures become
 * CMCryptoDataStoreException codes through handleSQLException, which always throws.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCryptoDataStore;
import com.norbevia.cm.store.CMCryptoDataStoreException;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class CMDbCryptoStore extends CMCryptoDataStore {
    /**
     * Volatile so the unsynchronized fast-path check in storeInitializedTest sees the value
     * written at the end of initialize. It becomes true only after both properties and the WHERE
     * clause are built.
     */
    private static volatile boolean initialized_;
    
    // CRYPTOKEYS table definitions
    private static CMDbProperty CRYPTOKEY;
    private static CMDbProperty CRYPTODATA;

    /**
     * Holds exactly one placeholder for the key, so callers bind the key as parameter 1.
     */
    private static String singleKeyWhereClause_;
    
    private static final String CRYPTOKEYDEF =
              "<property name='_cryptokey' table='CMCRYPTOKEYS' "
            + "column='CRYPTOKEY' type='xs:string'/>";
    private static final String CRYPTODATADEF =
            "<property name='_cryptodata' table='CMCRYPTOKEYS' "
          + "column='DATA' type='xs:base64Binary'/>";

    public CMDbCryptoStore()
    {
        
    }

    /**
     * Returns null when no row has the key, or when DATA is null or neither a byte array nor a
     * stream; otherwise it returns the bytes.
     */
    public byte[] getData( String key ) throws
                                    CMCryptoDataStoreException 
    {
        storeInitializedTest(); 
        CMDbConnection con = getConnection();                                    
        PreparedStatement stmt = null; 

        try 
        {
            stmt = con.prepareStatement("select DATA from CMCRYPTOKEYS where "
                            + singleKeyWhereClause_);   
            // Binding through the CRYPTOKEY property applies the same column typing used when the
            // row was written.
            CMDbStorePropertySerialization.bindParameterByProperty(stmt,1,
                                                   CRYPTOKEY,key);
            //  Make sure another transaction does not modify the data 
            //  while we are reading it. if flag is set to ignore use of
            //  transaction for lobs, leave as is but if flag is set, get a 
            //  transaction
            if (CMDbConnection.getDbmsInfo().readLOBinTransaction())
                con.beginTransaction(); 
                
            // process
            ResultSet rs = stmt.executeQuery();
            // An early return still runs the finally block, so any read transaction is ended and
            // the connection is released.
            if (!rs.next())
                return null;
            
            Object data = CMDbStorePropertySerialization.getColumnByProperty(rs,1,CRYPTODATA);
            if (data == null) return null;
    
            if (data instanceof byte[]) 
            {
                return (byte[])data;
            } else 
            {
                if (!(data instanceof InputStream)) return null;
                
                // A stream-valued LOB is drained fully into memory while the statement is still
                // open, before the finally block closes it.
                return CMStreamUtils.
                         readInputStreamIntoByteArray((InputStream)data);
            }
        } catch (SQLException ex) 
        {
            // handleSQLException always throws, so the caller receives a
            // CMCryptoDataStoreException rather than null.
            handleSQLException(con, ex);
            return null;
        } catch (Exception ex) 
        {
            // Non-SQL failures, such as an error while reading the LOB stream, become code 3.
            throw new CMCryptoDataStoreException(3,ex);
        } finally 
        {
            CMDbStoreUtil.safeCloseStatement(stmt);

            // A transaction exists here only if readLOBinTransaction opened one. Nothing was
            // written, so the commit just ends it, and failures are ignored.
            if (con.inTransaction())
                try 
                {
                    con.commitTransaction();
                } catch (SQLException iex) 
                {
                    // There is no work done so
                    // all this will do is end the transaction
                }

            CMDbStoreFactory.releaseConnection(con);
        }
    }
    
    public void addData( String key, byte[] data ) throws
                                        CMCryptoDataStoreException 
    {
        storeInitializedTest(); 
        CMDbConnection con = getConnection(); 
        try 
        {
            doAdd(con, key, data);
        } finally 
        {
            CMDbStoreFactory.releaseConnection(con);
        }
    }

    public boolean updateData( String key, byte[] data ) throws
                                         CMCryptoDataStoreException 
    {
        storeInitializedTest(); 
        CMDbConnection con = getConnection();
        try 
        {
            // True when at least one row matched the key; SQL errors throw instead of returning
            // false.
            return doUpdate(con, key, data);
        } finally 
        {
            CMDbStoreFactory.releaseConnection(con);
        }
    }
    
    public boolean deleteData( String key ) throws 
                                        CMCryptoDataStoreException, 
                                        CMException
    { 
    	storeInitializedTest(); 
        CMDbConnection con = getConnection();
        PreparedStatement stmt = null;
    	try 
        {
            stmt = con.prepareStatement("delete from CMCRYPTOKEYS where "
                                                + singleKeyWhereClause_);
            CMDbStorePropertySerialization.bindParameterByProperty(stmt,1,CRYPTOKEY,key);
    		// True when at least one row was deleted; on a case-sensitive DBMS the key matches
    		// regardless of case because of the UPPER wrapping.
    		return CMDbConnection.executeUpdate(stmt) > 0;
    	} catch (SQLException ex) 
        {
    	    handleSQLException(con, ex);
    		return false;
        } finally 
        {
    		CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreFactory.releaseConnection(con);
    	}
   	}

	public String[] getAllDataKeys() throws 
				                            CMCryptoDataStoreException 
    {
        storeInitializedTest(); 
        CMDbConnection con = getConnection();
        Statement stmt = null;
        List<String> results = new ArrayList<String>();
        try 
        {
            stmt = con.createStatement();
            // Lists the stored key values as written, without the case folding used for lookups.
            ResultSet rs = stmt.executeQuery("select CRYPTOKEY from CMCRYPTOKEYS");
            while (rs.next())
            {
                results.add(rs.getString(1));
            }
        } catch (SQLException ex) 
        {
            handleSQLException(con, ex);
        } finally 
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreFactory.releaseConnection(con);
        }
        // Reached only without an SQL error, because handleSQLException throws; an empty table
        // gives an empty array.
        return results.toArray(new String[results.size()]);
	}
    
    public void setData( String key, byte[] data ) throws
                                        CMCryptoDataStoreException 
    {
        storeInitializedTest(); 
        CMDbConnection con = getConnection(); 
        try 
        {
            // A false result means no row matched the key, so the key is inserted instead. An
            // exception from either step propagates rather than falling through to the insert.
            if (!doUpdate(con, key, data)) 
            {
                doAdd(con, key, data);
            }
        } finally 
        {
            CMDbStoreFactory.releaseConnection(con);
        } 
    }

    public boolean isInitialized()
    {
        return initialized_;
    }
    
    private void doAdd(CMDbConnection con,
                                String key, byte[] data) throws 
                                        CMCryptoDataStoreException 
    {
        try 
        {
            con.beginTransaction();
        
            CMDbStoreNonObjectAddDef addDef =
                    new CMDbStoreNonObjectAddDef("CMCRYPTOKEYS",CRYPTOKEY);
            addDef.addColumn(CRYPTODATA, data);    
            addDef.execute(con,key);
        
            // After a successful commit the connection is no longer in a transaction, so the
            // finally block does nothing.
            con.commitTransaction();
        
        } catch (Exception ex) 
        {
            handleSQLException(con, ex);
        } finally 
        {
            // An open transaction remains only when a step before the commit threw. The rollback
            // runs while handleSQLException's exception is leaving the method, and its own errors
            // are ignored.
            if (con.inTransaction())
                try 
                {
                    con.rollbackTransaction();
                } catch (Exception iex) 
                {
                // There is no work done so
                // all this will do is end the transaction
                }
        }
    }
    
    private boolean doUpdate(CMDbConnection con,
                                    String key, byte[] data) throws 
                                      CMCryptoDataStoreException 
    {
        boolean successful = false;

    try 
    {
        con.beginTransaction();
            
        CMDbStoreNonObjectUpdateDef updateDef = 
                new CMDbStoreNonObjectUpdateDef("CMCRYPTOKEYS",CRYPTOKEY);
        updateDef.addColumn(CRYPTODATA, data);
        // The affected-row count decides the result: 1 or more gives true, 0 gives false.
        successful = updateDef.execute(con, " where " + singleKeyWhereClause_,
                new CMDbProperty[]{CRYPTOKEY},
                new Object[]{key}) > 0;

        con.commitTransaction();
            
    } catch (Exception ex) 
    {
        handleSQLException(con, ex);
    } finally 
    {
        if (con.inTransaction())
            try 
            {
                con.rollbackTransaction();
            } catch (Exception iex) 
            {
            // There is no work done so
            // all this will do is end the transaction
            }
    }
        return successful;

    }

    private static final CMDbConnection getConnection()  
                                      throws CMCryptoDataStoreException
    {
        try 
        {
            return CMDbStoreFactory.getAdminConnection();
        } catch (CMStoreNotAvailable ex) 
        {
           // Pool unavailability is reported as code 2, carrying the exception wrapped inside
           // CMStoreNotAvailable.
           throw new CMCryptoDataStoreException(2,
                                   ex.getException());
        }
        
    }

    private static final void handleSQLException(CMDbConnection con, Exception ex) 
                    throws CMCryptoDataStoreException 
    {
     // Code 3 is the default, for non-SQL exceptions and for SQL errors not classified below; an
     // SQLException that isConnectionProblem recognises raises it to 2.
     int code = 3;
        if (ex instanceof SQLException) 
        {
            if (CMIndications.logEnabled("Trace.CM.SQL", 30000))
                CMIndications.CMTrace(
                             "cmSQLConnectionException",
                             new CMException.Parm[]{new CMException.Parm("Exception", ex.getMessage()),
                             new CMException.Parm("ConID", "null")});

    // See if the connection has been broken
            if (CMDbConnection.isConnectionProblem((SQLException)ex))
                code = 2;
            // When a connection is passed it is closed and close errors are ignored; the
            // constraint-violation test that yields code 7 is reached only when con is null.
            if (con != null)
                try 
                {
                    con.close();
                }catch(SQLException iex) 
                {
                    // nothing to do here
                }
            else if (CMDbConnection.isConstraintViolation((SQLException)ex))
                code = 7;
        } 
        // Every path ends here, so callers never continue after calling this method.
        throw new CMCryptoDataStoreException(code,ex);
    }

    private static final void 
    storeInitializedTest() throws CMCryptoDataStoreException 
    {
        // The store factory must be initialized before this store can be used
        if (!CMDbStoreFactory.initedContentIndependentAfterLock_)
            throw new CMCryptoDataStoreException(1);
        
        // Optimize for the common case
        if (initialized_) return;

        // Slow path: initialize is synchronized and re-checks the flag, so concurrent first
        // callers build the definitions only once.
        initialize();
    }    
    
    private static final synchronized void 
    initialize() throws CMCryptoDataStoreException 
    {
      // Checked again under the lock since callers test initialized_
      // without holding it.
      if(initialized_)
          return;
      
      CMDbConnection con = getConnection(); 
      
      try 
      {
    	  Document propDoc = 
    			  CMXMLUtils.parseString(CRYPTOKEYDEF);
    	  CMDbPropertyDef propEl = 
          new CMDbPropertyDefXMLImpl(propDoc.getDocumentElement()); 
          // The property is built from its XML definition together with the live JDBC connection
          // behind the pooled one.
          CRYPTOKEY = new CMDbProperty(con.getConnection(),null,propEl);
          
    	  propDoc = CMXMLUtils.parseString(CRYPTODATADEF);
    	  propEl = 
          new CMDbPropertyDefXMLImpl(propDoc.getDocumentElement()); 
          CRYPTODATA = new CMDbProperty(con.getConnection(),null,propEl);
    
          boolean ciWrap = false;
          
          StringBuffer whereClause = new StringBuffer(1024);
          // On a case-sensitive DBMS both sides are folded to upper case. For a column named
          // CRYPTOKEY this gives "UPPER(CRYPTOKEY)=UPPER(?)", or on DB2
          // "UPPER(CRYPTOKEY)=UPPER(cast(? as varchar(4000)))". Otherwise it is plain
          // "CRYPTOKEY=?".
          if (CMDbConnection.getDbmsInfo()
                  .getDbmsIsCaseSensitive())
          {
              whereClause.append("UPPER(");
              ciWrap = true;
          }
          whereClause.append(CRYPTOKEY.getColumn(0).getName());
          if (ciWrap)
              whereClause.append(')');
          // some DBMS types need an explicit cast of the parameter
          if (ciWrap && CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2)
              whereClause.append("=UPPER(cast(? as varchar(4000)))");
          else if (ciWrap && CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
            whereClause.append("=UPPER(cast(? as lvarchar(4000)))");
          else
              whereClause.append(ciWrap ? "=UPPER(?)" : "=?");
          singleKeyWhereClause_ =  whereClause.toString();    
      } catch( Exception ex ) 
      {
        // Any failure leaves initialized_ false, so the next operation tries the whole
        // initialization again.
        throw new CMCryptoDataStoreException(3,ex); 
      } finally 
      {
        CMDbStoreFactory.releaseConnection(con);
      }
      // Set only after every static field is assigned and the connection is released, so readers
      // of the flag never see partial definitions.
      initialized_ = true;  
    }
}
