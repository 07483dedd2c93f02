/*
 * Performs the database upgrade steps of the content store, one step per nested CMDbStoreExecutor
 * class, each given a JDBC connection, its string arguments and an action name. Executors that
 * change tables at once through JDBC return true. The rest return false, and most of those only
 * queue one of the public static methods below as a deferred action under a phase name such as
 * POSTINITACTIONS, PRECACHEINITACTIONS or CMUPGRADESCRIPT. The queued methods run later against
 * the store of the current execution context, using store queries, updates and transactions, and
 * migrateIDBasedRefs also writes an upgrade log. Queued methods are found by name and parameter
 * types through reflection, so those names and types must match the strings used when queuing.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreNavigationPathArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRule;
import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.request.delete;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMDeferredInitActionUtils;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;
import com.norbevia.cm.util.CMMethodInvoker;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cm.util.CMUpgradeLogXMLGenerator;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CMDbStoreUpgrade
{
  /**
   * Lists every locale id used in the object-name and props3 tables, sorted. The Oracle variant
   * reads the _BASE tables, and MES picks the variant by comparing CMDbConnection.dbms_ with
   * DBMS_ORACLE.
   */
  private final static String ALL_DISTINCT_ORACLE_LOCALES =
  "select distinct LOCALEID from CMOBJNAMES_BASE" +
  " union " +
  "select distinct LOCALEID from CMOBJPROPS3_BASE" +
    " order by 1";
  /**
   * Same sorted locale list for the non-Oracle path, read from the plain table names.
   */
  private final static String ALL_DISTINCT_MSSQL_LOCALES =
  "select distinct LOCALEID from CMOBJNAMES" +
  " union " +
  "select distinct LOCALEID from CMOBJPROPS3" +
    " order by 1";
  /**
   * Moves rows from one locale id to another, with parameters 1 the new id, 2 the old id and 3 the
   * new id again. The not-in subquery skips any object that already has a row in the new locale,
   * so no object ends up with two rows for one locale; such rows keep the old id. Written in the
   * UPDATE ... FROM form.
   */
  private final static String UPDATE_CMOBJNAMES_MSSQL =
  "update CMOBJNAMES set LOCALEID=? from CMOBJNAMES a where a.LOCALEID=? and ? not in (select b.LOCALEID from CMOBJNAMES b where b.CMID=a.CMID)";
  /**
   * Oracle form of the same rename on CMOBJNAMES_BASE, using a correlated subquery instead of a
   * FROM clause; the parameter order matches the other form.
   */
  private final static String UPDATE_CMOBJNAMES_ORACLE =
  "update CMOBJNAMES_BASE a set a.LOCALEID=? where a.LOCALEID=? and ? not in (select b.LOCALEID from CMOBJNAMES_BASE b where b.CMID=a.CMID)";
  /**
   * Same locale rename for CMOBJPROPS3 rows, with the same three parameters and the same guard
   * against a second row per object and locale.
   */
  private final static String UPDATE_CMOBJPROPS3_MSSQL =
  "update CMOBJPROPS3 set LOCALEID=? from CMOBJPROPS3 a where a.LOCALEID=? and ? not in (select b.LOCALEID from CMOBJPROPS3 b where b.CMID=a.CMID)";
  /**
   * Oracle form of the CMOBJPROPS3 rename, on CMOBJPROPS3_BASE.
   */
  private final static String UPDATE_CMOBJPROPS3_ORACLE =
  "update CMOBJPROPS3_BASE a set a.LOCALEID=? where a.LOCALEID=? and ? not in (select b.LOCALEID from CMOBJPROPS3_BASE b where b.CMID=a.CMID)";

  /**
   * Builds a CMDbProperty from a definition string against the connection. Every failure is
   * wrapped in one CMException, so a caller that needs the cause, as MigratePropertyStorage does,
   * has to inspect getException().
   */
  private static final CMDbProperty parseProperty (
    Connection con,
    String propertyDef) throws CMException
  {
    try
    {
      return new CMDbProperty (con, propertyDef);
    }
    catch (Exception ex)
    {
      throw new CMException (ex, "Failed to upgrade property");
    }
  }

  /**
   * Copies each RELATED value of CMOBJPROPS6 into CMOBJPROPS14 as a base-class array, one insert
   * per source row, with no commit or rollback of its own.
   */
  static class MigrateRelatedProperty implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      String sqlGetOldRelated =
        "select CMID, RELATED from CMOBJPROPS6";
      String sqlInsertRelated =
        "insert into CMOBJPROPS14 (CMID, RELATED) values (?, ?)";      
      Statement read = con.createStatement();
      PreparedStatement write = null;
      try
      {
        write = con.prepareStatement(sqlInsertRelated);
        
        ResultSet rs = read.executeQuery(sqlGetOldRelated);
        while (rs.next())
        {
          write.setInt(1, rs.getInt(1));        
          // A non-null string becomes a one-element list so that it serializes as an array. A null
          // stays null and is bound as such, so every source row still gets an inserted row.
          Object ref = rs.getString(2);
          if (ref != null)
          {
            ArrayList newValue = new ArrayList();
            newValue.add(ref.toString());
            ref = newValue;
          }
          // Binds the value as a CLOB, passing Integer.MAX_VALUE as the length argument.
          CMDbStorePropertySerialization.bindParameterToPreparedStatement(
          write, 2, CMPropertyTypes.BIBUS_BASECLASSARRAY, Integer.MAX_VALUE, Types.CLOB, ref);
          write.executeUpdate();
        }
      }
      finally
      {
        CMDbStoreUtil.safeCloseStatement(read);
        CMDbStoreUtil.safeCloseStatement(write);
      }
            
      return true;
    }  
  }
  
  /**
   * Drops the table named in the single argument, but only when database metadata lists it in the
   * configured schema. An absent table makes the step a no-op that still returns true.
   */
  static class DropTable implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length != 1)
      {
        //
        //  DropTable
        //   arg[0] - table name to drop
        //
        throw new IllegalStateException("Invalid number of arguments to DropTable");
      }
  
      ResultSet rs = null;
      Statement stmt = null;
      try
      {        
        DatabaseMetaData dbInfo=con.getMetaData();
        rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), args[0], null);
        if ( rs.next() ) {          
          stmt = con.createStatement();
          stmt.execute ("drop table " + args[0]);
        }
      }
      finally
      {
        CMDbStoreUtil.safeCloseStatementViaResultSet (rs);
        CMDbStoreUtil.safeCloseStatement (stmt);
      }
  
      return true;
    }  
  }
  
  /**
   * Queues one SQL statement to run after initialization. With one argument the statement must
   * succeed when it runs. With a second argument of ignoreErrors, in any case, SQL errors from it
   * are swallowed. Any other second argument is rejected at once.
   */
  static class AddPISQL implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length < 1 || args.length > 2)
      {
        throw new IllegalStateException("Invalid number of arguments to AddPISQL");        
      }
              
      if (args.length == 2)
      {
        if (!args[1].equalsIgnoreCase("ignoreErrors"))
        {
          throw new IllegalStateException("Invalid second argument to AddPISQL");                    
        }
      }
      else
      {
        // Pads a one-argument call to two elements so the array matches ExecSQL's two String
        // parameters. The marker is anything but ignoreErrors, so ExecSQL rethrows on error.
        String sql = args[0];
        args = new String[2];
        args[0] = sql; 
        args[1] = "throwException";
      }

      try
      {
        // Looks up ExecSQL by name and parameter types through reflection, with a null target,
        // which fits its static declaration. Renaming ExecSQL or changing its parameter types
        // makes getDeclaredMethod throw, and that surfaces here as AddPISQL failed.
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "ExecSQL", 
                new Class[] { String.class, String.class}), 
          args),
          "POSTINITACTIONS", actionName);
        
        return false;
      }
      catch (Exception ex)
      {
        throw new CMException (ex, "AddPISQL failed");
      }
    }
  }
    
  /**
   * Queues EN to empty directory namespaces after initialization. No argument queues EN(false),
   * and a single argument of -3 queues EN(true). Any other single argument, or more than one
   * argument, queues nothing.
   */
  static class EmptyNamespaces implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      ArrayList methodArgs = new ArrayList();
      if (args.length > 1)
      {
        //BAIL OUT
        return false;
      }
      if ( args.length == 1 )
      {
        if ( !(args[0].equals("-3")) ) return false;
        methodArgs.add(Boolean.TRUE);
      }
      if ( methodArgs.size() == 0 ) {
        methodArgs.add(Boolean.FALSE);
      }
        
      try
      {
        // Boolean.TYPE matches EN's primitive boolean parameter, and the Boolean held in
        // methodArgs is the value passed. Lookup failures are printed rather than thrown, so the
        // step still returns false.
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "EN", 
                new Class[] { 
                  Boolean.TYPE
                }), 
            methodArgs.toArray()),
          "POSTINITACTIONS", actionName);
      }
      catch (Exception ex)
      {
        ex.printStackTrace(System.out);
      }
  
      return false;
    }  
  }
  
  /**
   * Loads the configured locales and saves them through a CMDbConnection that wraps the given
   * connection; this runs at once rather than being queued.
   */
  static class LoadLocaleInformation implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      CMDbStoreFactory.loadConfiguredLocales();
      CMDbStoreFactory.saveLocaleInformation(new CMDbConnection(con, true));
      return true;
    }
  }
  
  /**
   * Queues SLI for the pre-cache phase with the table name and an optional locale id. Without the
   * second argument a null is queued, which SLI reads as use the server locale.
   */
  static class SetLocaleID implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if ((args.length < 1) && (args.length > 2))
      {
        //
        //  SetLocaleID tablename [localeID]
        //
        ;
      }
      
      ArrayList methodArgs = new ArrayList();
      methodArgs.add (args[0]);
      if (args.length == 2)
      {
        methodArgs.add(args[1]);
      }
      else
      {
        methodArgs.add (null);
      }
  
      try
      {
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "SLI", 
                new Class[] { 
                  String.class,
                  String.class 
                }), 
          methodArgs.toArray()),
          "PRECACHEINITACTIONS", actionName);
      }
      catch (Exception ex)
      {
        ex.printStackTrace(System.out);
      }
      return false;
    }
  }
  
  /**
   * Queues RunCMUpgradeScript with the script path for the CMUPGRADESCRIPT phase. Unlike several
   * other steps, a lookup failure is rethrown as CMException rather than printed.
   */
  static class RunCMScript implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length != 1)
      {
        //  arg[0] - full path name to the script file to run, if not absolute
        //           assumes /WEB-INF/cm/
        throw new IllegalStateException ("RunCMScript: invalid number of arguments");
      }
  
      try
      {
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "RunCMUpgradeScript", 
                new Class[] { 
                  String.class
                }), 
          args),
          "CMUPGRADESCRIPT", actionName);
      }
      catch (Exception ex)
      {
        throw new CMException (ex, "RunCMScript");
      }
      return false;
    }
  }
  
  /**
   * Queues MES, which takes no parameters, for the pre-cache phase. The empty Class array and the
   * null argument list must stay in step with that signature.
   */
  static class MapExistingStrings implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length != 0)
      {
        //
        //  MES
        //   do not use any arguments
        //
        ;
      }
  
      try
      {
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "MES", 
                new Class[] { 
                }), 
          null),
          "PRECACHEINITACTIONS", actionName);
      }
      catch (Exception ex)
      {
        ex.printStackTrace(System.out);
      }
      return false;
    }  
  }
  
  /**
   * Checks and repairs the named tables at once through CMDbStoreConsistency. Duplicate names
   * collapse in the set, so each table is handled only once.
   */
  static class MakeConsistentTables implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length == 0)
      {
        //
        //  MakeConsistentTables
        //   arg[0..n] - table name to verify
        //
        throw new IllegalStateException("Invalid number of arguments to MakeConsistentTables");
      }
      
      Set tables = new HashSet (args.length);
      for (int i = 0; i < args.length; i++)
      {
        tables.add (args[i]);
      }
      
      CMDbConnection dbcon = new CMDbConnection (con, true);
      CMDbStoreConsistency consistencyChecker = new CMDbStoreConsistency (dbcon);
      consistencyChecker.makeTablesConsistent (tables);
      return true;
    }  
  }

  /**
   * Queues DELETE for the post-init phase with the argument array as its parameters. Lookup
   * failures are printed, and the step returns false either way.
   */
  static class DeleteObjects implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length != 1)
      {
        //
        //  DeleteObjects <query>
        //   query - search path of the objects to delete
        //
      }
  
      try {
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "DELETE", 
                new Class[] { 
                    String.class
                }), 
          args),
          "POSTINITACTIONS", actionName);
      }
      catch (Exception ex)
      {
        ex.printStackTrace(System.out);
      }

      return false;
    }  
  }

  /**
   * Queues WO578, which derives dispatcher audit properties from log service settings, for the
   * post-init phase; a lookup failure is rethrown.
   */
  static class MigrateAuditLevels implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      try
      {
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "WO578", 
                new Class[] {}), 
          null),
          "POSTINITACTIONS", actionName);
      }
      catch (Exception ex)
      {
        throw new CMException (ex, "MigrateAuditLevels failed");
      }

      return false;
    }
  }
  
  /**
   * Runs one SQL string only when the column's existence matches the TRUE/FALSE flag, and only
   * when the table itself exists. For example, FALSE T C sql runs sql when table T exists without
   * column C, but runs nothing at all when T is missing.
   */
  static class IfColumnExists implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length != 4)
      {
        //
        //  IfColumnExists [TRUE|FALSE] <table name> <column name> <SQL string>
        //
        throw new IllegalStateException("Invalid number of arguments to IfColumnExists");
      }

      if (!args[0].equalsIgnoreCase("TRUE") && !args[0].equalsIgnoreCase("FALSE"))
      {
        //  defined options are TRUE and FALSE
        throw new IllegalStateException("Invalid argument value to IfColumnExists: " + args[0]);
      }
      
      ResultSet tableRS = null;
      ResultSet columnRS = null;
      Statement stmt = null;
      boolean bColExists = false;
      boolean bExecIfColExists = false; 
      // The flag is compared case-insensitively, so true and False are both accepted.
      if (args[0].equalsIgnoreCase("TRUE"))
      {
        bExecIfColExists = true;
      }
      
      try
      {
        DatabaseMetaData dbInfo=con.getMetaData();
        tableRS = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), args[1], null);
        if (tableRS.next())
        {
          // Passes the table and column names to getColumns within the configured schema; any
          // returned row counts as the column existing.
          columnRS = dbInfo.getColumns( null, CMDbConnection.getDbmsInfo().getDbSchema(), args[1], args[2]);
          if (columnRS.next())
          {
            bColExists = true;
          }

          if (bColExists && bExecIfColExists)
          {
            stmt = con.createStatement();
            stmt.execute(args[3]);
          }
          else if (!bColExists && !bExecIfColExists)
          {
            stmt = con.createStatement();
            stmt.execute(args[3]);
          }
        }        
      }
      finally
      {
        CMDbStoreUtil.safeCloseStatementViaResultSet (tableRS);
        CMDbStoreUtil.safeCloseStatementViaResultSet (columnRS);
        CMDbStoreUtil.safeCloseStatement(stmt);
      }

      return true;
    }  
  }
  
  /**
   * Runs every SQL string from args[2] onward, in order, when the table's existence matches the
   * TRUE/FALSE flag. An SQLException from one statement stops the rest and propagates.
   */
  static class IfTableExists implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length < 3)
      {
        //
        //  IfTableExists [TRUE|FALSE] <table name> <SQL string goes here>
        //
        throw new IllegalStateException("Invalid number of arguments to IfTableExists");
      }

      if (!args[0].equalsIgnoreCase("TRUE") && !args[0].equalsIgnoreCase("FALSE"))
      {
        //  defined options are TRUE and FALSE
        throw new IllegalStateException("Invalid argument value to IfTableExists: " + args[0]);
      }
      
      ResultSet tableRS = null;
      Statement stmt = null;
      // In this class bColExists records whether the table exists.
      boolean bColExists = false;      
      boolean bExecIfColExists = false; 
      if (args[0].equalsIgnoreCase("TRUE"))
      {
        bExecIfColExists = true;
      }

      try
      {
        DatabaseMetaData dbInfo=con.getMetaData();
        tableRS = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), args[1], null);
        if (tableRS.next())
        {
          bColExists = true;
        }        

        // SQL runs when the flag and the table's existence agree: TRUE with the table present, or
        // FALSE with it absent. For example, FALSE with a create statement creates the table only
        // when it is not there yet.
        if ( (bColExists && bExecIfColExists) || (!bColExists && !bExecIfColExists) )
        {
          for ( int i=2; i<args.length; i++ )  
          {
            stmt = con.createStatement();
            stmt.execute(args[i]);
          }
        }
      }
      finally
      {
        CMDbStoreUtil.safeCloseStatementViaResultSet(tableRS);
        CMDbStoreUtil.safeCloseStatement(stmt);
      }

      return true;
    }
  }
  
  /**
   * Seeds CMCAPACITY with one row for a dispatcher: its dispatcher path and the first non-null
   * CAPACITY found, starting at the dispatcher itself and moving up through its parents. Only the
   * first row of the dispatcher query is used.
   */
  static class PopulateCMCAPACITY implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      // Selects objects that are the parent of some CLASSID 47 object, joined to their
      // DISPATCHERPATH and CAPACITY columns.
      String sqlGetDispatcher =
        "select o.CMID, p6.DISPATCHERPATH, p11.CAPACITY  from CMOBJECTS o, CMOBJPROPS6 p6, CMOBJPROPS11 p11 where o.CMID=p6.CMID and o.CMID=p11.CMID and o.CMID in (select PCMID from CMOBJECTS where CLASSID=47)";
      String sqlGetParentCapacity =
        "select o.CMID, p11.CAPACITY  from CMOBJECTS o, CMOBJPROPS11 p11 where o.CMID=p11.CMID and o.CMID in (select PCMID from CMOBJECTS where CMID=?)";
      String sqlInsertCapacity =
        "insert into CMCAPACITY(PATH, CAPACITY, USAGE) values (?, ?, ?)";
      Statement getDispatcherStmt = null;
      PreparedStatement getCapacityStmt = null;
      PreparedStatement insertCapacityStmt = null;
      ResultSet rs = null;
      CMDbConnection dbCon = new CMDbConnection (con, true);      
      boolean hasCapacity = false;
      float capacity = 0.0f;
      String dispatcherPath = null;
      int cmid = -1;
      boolean objectExists = false;
      
      try
      {
        // All reads and the single insert share one transaction on the wrapped connection, which
        // the finally block rolls back if it is still open.
        dbCon.beginTransaction();
                
        getDispatcherStmt = con.createStatement();
        rs = getDispatcherStmt.executeQuery(sqlGetDispatcher);
        
        // A null dispatcher path ends the step early with true, and the finally block rolls back
        // the transaction already begun.
        if (rs.next())
        {
          cmid = rs.getInt(1);
          dispatcherPath = rs.getString (2);
          if (rs.wasNull())
          {
            return true;
          }
          objectExists = true;
          capacity = rs.getFloat (3);
          hasCapacity = !rs.wasNull();
        }
        
        CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
        rs = null;
        getDispatcherStmt = null;
        
        // Walks up one parent per pass, because each query returns the parent of cmid together
        // with its capacity. The loop stops when a capacity is found or when no parent row comes
        // back. For example, dispatcher 10 with a null capacity, parent 5 also null and
        // grandparent 1 with 4.0: the passes visit 5, then 1, and stop with capacity 4.0.
        if (!hasCapacity && objectExists)
        {
          getCapacityStmt = con.prepareStatement(sqlGetParentCapacity);
        }
        
        while (!hasCapacity && objectExists)
        {
          objectExists = false;
          getCapacityStmt.setInt(1, cmid);

          rs = getCapacityStmt.executeQuery();
          if (rs.next())
          {
            objectExists = true;
            cmid = rs.getInt(1);
            capacity = rs.getFloat (2);
            hasCapacity = !rs.wasNull();
          }
        }
        
        // Inserts with USAGE fixed at 1 and commits. When no capacity exists anywhere up the
        // chain, or there is no dispatcher row at all, nothing is inserted and the transaction is
        // rolled back.
        if (hasCapacity && objectExists)
        {
          insertCapacityStmt = con.prepareStatement(sqlInsertCapacity);         
          insertCapacityStmt.setString(1, dispatcherPath);
          insertCapacityStmt.setFloat(2, capacity);
          short usage = 1;
          insertCapacityStmt.setShort(3, usage);
          insertCapacityStmt.executeUpdate();      
          dbCon.commitTransaction();
        }
        else
        {
          dbCon.rollbackTransaction();
        }
      }
      finally
      {
        CMDbStoreUtil.safeCloseStatement (getDispatcherStmt);
        CMDbStoreUtil.safeCloseStatement (getCapacityStmt);
        CMDbStoreUtil.safeCloseStatement (insertCapacityStmt);
        
        if (dbCon.inTransaction())
        {
          try
          {
            dbCon.rollbackTransaction();
          }
          catch (Exception ex) {}        
        }
      }

      return true;
    }
  }

   /**
    * Queues DefCM only when at least one argument is given; with no arguments it does nothing. It
    * returns false either way.
    */
   static class PopulateDefaultActiveCM implements CMDbStoreExecutor
   {
     public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
     {
       if (args.length > 0)
       {
         try
         {
           CMDeferredInitActionUtils.addDeferredAction(
             new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
               "DefCM",
               new Class[] {}),
             null),
             "POSTINITACTIONS", actionName);
         }
         catch (Exception ex)
         {
           throw new CMException (ex, "PopulateDefaultActiveCM failed");
         }
       }

       return false;
     }
   }
  
  /**
   * Fills OBJID in CMOBJPROPS1 for objects of CLASSID 11, 15, 54 or 26 whose OBJID is still null.
   * The value is an internal CAMID that the cache derives from the object id and its creation
   * time, and all rows are written in one transaction.
   */
  static class PopulateCMInteralObjID implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      String sqlGetCreationTime = 
        "select CMID, CREATED from CMOBJECTS where CLASSID in (11,15,54,26) and CMID in (select CMID from CMOBJPROPS1 where OBJID IS NULL)";
      String sqlUpdate =
        "update CMOBJPROPS1 set OBJID=? where CMID=?";        
      Statement sqlGetStmt = null;
      PreparedStatement sqlUpdateStmt = null;
      ResultSet rs = null;
      int cmid=-1;
      long time;
      String camID;
      Timestamp ts=null;
      CMDbConnection dbCon = new CMDbConnection (con, true);
      try
      {
        dbCon.beginTransaction();
        sqlGetStmt = con.createStatement();        
        rs = sqlGetStmt.executeQuery (sqlGetCreationTime);
        sqlUpdateStmt = con.prepareStatement(sqlUpdate);
        while (rs.next())
        {
          cmid = rs.getInt (1);
          ts = rs.getTimestamp(2);
          // Drops the milliseconds before calling the cache, so a creation time of 1,234,567 ms
          // becomes 1,234,000 ms.
          time = ((ts.getTime())/1000)*1000;
          camID = CMExecutionContext.get().getStore().getCache().CMCacheGetInternalCAMID(cmid,time);
          sqlUpdateStmt.setString(1,camID);          
          sqlUpdateStmt.setInt(2,cmid);
          sqlUpdateStmt.execute();
        }
        dbCon.commitTransaction();
      }
      finally
      {
        CMDbStoreUtil.safeCloseStatement (sqlGetStmt);
        CMDbStoreUtil.safeCloseStatement (sqlUpdateStmt);
        if (dbCon.inTransaction())
        {
          try
          {
            dbCon.rollbackTransaction();
          }
          catch (Exception ex) {}          
        }
      }
      return true;
    }
  }
  
  /**
   * Queues WO800, which remaps history retention rules, for the post-init phase; a lookup failure
   * is rethrown.
   */
  static class MigrateRetentionsForHistory implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      try
      {
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "WO800", 
                new Class[] {}), 
          null),
          "POSTINITACTIONS", actionName);
      }
      catch (Exception ex)
      {
        throw new CMException (ex, "MigrateRetentions failed");          
      }

      return false;
    }
  }  
  
  /**
   * Copies run options and deployment options into the options column of CMOBJPROPS26, tagging
   * each pair with runOptionEnum or deploymentOptionEnum. The property definitions come from
   * optionsDef.xml, and unless runOptions, deploymentOptions and options are all defined there,
   * the step throws cmNoConfigFile.
   */
  static class MigrateOptions implements CMDbStoreExecutor
  {
    private static final String RESOURCE_OPTIONS_DEF =
      "/WEB-INF/cm/optionsDef.xml";
      
    /**
     * Selects objects that have run options but no delivery options yet. The select is distinct
     * because CMOBJPROPS19 can hold several rows per CMID, and the value is read back per object
     * with getArray.
     */
    private static final String runOptSelect =
      "select distinct p19.CMID from CMOBJPROPS19 p19 inner join CMOBJPROPS26 p26 on p19.CMID = p26.CMID where p26.DELIVOPTIONS is NULL";  
    /**
     * Deployment options are read straight from the DEPLOYOPTIONS column, one row per object, for
     * objects whose delivery options are still null.
     */
    private static final String deplOptSelect = 
      "select p7.CMID, p7.DEPLOYOPTIONS from CMOBJPROPS7 p7 inner join CMOBJPROPS26 p26 on p7.CMID = p26.CMID where p26.DELIVOPTIONS is NULL";
        
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      CMDbProperty runOptProp = null;
      CMDbProperty deplOptProp = null;
      CMDbProperty optionsProp = null;
      
      // Loaded without ignoring errors, so one bad definition in the file fails the whole step
      // with cmNoConfigFile.
      ArrayList propertyDefs = loadPropertyDefinitionsFromFile (con, RESOURCE_OPTIONS_DEF, false);
      for (int i = 0; i < propertyDefs.size(); i++)
      {
        CMDbProperty prop = (CMDbProperty)propertyDefs.get (i);
        if (prop.getName().equals ("runOptions"))
        {
          runOptProp = prop;
        }
        else if (prop.getName().equals("deploymentOptions"))
        {
          deplOptProp = prop;
        }
        else if (prop.getName().equals("options"))
        {
          optionsProp = prop;
        }
      }
      
      if (runOptProp != null && deplOptProp != null && optionsProp != null)
      {
        Statement stmt = null;
        CMDbConnection dbCon = new CMDbConnection (con, true);
        ResultSet rs = null;
        try
        {
          stmt = con.createStatement();
          dbCon.beginTransaction();
          rs = stmt.executeQuery (runOptSelect);
          while (rs.next())
          {
            int objectID = rs.getInt (1);
            // Objects without a run-options value are skipped. Each pair is re-added with its
            // name, value and type name; only the enumeration name changes.
            Object value = CMDbStoreUtil.getArray (dbCon, runOptProp, objectID);
            if (value == null) continue;
            CMDbStoreTypedNameValuePairArray oldValue = (CMDbStoreTypedNameValuePairArray)value;
            CMDbStoreTypedNameValuePairArray newValue = new CMDbStoreTypedNameValuePairArray();              
            for (int i = 0; i < oldValue.getSize(); i++)
            {
              CMTypedNameValuePair pair = oldValue.getPair(i);
              newValue.add (pair.getName(), "runOptionEnum", pair.getValue(), pair.getTypeName());            
            }
            // Writes the converted array into the options property of the object's CMOBJPROPS26
            // row.
            CMDbStoreUpdateDef updateDef = new CMDbStoreUpdateDef ("CMOBJPROPS26");
            updateDef.addColumn (optionsProp, newValue);
            updateDef.execute (dbCon, objectID);
          }
          
          // The run-options pass is committed before the deployment pass starts, so a failure in
          // the second pass leaves the first pass's updates in place.
          CMDbStoreUtil.safeCloseStatement (stmt);  
          stmt = null;
          rs.close();        
          rs = null;
          dbCon.commitTransaction();
          stmt = con.createStatement();
          rs = stmt.executeQuery (deplOptSelect);
          dbCon.beginTransaction();
          while (rs.next())
          {
            int objectID = rs.getInt (1);
            // Column 2 holds DEPLOYOPTIONS and is deserialized with the deploymentOptions
            // definition.
            Object value = CMDbStorePropertySerialization.getColumnByProperty (rs, 2, deplOptProp);
            if (value == null) continue;
            CMDbStoreTypedNameValuePairArray oldValue = (CMDbStoreTypedNameValuePairArray)value;
            CMDbStoreTypedNameValuePairArray newValue = new CMDbStoreTypedNameValuePairArray();              
            for (int i = 0; i < oldValue.getSize(); i++)
            {
              CMTypedNameValuePair pair = oldValue.getPair(i);
              newValue.add (pair.getName(), "deploymentOptionEnum", pair.getValue(), pair.getTypeName());            
            }
            CMDbStoreUpdateDef updateDef = new CMDbStoreUpdateDef ("CMOBJPROPS26");
            updateDef.addColumn (optionsProp, newValue);
            updateDef.execute (dbCon, objectID);          
          }
          
          dbCon.commitTransaction();          
        }
        finally
        {
          CMDbStoreUtil.safeCloseStatement (stmt);  
          if (rs != null)
          {
            try
            {
              rs.close();
              rs = null;
            }
            catch (SQLException ex) {}
          }
          if (dbCon.inTransaction())
          {
            try
            {
              dbCon.rollbackTransaction();
            }
            catch (Exception ex) {}        
          }          
        }
      }
      else
      {
        throw new CMConfigurationException ("cmNoConfigFile", 
          new CMException.Parm ("Resource", RESOURCE_OPTIONS_DEF));
      }
      
      return true;
    }
  }  
  
  /**
   * Queues migrateIDBasedRefs with exactly three arguments, in this order: the old definitions
   * file, the new definitions file and a log file name.
   */
  static class MigrateIDBasedReferences implements CMDbStoreExecutor
  {    
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length != 3)
      {
        throw new IllegalStateException ("Cannot find property definition files");
      }
      
      try
      {        
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "migrateIDBasedRefs", 
                new Class[] { 
                  String.class,
                  String.class, 
                  String.class}), 
          args),
          "POSTINITACTIONS", actionName);

        return false;
      }
      catch (Exception ex)
      {
        throw new CMException (ex, "MigrateIDBasedReferences failed");
      }      
    }
  }
        
  /**
   * Gives every object in CMOBJECTS a row in CMSTOREIDS with a freshly generated store id, then
   * keeps regenerating ids until no two objects share one.
   */
  static class AddStoreIds implements CMDbStoreExecutor
  {
    private static final String sqlSelect =
      "select CMID from CMOBJECTS"; 
    private static final String sqlInsert = 
      "insert into CMSTOREIDS(CMID, STOREID) values (?, ?)";  
    /**
     * Self-join that returns each CMID whose store id is also held by another CMID. A pair of
     * duplicates yields both CMIDs, so both get new ids.
     */
    private static final String sqlValidate =
      "select a.CMID from CMSTOREIDS a, CMSTOREIDS b where a.STOREID = b.STOREID and a.CMID <> b.CMID";
    private static final String sqlUpdate =
      "update CMSTOREIDS set STOREID=? where CMID=?";
        
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      CMDbConnection dbCon = new CMDbConnection (con, true);
      ResultSet rs = null;
      Statement stmt = null;
      PreparedStatement prepStmt = null;
      
      //  Add records for all objects... this is done in a transaction in groups of
      //  100 objects. Duplicate identifiers are ignored.
      try
      {
        stmt = con.createStatement();
        prepStmt = con.prepareStatement (sqlInsert);
        rs = stmt.executeQuery (sqlSelect);
        int transCount = 0;

        dbCon.beginTransaction();
        while (rs.next())
        {
          int objectID = rs.getInt (1);
          String storeId = CMDbStore.generateStoreId();

          try
          {
            prepStmt.setInt (1, objectID);
            prepStmt.setString (2, storeId);
            prepStmt.execute();
          }
          catch (SQLException ex)
          {
            // A constraint violation means the object already has a row, so the loop moves on
            // without counting it toward the commit batch.
            if (CMDbConnection.isConstraintViolation(ex))
            {
              // OK - we already have a stored ID for this object.
              continue;
            }
            throw ex;
          }

          // The counter is compared before it is incremented, so the first commit happens after
          // the 101st counted insert and every 101 inserts after that. The final commit covers the
          // remainder.
          if (transCount++ == 100)
          {
            dbCon.commitTransaction();
            dbCon.beginTransaction();
            transCount = 0;
          }
        }

        dbCon.commitTransaction();
      }
      finally
      {
        if (dbCon.inTransaction())
        {
          dbCon.rollbackTransaction();
        }

        CMDbStoreUtil.safeCloseStatement (stmt);
        CMDbStoreUtil.safeCloseStatement (prepStmt);
        stmt = null;
        prepStmt = null;
      }

      // And now go through and make all IDs unique...
      try
      {
        stmt = con.createStatement();
        prepStmt = con.prepareStatement (sqlUpdate);

        // Repeats until a pass finds no duplicates. Each pass commits its rewrites, and a newly
        // generated id could itself collide, which the next pass would catch.
        boolean hasDuplicates = true;
        while (hasDuplicates)
        {
          hasDuplicates = false;
          dbCon.beginTransaction();
          rs = stmt.executeQuery (sqlValidate);
          while (rs.next())
          {
            hasDuplicates = true;

            int objectID = rs.getInt (1);
            String storeId = CMDbStore.generateStoreId();

            prepStmt.setString (1, storeId);
            prepStmt.setInt (2, objectID);
            prepStmt.execute();
          }

          dbCon.commitTransaction();
        }
      }

      finally
      {
        if (dbCon.inTransaction())
        {
          dbCon.rollbackTransaction();
        }

        CMDbStoreUtil.safeCloseStatement (stmt);
        CMDbStoreUtil.safeCloseStatement (prepStmt);
      }

      return true;
    }
  }

  /**
   * Queues WO730_MoveDeploymentFolders for the CMUPGRADESCRIPT phase; a lookup failure is
   * rethrown.
   */
  static class MoveDeploymentFolders implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {

      try
      {
        CMDeferredInitActionUtils.addDeferredAction(
          new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                "WO730_MoveDeploymentFolders",
                new Class[] { }),
          null),
          "CMUPGRADESCRIPT", actionName);
      }
      catch (Exception ex)
      {
        throw new CMException (ex, "MoveDeploymentFolders failed");
      }

      return false;
    }
  }

  /**
   * Copies every stored value of one property into the storage of another, with both given as
   * definition strings. Values are read from the old property's table and added through
   * CMDbStoreAddArrayDef to the table of the new property's first column, all in one transaction.
   * The old data is left in place.
   */
  static class MigratePropertyStorage implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
      if (args.length != 2)
      {
        throw new IllegalStateException ("Invalid number of arguments to MigratePropertyStorage");
      }
  
      String oldPropertyDefinition = args[0];
      String newPropertyDefinition = args[1];
      
      CMDbProperty oldProperty = null;
      try
      {
        oldProperty = parseProperty (con, oldPropertyDefinition);      
      }
      catch (CMException ex)
      {
        // parseProperty wraps every failure, so the wrapped cause is checked here. Only a
        // configuration error on the old definition ends the step quietly; any other failure
        // propagates.
        if (ex.getException() instanceof CMConfigurationException)
        {
          // It is OK if the old property does not exist.
          return true;
        }
        throw ex;
      }      
      CMDbProperty newProperty = parseProperty (con, newPropertyDefinition);
            
      if (oldProperty.columnCount() < 1 || newProperty.columnCount() < 1)
      {
        throw new IllegalStateException ("Cannot convert from/to property with 0 columns in MigratePropertyStorage.");
      }
  
      // Builds select CMID,<col1>,<col2>... from the table of column 0; for example, columns A and
      // B on table T give select CMID,A,B from T.
      StringBuffer selectOldProperty = new StringBuffer();
      selectOldProperty.append ("select CMID");
      
      for (int i = 0; i < oldProperty.columnCount(); i++)
      {
         selectOldProperty.append (",");
         selectOldProperty.append (oldProperty.getColumn(i).getName());
      }

      selectOldProperty.append (" from ");
      selectOldProperty.append (oldProperty.getColumn(0).getTable());

      Statement stmt = null;
      CMDbConnection dbCon = new CMDbConnection (con, true);        
      ResultSet rs = null;
      try
      {        
        stmt = con.createStatement();                
        dbCon.beginTransaction();
        rs = stmt.executeQuery (selectOldProperty.toString());
        while (rs.next())
        {
          int objectID = rs.getInt (1);
          // Value columns start at index 2, after CMID, and rows without a value are skipped.
          Object value = CMDbStorePropertySerialization.getColumnByProperty (rs, 2, oldProperty);
          if (value == null) continue;
          if (newProperty.isEnumeration() && (value instanceof CMDbStoreStringArray))
          {
            // Verify that the String values are still valid - the new property is an enumeration
            // and the old property was a string array, a string array might have some garbage values.
            boolean bValid = true;
            CMDbStoreStringArray stringArray = (CMDbStoreStringArray)value;
            for (int i = 0; i < stringArray.getSize(); i++)
            {
                String element = stringArray.getString(i);
                if (!newProperty.isValidEnumValue(null, element))
                {
                  // Each invalid element is logged as cmBadPropertyData wrapping cmBadPropValue.
                  // Every element is still checked, so all bad values get logged, and then the
                  // whole row is skipped.
                  CMIndications.logException(
                      new CMException((
                          new CMException ("cmBadPropValue",
                          new CMException.Parm[] { new CMException.Parm("Value", element) })),
                          "cmBadPropertyData",
                          new CMException.Parm[] { new CMException.Parm("Property", newProperty.getName()) }));                  
                  bValid = false;
                }
            }
            if (!bValid) continue;
          }
          CMDbStoreAddDef addDef = new CMDbStoreAddArrayDef (newProperty.getColumn(0).getTable());
          addDef.addColumn (newProperty, value);
          addDef.execute (dbCon, objectID);          
        }
        
        CMDbStoreUtil.safeCloseStatement (stmt);  
        stmt = null;
        rs.close();        
        rs = null;
        dbCon.commitTransaction();
      }
      finally
      {
        CMDbStoreUtil.safeCloseStatement (stmt);  
        if (rs != null)
        {
          try
          {
            rs.close();
            rs = null;
          }
          catch (SQLException ex) {}
        }
        if (dbCon.inTransaction())
        {
          try
          {
            dbCon.rollbackTransaction();
          }
          catch (Exception ex) {}        
        }          
      }
  
      return true;
    }  
  }
  
  /**
   * For each of four column pairs in CMOBJPROPS17, copies every non-null old value into its NEW
   * counterpart, limited to objects of CLASSID 4, 34, 14 or 67. Rows of class 67 write to their
   * parent, PCMID, instead of to themselves.
   */
  static class MigrateJSMPropertyValues implements CMDbStoreExecutor {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException {
      String[] jsmPropColumns = 
        new String[] { "NONPEAKBEGINHOUR", "PEAKBEGINHOUR", "NONPEAKMAXJOBS", "PEAKMAXJOBS" };
      String[] msPropColumns =
        new String[] { "NEWNONPEAKBEGINHOUR", "NEWPEAKBEGINHOUR", "NEWNONPEAKMAXJOBS", "NEWPEAKMAXJOBS" };
      
      for (int i = 0; i < jsmPropColumns.length; i++) {
        // Ordering by CLASSID puts class 67 rows last. So when a parent also has a value of its
        // own, the value copied from its class 67 child is written later and is the one kept.
        String sqlGetNonNullJSMValue =
          "select p1.CMID, o.PCMID, o.CLASSID, p1." + jsmPropColumns[i] +
          " from CMOBJPROPS17 p1 left outer join CMOBJECTS o on o.CMID=p1.CMID" +
          " where p1." + jsmPropColumns[i] + " is not null and o.CLASSID in (4,34,14,67) order by o.CLASSID";
        String sqlUpdateRelatedMSProp =
          "update CMOBJPROPS17 set " + msPropColumns[i] + " = ? where CMID = ?";
                          
        Statement read = null;
        PreparedStatement update = null;
        try
        {
          read = con.createStatement();
          update = con.prepareStatement(sqlUpdateRelatedMSProp);
          
          ResultSet rs = read.executeQuery(sqlGetNonNullJSMValue);
          while (rs.next()) {
            int classId = rs.getInt(3);
            int objId = -1;
            if (classId == 67) {
              objId = rs.getInt(2);
            } else {
              objId = rs.getInt(1);
            }
            if (objId > -1) {
              // The value is read and written as an int. The updates run without any transaction
              // calls of their own.
              update.setInt(1, rs.getInt(4));
              update.setInt(2, objId);
              update.executeUpdate();
            }
          }
        }
        finally {
          CMDbStoreUtil.safeCloseStatement(read);
          CMDbStoreUtil.safeCloseStatement(update);
        }
      }
      
      return true;
    }
  }
  
  /**
   * Queues addPackageUserInterfaces for the post-init phase; a lookup failure is rethrown.
   */
  static class AddUserInterfaces implements CMDbStoreExecutor {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException {
      try {
          CMDeferredInitActionUtils.addDeferredAction(
            new CMMethodInvoker (null, CMDbStoreUpgrade.class.getDeclaredMethod(
                  "addPackageUserInterfaces",
                  new Class[] { }),
            null),
            "POSTINITACTIONS", actionName);
      }
      catch (Exception ex) 
      {
          throw new CMException (ex, "AddUserInterfaces failed");
      }
      return false;
    }    
  }
   
  /**
   * Adds the cmRequiresRestartToCompleteUpgrade message to servlet initialization. The static
   * addedRestartMsg_ flag limits this to one message, however many times the step runs while the
   * class is loaded.
   */
  static class ReinitializeCM implements CMDbStoreExecutor
  {
    public boolean execute(Connection con, String args[], String actionName) throws CMException, SQLException
    {
        boolean bDeferredUpgrade_ = false;
        if ( args.length > 0 )
        {
            if ( args[0].equals("_deferred") )
            {
                bDeferredUpgrade_ = true;
            }
        }
        if ( addedRestartMsg_ == false )
        {
            CMServlet.addInitializationMsg(new CMException ("cmRequiresRestartToCompleteUpgrade"));
            addedRestartMsg_ = true;
        }

      return false;
    }
  }  
  
  /**
   * Rewrites locale ids in the object-name and props3 tables to the content locale each one maps
   * to through the CCL configuration, all in one transaction on the store's connection. Locales
   * that map to themselves are left alone.
   */
  public static void MES()
    throws CMException, SQLException
  {
    CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();
    CMDbConnection con = store.getConnection();
    
    //  take every distinct locale id in CMOBJPROPS3/CMOBJNAMES
    //  and map it to its content locale as necessary.
    String sql =
      (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE ? ALL_DISTINCT_ORACLE_LOCALES : ALL_DISTINCT_MSSQL_LOCALES);
    
    Statement stmt = con.createStatement();
    PreparedStatement updateNames = null;
    PreparedStatement updateOthers = null;
    
    try
    {
      con.beginTransaction();        
      ResultSet rs = stmt.executeQuery (sql);
      updateNames = con.prepareStatement(
        CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE ?
          UPDATE_CMOBJNAMES_ORACLE : UPDATE_CMOBJNAMES_MSSQL);
      updateOthers = con.prepareStatement(
        CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE ?
          UPDATE_CMOBJPROPS3_ORACLE : UPDATE_CMOBJPROPS3_MSSQL);
      while (rs.next())
      {
        // Looks the locale up by the numeric id read from the query; its locale id string is then
        // mapped with mapContentLocale.
        CMDbStoreStringLocale locale = (CMDbStoreStringLocale)
          CMDbStoreStringLocales.findLocale ((short)rs.getInt (1));
        String mappedLocaleStr = null;
        try
        {
          ICCLConfiguration config = CMConfiguration.getCCLConfig();
          // A configuration failure is rethrown as cmUnexpectedError, and the finally block then
          // rolls back any renames already made.
          mappedLocaleStr = config.mapContentLocale (locale.getLocaleID(), true);
        }
        catch (CCLConfigurationException ex)
        {
          throw new CMException (ex, "cmUnexpectedError");
        }
        
        CMDbStoreStringLocale mappedLocale = (CMDbStoreStringLocale)
          CMDbStoreStringLocales.findLocale (mappedLocaleStr);        
        // Passes new, old, new to both updates, matching the parameter order of the UPDATE
        // constants.
        if (locale != mappedLocale)
        {
          updateNames.setInt(1, mappedLocale.getInternalID());
          updateNames.setInt(2, locale.getInternalID());
          updateNames.setInt(3, mappedLocale.getInternalID());
          updateNames.executeUpdate();
          updateOthers.setInt(1, mappedLocale.getInternalID());
          updateOthers.setInt(2, locale.getInternalID());
          updateOthers.setInt(3, mappedLocale.getInternalID());
          updateOthers.executeUpdate();
        }
      }
      
      con.commitTransaction();        
    }
    finally
    {
      CMDbStoreUtil.safeCloseStatement (updateNames);      
      CMDbStoreUtil.safeCloseStatement (updateOthers);
      CMDbStoreUtil.safeCloseStatement (stmt);
      if (con.inTransaction())
      {
        try
        {
          con.rollbackTransaction();      
        }
        catch (Exception ex) {}
      }
    }
  }
  
  /**
   * For each contentManagerService object, reads the DISPATCHERPATH of its parent and has
   * CMDbStoreMultipleCMsUtil make that service the unique default for that path. All of this runs
   * in one store transaction.
   */
  public static void DefCM() throws CMException, SQLException
  {
    CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();
    CMStorePath cmServicePath = new CMStoreXPath("/configuration//contentManagerService");
    CMProperty properties[] = new CMProperty[] { CMProperty.DISPATCHERPATH };
    CMStoreQueryResults cmServiceResults = null;
    CMStoreQueryResults cmQresults = null;

    try {
      store.beginTransaction();

      cmServiceResults = store.executeQuery(cmServicePath, null, null, 0,
        CMStore.PERM_ADMINQUERY, null);

      if ( cmServiceResults != null ) {
        int[] objIDs;

        while ( cmServiceResults.next() )
        {
          int obj_id = cmServiceResults.getObjectID();

          objIDs = new int[1];
          objIDs[0] = cmServiceResults.getParentObjectID(); 

          // Queries the parent object alone, fetching only the dispatcher path.
          cmQresults = store.executeQuery(
            objIDs, properties, null, 0,
            CMStore.PERM_ADMINQUERY, null);

          if ( cmQresults != null ) {
            if ( cmQresults.next() ) {
              Object valueObject = cmQresults.getValue(0);
              String dispatcherPathValue = null;

              if ( valueObject != null ) {
                // The value can come back as a Reader, which is read fully into a string and
                // closed. A read failure leaves the path null, and that service is skipped.
                if (valueObject instanceof Reader)
                {
                  Reader theReader = (Reader) valueObject;
                  try
                  {
                    dispatcherPathValue = CMStreamUtils.readReaderIntoString(theReader);
                    theReader.close();
                    theReader = null;
                  } catch (IOException ex) {
                  } finally {
                    if ( theReader != null ) {
                        try {
                          theReader.close();
                        } catch ( IOException exTemp ) {}
                    }
                  }
                }
                else
                {
                  dispatcherPathValue = valueObject.toString();
                }
              }

              if ( dispatcherPathValue != null ) {
                CMDbStoreMultipleCMsUtil.getInstance().makeUniqueDefaultContentManagerService(store.getConnection(), obj_id, dispatcherPathValue);
              }
            }
          }
        }
      }

      store.commitTransaction();
    } finally {
      if (store.inTransaction())
      {
        try
        {
          store.rollbackTransaction();
        }
        catch(Exception ex) {}
      }
    }
  }

  /**
   * Sets LOCALEID on every row of the named table to the internal id of one locale: the one given,
   * or the server locale when localeID is null. The table name goes into the SQL text as given,
   * and this method makes no transaction calls.
   */
  public static void SLI (String tableName, String localeID)
    throws CMException, SQLException
  {
    CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();
    CMDbConnection con = store.getConnection();
    
    CMDbStoreStringLocale theLocale;
    if (localeID == null)
    {
      theLocale = (CMDbStoreStringLocale)
        CMDbStoreStringLocales.findLocale(CMServlet.getServerLocale().toString());
    }
    else
    {
      theLocale = (CMDbStoreStringLocale)
        CMDbStoreStringLocales.findLocale (localeID);
    }
    
    Statement stmt = con.createStatement();
    try
    {
      stmt.executeUpdate("update " + tableName + " set LOCALEID=" + theLocale.getInternalID());
    }
    finally
    {
      CMDbStoreUtil.safeCloseStatement (stmt);
    }
  }
  
  /**
   * Deletes the objects matched by the search path through the delete request class, after calling
   * its setClassName.
   */
  public static void DELETE (String query) throws CMException, SQLException
  {
      CMStorePath selectExpr = new CMStoreXPath(query);    
      delete.setClassName();
      delete.deleteObjects(selectExpr, true, true, null, false);
  }
  
  /**
   * Removes every descendant of each directory namespace but keeps the namespace objects
   * themselves. With only3rdParty true, namespaces whose id CMCAMIDHelper does not report as
   * external are skipped.
   */
  public static void EN (boolean only3rdParty) throws CMException, SQLException
  {
      CMStore store = CMExecutionContext.get().getStore();
      CMStorePath namespaces = new CMStoreXPath("/directory/namespace");
      CMStoreQueryResults results = null;
      ArrayList namespacesToDelete = new ArrayList();
      try 
      {
          results = store.executeQuery(namespaces, new CMProperty[] { CMProperty.ID }, null,
                                       CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
          while (results.next())
          {
              Object idValue = results.getValue(0);
              if (idValue != null)
              {
                  String camID = idValue.toString();
                  if ((only3rdParty) && !(CMCAMIDHelper.CAMIDIsExternal(camID))) 
                  {
                      continue;
                  }
                  namespacesToDelete.add (camID);
              }
          }
          // Ids are collected and the query released before any delete, so no delete runs while
          // the namespace query is still open.
          results.release();
          results = null;
          for (int i=0; i!=namespacesToDelete.size(); i++) 
          {
              //  delete all descendants of each namespace
              String camID = (String)namespacesToDelete.get(i);
              // Each namespace gets its own transaction. When a later one fails, earlier deletions
              // stay committed and the failure is rethrown as cmDeleteUsersFailed.
              store.beginTransaction();
              // The id is encoded for a single-quoted attribute literal, so an id containing a
              // quote cannot end the literal early.
              CMStoreXPath deletePath = new CMStoreXPath("/directory//*[@id='" +
                                                         CMStoreXPath.attributeEncodeString(camID, '\'') +
                                                         "']/descendant::*");
              results = store.executeQuery(deletePath, null, null,
                                           CMStore.OP_DELETE,
                                           CMStore.PERM_ADMINQUERY, null);
              // The matches are read to the end and the results reset before being handed to
              // store.delete, the same order used before every store.update in this class.
              while (results.next()) 
              {
              }
              results.reset();
              store.delete(results, false);
              results.release();
              results = null;
              store.commitTransaction();
          }
      }
      catch (Exception ex)
      {
          throw new CMConfigurationException(ex, "cmDeleteUsersFailed");
      }
      finally
      {
          if (results != null) 
          {
              results.release();
          }
          if (store.inTransaction())
          {
              try 
              {
                  store.rollbackTransaction();
              }
              catch (Exception e) {}
          }
      }
  }

  /**
   * Runs one SQL statement on the store's connection. Errors are swallowed only when the second
   * argument is ignoreErrors, in any case; otherwise the SQLException propagates.
   */
  public static void ExecSQL (String sql, String ignoreErrorsString) throws SQLException, CMException
  {
    CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();        
    CMDbConnection dbCon = store.getConnection();
    Statement stmt = dbCon.createStatement();
    try
    {
      stmt.execute (sql);
    }
    catch (SQLException ex)
    {
      if (ignoreErrorsString.equalsIgnoreCase("ignoreErrors"))
      {
        return;
      }
      throw ex;
    }
    finally
    {
      CMDbStoreUtil.safeCloseStatement(stmt);
    }
  }    

  /**
   * For reports, queries, report views, job definitions and import and export deployments,
   * replaces retention rules for reportHistory, jobHistory or deploymentHistory with rules for
   * CMObjectClass.HISTORY, keeping the property, maximum count and maximum duration. Only objects
   * with at least one replaced rule are updated, each in its own transaction through its search
   * path.
   */
  public static void WO800 () throws CMException, SQLException
  {
      CMStore store = CMExecutionContext.get().getStore();
      
      CMStorePath objsToExamine =
          new CMStoreXPath ("//*[@objectClass='report' or @objectClass='query' or @objectClass='reportView' or @objectClass='jobDefinition' or @objectClass='importDeployment' or @objectClass='exportDeployment']");
    
      ArrayList objSearchPathArray = new ArrayList();
      ArrayList retentionsArray = new ArrayList();
      
      CMProperty[] props = { CMProperty.RETENTIONS, CMProperty.SEARCHPATH };
      CMStoreQueryResults results = null;
      try
      {
          results = store.executeQuery(objsToExamine, props, null,
                                       CMStore.OP_QUERY,
                                       CMStore.PERM_ADMINQUERY, null);
    
          // Search paths and new rule arrays are gathered first, at matching positions of two
          // lists, and the query is released before any update.
          while (results.next())
          {
              CMDbStoreRetentionRuleArray rulesIn = (CMDbStoreRetentionRuleArray)results.getValue(0);
              
              if (rulesIn != null)
              {
    
              CMDbStoreRetentionRuleArray rulesOut = new CMDbStoreRetentionRuleArray();
              CMDbStoreRetentionRule newRule = null;
    
              for (int j=0; j<rulesIn.getSize(); j++)
              {
                  CMRetentionRule rule = rulesIn.getRule(j);
                  CMObjectClass objClass = rule.getObjectClass();
    
                  if ( objClass.getName().equalsIgnoreCase("reportHistory") || 
                       objClass.getName().equalsIgnoreCase("jobHistory") ||
                       objClass.getName().equalsIgnoreCase("deploymentHistory") )
                  {
                      newRule = new CMDbStoreRetentionRule( CMObjectClass.HISTORY , rule.getProperty(), rule.getMaxObjects(), rule.getMaxDuration());
                      rulesOut.add(newRule);
                  }
                  else
                  {
                      // Other rules are kept unchanged and in their original order among the new
                      // ones.
                      rulesOut.add(rule);
                  }
              }
    
              if (newRule != null)
              {
                  // Just a flag to indicate that rules have been updated
                  // and need to be committed
                  CMDbStoreString searchPath = (CMDbStoreString)results.getValue(1);
                  objSearchPathArray.add(searchPath);
                  retentionsArray.add(rulesOut);
              }
              }
          }

          results.release();
          results = null;

          // A one-element property list and value list are reused for every update; only the value
          // at index 0 changes.
          ArrayList retentionsProp = new ArrayList();
          retentionsProp.add (CMProperty.RETENTIONS);
      
          ArrayList retentionsValue = new ArrayList();
          retentionsValue.add(null);

          for (int i=0; i!=objSearchPathArray.size(); i++)
          {
              CMDbStoreString searchPath = (CMDbStoreString)objSearchPathArray.get(i);
              store.beginTransaction();

              // The object is found again by the search path read at query time.
              CMStoreXPath updateObjPath = new CMStoreXPath(searchPath.getValue());

              results = store.executeQuery(updateObjPath,
                                           null,
                                           null,
                                           CMStore.OP_UPDATE,
                                           CMStore.PERM_ADMINQUERY,
                                           null);

              while (results.next())
              {
                  // nothing
              }

              results.reset();
              retentionsValue.set(0,retentionsArray.get(i));

              store.update (results, retentionsProp, retentionsValue);

              results.release();
              results = null;
              store.commitTransaction();                  
          }
      }
      catch(Exception  ex)
      {
          throw new CMException(ex, "Failed to upgrade property");
      }
      finally
      {
          if (results != null)
          {
              results.release();
          }
          if (store.inTransaction())
          {
              try { store.rollbackTransaction(); } catch (Exception e){}
          }
      }
  }
    
  /**
   * Maps the old numeric audit levels 1 to 5 to the new level names at index level minus 1. For
   * example, 3 gives index 2, basic, and 4 gives request; 2 and 3 both map to basic.
   */
  private static final String[] MAPPED_LOG_VALUES = {
      "minimal",
      "basic",
      "basic",
      "request",
      "full"
  };
  
  /**
   * Converts log service audit settings into dispatcher audit properties. For each dispatcher, the
   * highest numeric level among its log services' four level properties picks a name from
   * MAPPED_LOG_VALUES, which is written to fourteen per-service level properties. The native-query
   * flags become the brs and rs native-query settings. All dispatchers are updated in one
   * transaction.
   */
  public static void WO578 ()
    throws CMException, SQLException
  {
    CMStore store = CMExecutionContext.get().getStore();                
    CMStorePath dispPath = new CMStoreXPath("/configuration//*[@objectClass='dispatcher']");
    CMProperty[] props = { CMProperty.SEARCHPATH };
    ArrayList dispPathArray = new ArrayList();
    CMStoreQueryResults results = null;
    try
    {
      results = store.executeQuery(dispPath,
                                   props,
                                   null,
                                   CMStore.OP_QUERY,
                                   CMStore.PERM_ADMINQUERY,
                                   null);
      if ( results == null )
          return;
 
      while (results.next())
      {
        // Search paths are collected first, and the query is released before the per-dispatcher
        // queries start.
        String searchPath = results.getValue(0).toString();
        dispPathArray.add(searchPath);        
      }


      results.release();
      results= null;
       
    
      // Make sure we have dispatchers to access in order to do the upgrade
      if (dispPathArray.size() > 0)
      {
        CMObjectClass  logService = CMObjectClass.LOGSERVICE;
        // Order matters: the first four entries are numeric levels and the last is the
        // native-query flag, which the loop below reads by position.
        CMProperty properties[] =
        {
          logService.getProperty("lsAuditAdminLevel"),
          logService.getProperty("lsAuditLevel"),
          logService.getProperty("lsAuditOtherLevel"),
          logService.getProperty("lsAuditUsageLevel"),
          logService.getProperty("lsAuditNativeQuery"),
        };
        
        CMObjectClass dispatcher = CMObjectClass.DISPATCHER;

        ArrayList newLevelProps = new ArrayList();
        newLevelProps.add (dispatcher.getProperty("asAuditLevel")); 						
        newLevelProps.add (dispatcher.getProperty("brsAuditLevel"));
        newLevelProps.add (dispatcher.getProperty("cmsAuditLevel"));
        newLevelProps.add (dispatcher.getProperty("csAuditLevel"));	
        newLevelProps.add (dispatcher.getProperty("dsAuditLevel"));	
        newLevelProps.add (dispatcher.getProperty("dispatcherAuditLevel"));
        newLevelProps.add (dispatcher.getProperty("emsAuditLevel"));	
        newLevelProps.add (dispatcher.getProperty("jsAuditLevel"));	
        newLevelProps.add (dispatcher.getProperty("mdsAuditLevel"));
        newLevelProps.add (dispatcher.getProperty("mmsAuditLevel"));	
        newLevelProps.add (dispatcher.getProperty("msAuditLevel"));	    	         	
        newLevelProps.add (dispatcher.getProperty("psAuditLevel"));	
        newLevelProps.add (dispatcher.getProperty("rsAuditLevel"));	
        newLevelProps.add (dispatcher.getProperty("ssAuditLevel"));
        newLevelProps.add (dispatcher.getProperty("brsAuditNativeQuery"));	
        newLevelProps.add (dispatcher.getProperty("rsAuditNativeQuery"));   
        
        store.beginTransaction();
    
        for (int i=0; i!=dispPathArray.size(); i++)      
        {
          int maxValue = 0;
          boolean bIsNativeQuery = false;
          ArrayList newLevelValues = new ArrayList();
          String sPath = (String) dispPathArray.get(i);
            
          CMStoreXPath logServicePath = new CMStoreXPath(sPath + "//*[@objectClass='logService']" );
       
          results = store.executeQuery(logServicePath, properties, null,
                                       CMStore.OP_QUERY,
                                       CMStore.PERM_ADMINQUERY, null);
    
          if ( results != null)
          {
            while (results.next())
            {
              // Values that do not parse as integers are ignored. For example, levels 2 and 4 plus
              // one unparseable value across two log services give maxValue 4.
              for (int j = 0; j < properties.length-1; j++) //-1 because native query
              {
                if (results.getValue(j) != null)
                {
                  try
                  {
                    int level = Integer.parseInt(results.getValue(j).toString());
                    maxValue = Math.max(maxValue, level);
                  }
                  catch (Exception pe)
                  {
                    //Invalid value, ignore
                  }                
                }
              }
              
              // Native query is on for the dispatcher when any one of its log services has it set.
              bIsNativeQuery = bIsNativeQuery || (results.getValue(properties.length-1) != null && CMXMLUtils.parseBooleanAttribute(results.getValue(properties.length-1).toString()));
            }
            // end while
            results.release();      
          } // end results

          if (maxValue >= 1) // no auditing if values are 0 or less
          { 
              // maxValue is between 1 and 5, we map the value into the new audit levels
              String valueToSet = MAPPED_LOG_VALUES[maxValue-1];


              // The dispatcher is fetched again for update by its own search path. Dispatchers
              // whose maxValue stays 0 are not touched at all.
              CMStoreXPath updateObjPath = new CMStoreXPath(sPath);
                    
              results = store.executeQuery(updateObjPath,
                                           null,
                                           null,
                                           CMStore.OP_UPDATE,
                                           CMStore.PERM_ADMINQUERY,
                                           null);
          
              while (results.next())
              {
                 // nothing
              }
              results.reset();
    
              // Prepare the new dispatcher audit values
              for (int k=0; k<14; k++)
              {
                // Fourteen copies fill the level properties at indexes 0 to 13 of newLevelProps,
                // asAuditLevel through ssAuditLevel.
                newLevelValues.add(valueToSet);
              }
    
              // Indexes 14 and 15 fill the brs and rs native-query properties, the last two
              // entries of newLevelProps.
              newLevelValues.add(14, CMXMLUtils.getBooleanXMLValue(bIsNativeQuery));
              newLevelValues.add(15, CMXMLUtils.getBooleanXMLValue(bIsNativeQuery));
              store.update (results, newLevelProps, newLevelValues);
                
              results.release();
              results= null;
          }
        } // end for
        store.commitTransaction();              
      }
    }
    catch(Exception  ex)
    {
      throw new CMException(ex, "Failed to upgrade *auditLevel properties");
    }
    finally
    {
        if (results != null)
        {
            results.release();
        }
        if (store.inTransaction())
        {
            try { store.rollbackTransaction(); } catch (Exception e){}
        }
    }
  }  

  /**
   * Moves reference properties to ID-based storage. Each property in the old definition file is
   * paired with the new definition of the same name, ignoring case. Each object's references are
   * resolved to object ids, and unresolvable ones are logged and dropped before the value is
   * stored through the new property. Each property gets its own transaction, after which its old
   * column is set to NULL unless it is paths or array-stored. Errors for single objects go to the
   * upgrade log instead of being thrown.
   */
  public static void migrateIDBasedRefs (
    String oldDefsFile, 
    String newDefsFile,
    String logFile)
    throws CMException, SQLException, IOException
  {
    String startTime = CMDateUtils.getIsoDate(new Date());
    
    // Both file names are resolved as resources under /WEB-INF/cm/.
    String RESOURCE_IDBASEDREFERENCES_OLD_DEF =
      "/WEB-INF/cm/" + oldDefsFile;
    String RESOURCE_IDBASEDREFERENCES_NEW_DEF =
      "/WEB-INF/cm/" + newDefsFile;
      
    CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();    
    CMDbConnection dbCon = store.getConnection();
    Connection con = dbCon.getConnection();
    CMCache cache = store.getCache();
    // Search paths used for logging and for updates are built in the current content locale of the
    // execution context.
    CMDbStoreStringLocale currLocale = (CMDbStoreStringLocale)
      CMDbStoreStringLocales.findLocale(CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE));
    int[] searchPathLocales = new int[] { currLocale.getInternalID() };
    
    // Old definitions that cannot be built are skipped. The new definitions must all load, or the
    // method fails with cmNoConfigFile.
    ArrayList oldPropertyDefs = loadPropertyDefinitionsFromFile (con, RESOURCE_IDBASEDREFERENCES_OLD_DEF, true);
    ArrayList newPropertyDefs = loadPropertyDefinitionsFromFile (con, RESOURCE_IDBASEDREFERENCES_NEW_DEF, false);
        
    Statement stmt = null;
    ResultSet rs = null;
    CMStoreQueryResults results = null;
    try
    {        
      stmt = con.createStatement();                

      for (int i = 0; i < oldPropertyDefs.size(); i++) 
      {
        CMDbProperty oldProp = (CMDbProperty)oldPropertyDefs.get (i);                

        CMDbProperty newProp = null;
        for (int j = 0; j < newPropertyDefs.size(); j++)
        {
          CMDbProperty nextProp = (CMDbProperty)newPropertyDefs.get(j);
          if (nextProp.getName().equalsIgnoreCase(oldProp.getName()))
          {
            newProp = nextProp;
            break;          
          }
        }
        // Every old property needs a new counterpart, and both need columns, or the whole
        // migration stops with IllegalStateException.
        if (newProp == null)
        {
          throw new IllegalStateException("Cannot find new property definition for " + oldProp.getName() + " in " + RESOURCE_IDBASEDREFERENCES_NEW_DEF);
        }
        if (newProp.columnCount() == 0 || oldProp.columnCount() == 0)
        {
          throw new IllegalStateException ("Cannot migrate property without columns from " + RESOURCE_IDBASEDREFERENCES_NEW_DEF);
        }
        // If the old property is metadataModel, we need to set the new metadataModelPackage property
        CMDbProperty metadataModelPackageProp = null;
        if (oldProp.getName().equalsIgnoreCase("metadataModel"))
        {
          for (int j = 0; j < newPropertyDefs.size(); j++)
          {
            CMDbProperty nextProp = (CMDbProperty)newPropertyDefs.get(j);
            if (nextProp.getName().equalsIgnoreCase("metadataModelPackage"))
            {
              metadataModelPackageProp = nextProp;
              break;          
            }
          }
        }
       
        StringBuffer buffer = new StringBuffer();
                 
        CMDbColumn oldColumn = oldProp.getColumn(0);        
        // Array-stored properties are listed by distinct CMID and fetched per object later.
        // Single-column ones are selected together with their value, wherever it is NOT NULL.
        if (oldProp.isStoredAsArray())
        {
          buffer.append ("select distinct CMID from ");
          buffer.append (oldColumn.getTable());
        }
        else 
        {
          buffer.append ("select CMID,");
          String propertySelect = CMDbStoreUtil.getPropertySelectString
            (dbCon, "", oldProp, oldColumn.getDbType() == Types.LONGVARBINARY, false, false);
          buffer.append (propertySelect);
          buffer.append (" from ");
          buffer.append (oldColumn.getTable());
          buffer.append (" where ");
          buffer.append (propertySelect);
          buffer.append (" is NOT NULL ");
        }
        
        String oldPropSelect = buffer.toString();
        
        buffer.setLength(0);
        // The clearing statement mirrors the select: update <table> set <col>=NULL where <col> is
        // NOT NULL. It stays empty for array-stored properties, which are never cleared.
        if (!oldProp.isStoredAsArray())
        {
          buffer.append ("update ");
          buffer.append (oldColumn.getTable());
          buffer.append (" set ");
          String propertySelect = CMDbStoreUtil.getPropertySelectString
            (dbCon, "", oldProp, oldColumn.getDbType() == Types.LONGVARBINARY, false, false);
          buffer.append (propertySelect);
          buffer.append ("=NULL");
          buffer.append (" where ");
          buffer.append (propertySelect);
          buffer.append (" is NOT NULL ");
        }
        
        String oldPropDelete = buffer.toString();
        
        store.beginTransaction();        
        rs = stmt.executeQuery (oldPropSelect);        
        while (rs.next())
        {          
          String searchPath = null;
          int objectID = -1;
          try
          {     
            objectID = rs.getInt (1);                        
            Object value = null;
            if (oldProp.isStoredAsArray())
            {
              value = CMDbStoreUtil.getArray (dbCon, oldProp, objectID);
            }
            else
            {
              value = CMDbStorePropertySerialization.getColumnByProperty (rs, 2, oldProp);
            }
            // Only array values are migrated; anything else is skipped without a log entry.
            if (value == null || !(value instanceof CMArrayPropertyValue)) continue;        
                  
            searchPath = cache.CMCacheGetSearchPath(objectID, searchPathLocales);
            
            CMArrayPropertyValue arrayValue = (CMArrayPropertyValue)value;          
            // Set bits mark positions of references to drop, and the new array copies every
            // position whose bit is clear.
            BitSet clearReference = new BitSet (arrayValue.getSize());
            
            CMArrayPropertyValue newValueMetadataModelPackage = null;
            if (oldProp.getName().equalsIgnoreCase("metadataModel"))
            {
              newValueMetadataModelPackage = new CMDbStoreBaseClassArray();
            }
            
            ArrayList subpropertiesAndSelf = newProp.getSubpropertiesAndSelf();
            for (int subpropertyIdx = 0; subpropertyIdx < subpropertiesAndSelf.size(); subpropertyIdx++)
            {
              CMDbProperty subProperty = (CMDbProperty)subpropertiesAndSelf.get(subpropertyIdx);
              if (subProperty.isStoreIDBased())
              {
                // We are really only looking at the top level property to see if it is storeID based - its subproperty if any should
                // be the same.
                // We have to convert whatever complex type or whatever the value is into an array of references that we need
                // to look up:
                Object objectValue = CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(value);
                if (objectValue instanceof CMDbStoreBaseClassArray)
                {
                  CMDbStoreBaseClassArray subPropertyValue = (CMDbStoreBaseClassArray)objectValue;
                  // Handle the references contained in the subproperty value:
                  for (int j = 0; j < subPropertyValue.getSize(); j++)
                  {
                    CMDbStoreObjectReference reference = (CMDbStoreObjectReference)subPropertyValue.getReference(j);
          
                    if (reference == null)
                    {
                      CMException ex = new CMException ("cmUpgradeReferenceFailed",
                        new CMException.Parm[] {                                                       
                          new CMException.Parm ("Object", searchPath),
                          new CMException.Parm ("Property", oldProp.getName ()),
                          new CMException.Parm ("Reference", "null")});
                      logUpgradeException (null, searchPath, oldProp.getName (), ex);
                      clearReference.set (j);
                    }
                    else
                    {                      
                      if (oldProp.getName().equalsIgnoreCase("metadataModel") && reference.getSearchPath() != null)
                      {
                        // Set the package reference if any
                        String modelParent = reference.getSearchPath();
                        // Derives the package path from a model reference. Cutting at /model[
                        // turns /content/package[@name='P']/model[@name='M'] into
                        // /content/package[@name='P'], and a path without /model[ gets /..
                        // appended to reach the parent.
                        int index = modelParent.indexOf ("/model[");
                        if (index != -1)
                        {
                          modelParent = modelParent.substring (0, index);
                        }
                        else
                        {
                          // We expect the reference to be a direct reference to the model object
                          modelParent = modelParent + "/..";
                        }
                        int modelPackageObjectID = -1;
                        CMStorePath path = new CMStoreXPath (modelParent);
                        CMStoreQueryResults packageResults = null;
                        try
                        {
                          // Exactly one match gives the package id. No match, a second match or a
                          // query failure gives -1, and then no package reference is added.
                          packageResults = store.executeQuery(path, null, null,
                              0, 33280, null);
                          if ((packageResults != null) && packageResults.next())
                          {
                            modelPackageObjectID = packageResults.getObjectID();
                            if (packageResults.next()) 
                            {
                              // Duplicate content - cannot lookup CMID
                              modelPackageObjectID = -1;
                            }
                          }
                        }
                        catch (CMException cmex)
                        {
                          modelPackageObjectID = -1;
                        }
                        finally
                        {
                          if (packageResults != null) packageResults.release();
                        }
                        if (modelPackageObjectID != -1)
                        {
                          newValueMetadataModelPackage.add (
                            new CMDbStoreObjectReference (modelPackageObjectID,  
                              store.getObjectClass(modelPackageObjectID), null));
                        }
                      }
                      // Only references with a negative object id are resolved; ones that already
                      // carry an id are kept unchanged.
                      if (reference.getObjectID() < 0)
                      {
                        // Verify that the reference is still valid:
                        int refObjectID = -1;
                        String refSearchPath = null;
                        // Security references are normalized from their full string through
                        // CMCAMIDHelper. Other references are looked up by search path with the
                        // same one-match rule as the package lookup. A reference with neither
                        // stays at -1.
                        if (oldProp.isRefsSecurity())
                        {
                          refSearchPath = reference.toString();
                          CMStoreXPath objectContext = (CMStoreXPath)CMStoreXPath.parse(refSearchPath);
                          CMObjectReference objRef =
                            CMCAMIDHelper.normalizeSecurityReference(store, objectContext, true, true, false, true);
                          refObjectID = objRef.getObjectID();
                        }
                        else if (reference.getSearchPath() != null)
                        {
                          refSearchPath = reference.getSearchPath();
                          CMStorePath path = new CMStoreXPath(refSearchPath);
                          CMStoreQueryResults refResults = null;
                          try
                          {
                            refResults = store.executeQuery(path, null, null,
                                0, 33280, null);
                            if ((refResults != null) && refResults.next())
                            {
                              refObjectID = refResults.getObjectID();
                              if (refResults.next()) 
                              {
                                // Duplicate content - cannot lookup CMID
                                refObjectID = -1;
                              }
                            }
                          }
                          catch (CMException cmex)
                          {
                            refObjectID = -1;
                          }
                          finally
                          {
                            if (refResults != null) refResults.release();
                          }
                        }
            
                        // An unresolved reference is logged with its path and marked for removal;
                        // a resolved one gets its object id set in place.
                        if (refObjectID == -1)
                        {
                          CMException ex = new CMException ("cmUpgradeReferenceFailed",
                            new CMException.Parm[] {                                                       
                              new CMException.Parm ("Object", searchPath),
                              new CMException.Parm ("Property", oldProp.getName ()),
                              new CMException.Parm ("Reference", refSearchPath)});
                          logUpgradeException (null, searchPath, oldProp.getName (), ex);
                          clearReference.set (j);
                        }
                        else
                        {
                          reference.setObjectID (refObjectID);
                        }
                      }
                    }
                  }
                  // Update the property we deal with with migrated subproperty if this new property has subproperties
                  if (newProp.hasSubproperties())
                  {
                    // With subproperties, the migrated references are merged back into the complex
                    // value; otherwise the reference array itself becomes the value.
                    value = CMIDBasedReferencesUtils.mergeComplexType(value, subPropertyValue);
                  }
                  else
                  {
                    value = subPropertyValue;
                  }
                }
              }
            }
                  
            CMArrayPropertyValue newValue = null;          
            // The new array has the old array's type. Only base-class and navigation-path arrays
            // are handled, and any other type stops the migration.
            if (arrayValue instanceof CMDbStoreBaseClassArray)
            {
              newValue = new CMDbStoreBaseClassArray();
            }
            else if (arrayValue instanceof CMDbStoreNavigationPathArray)
            {
              newValue = new CMDbStoreNavigationPathArray();
            }
            else
            {
              throw new IllegalStateException ("Cannot migrate property of unknown type" + arrayValue.getClass().getName());
            }
                  
            for (int k = 0; k < arrayValue.getSize(); k++)
            {
              if (!clearReference.get(k))
              {
                newValue.add (arrayValue.getItem(k));
              }
            }
                    
            ArrayList props = new ArrayList();
            props.add (newProp);
            ArrayList newValues = new ArrayList();
            newValues.add (newValue);
            // For metadataModel, the package references gathered above go into
            // metadataModelPackage in the same update, when that property exists in the new
            // definitions.
            if (oldProp.getName().equalsIgnoreCase("metadataModel") && metadataModelPackageProp != null)
            {
              props.add (metadataModelPackageProp);
              newValues.add (newValueMetadataModelPackage);
            }
          
            CMStoreXPath updateObjPath = new CMStoreXPath(searchPath);
                
            results = store.executeQuery(updateObjPath,
                                         null,
                                         null,
                                         CMStore.OP_UPDATE,
                                         CMStore.PERM_ADMINQUERY,
                                         null);
          
            while (results.next()){}
            results.reset();            
            try
            {
              // An update failure is logged with the object's class, and the loop goes on to the
              // next object.
              store.update (results, props, newValues);
            }
            catch (Exception ex1)
            {
              CMException ex = new CMException (ex1, "cmUpgradeReferenceFailed",
                new CMException.Parm[] {                                                       
                  new CMException.Parm ("Object", searchPath),
                  new CMException.Parm ("Property", oldProp.getName ())});
              logUpgradeException (
                results.getObjectClass().getName(),
                searchPath, oldProp.getName (), ex);
            }
            results.release();          
            results = null;            
          }
          catch (Exception cex)
          {
            // When the failure happened before the search path was known, the object id is logged
            // instead.
            String sPath = (searchPath == null ? new Integer(objectID).toString() : searchPath);
                          
            CMException ex = new CMException (cex, "cmUpgradeReferenceFailed",
                      new CMException.Parm[] {                                                       
                        new CMException.Parm ("Object", sPath),
                        new CMException.Parm ("Property", oldProp.getName ())});
            logUpgradeException (null, sPath, oldProp.getName(), ex);                    
          }                  
        }
        // Commits the property's updates before the old column is cleared in a second transaction.
        store.commitTransaction();

        //
        // Clear the old column, except for paths and properties stored as arrays.
        //
        if (!oldProp.getName().equalsIgnoreCase("paths") && !oldProp.isStoredAsArray()) {
            store.beginTransaction();
            stmt.executeUpdate (oldPropDelete);
            store.commitTransaction();
        }
        rs.close();
        rs = null;
      }
    }
    finally
    {
      CMDbStoreUtil.safeCloseStatement (stmt);

      if (results != null) results.release();
      
      if (store.inTransaction())
      {
        try { store.rollbackTransaction(); } catch (Exception ex) {}        
      }      
    }

    String endTime = CMDateUtils.getIsoDate(new Date());
    // The log file is written only when errors were recorded, and a failure to write it is logged
    // rather than thrown.
    if (CMUpgradeLogXMLGenerator.hasLogs()) 
    {
        CMUpgradeLogXMLGenerator.addDBUpgradeElement(startTime, endTime);
        File upgradeLogFile = new File (CMServlet.logsDir_, "upgradeLog.xml");
        try
        {
            CMUpgradeLogXMLGenerator.dumpLogAsXML(upgradeLogFile, false);
        } 
        catch (Throwable ex)
        {
            CMException cmEx = new CMException(ex, "cmErrUpgradeLogFile",
                new CMException.Parm("PATH", upgradeLogFile.getAbsolutePath()));  
            CMIndications.logException(cmEx);
        }    
    }
  }    
      
  /**
   * Runs a CM init script. A relative name is loaded as a resource under /WEB-INF/cm/, an absolute
   * name is read from disk when the file exists, and an absolute name for a missing file does
   * nothing. The script is passed to CMServlet under the file's base name.
   */
  public static void RunCMUpgradeScript (String scriptName) throws CMException, IOException 
  {
    File scriptFile = new File (scriptName);
    InputStream scriptFileInputStream = null;    
    if (!scriptFile.isAbsolute())
    {
      scriptFileInputStream = CMResourceUtils.getResourceLoader().getResourceInputStream("/WEB-INF/cm/" + scriptName);
    }
    else if (scriptFile.exists())
    {
      scriptFileInputStream = new FileInputStream (scriptFile);
      scriptName = scriptFile.getName();
    }
    
    if (scriptFileInputStream != null)
    {
      CMServlet.executeInitScript(scriptFile.getName(), scriptFileInputStream);
    }
  }
  
  /**
   * Adds a dataError element to the upgrade log with the object class, property, search path and
   * the exception's full message.
   */
  public static void logUpgradeException (String objectClass, String searchPath, String propertyName, CMException ex)
  {
    String message = ex.getFullMessage ();    
    CMUpgradeLogXMLGenerator.addErrorElement ("dataError", objectClass, propertyName, searchPath, message, null);            
  }
  
  /**
   * Reads an XML property definition file as a UTF-8 resource and builds a CMDbProperty for each
   * property element. All enumeration elements are collected first so that the properties can
   * refer to them. A missing resource throws cmNoConfigFile at once.
   */
  public static ArrayList loadPropertyDefinitionsFromFile (
    Connection con, 
    String fileResourceName,
    boolean ignorePropertyCreationErrors) 
    throws CMConfigurationException
  {
    ArrayList propertyDefs = new ArrayList();
    
    InputStream is = CMResourceUtils.getResourceLoader().getResourceInputStream(fileResourceName);
    if (is == null)
    {
      throw new CMConfigurationException ("cmNoConfigFile",
        new CMException.Parm ("Resource", fileResourceName));
    }

    try
    {
      String xml = new String (CMStreamUtils.readInputStreamIntoByteArray (is), "UTF-8"); 
      CMDbPropertyDef root = new CMDbPropertyDefXMLImpl (xml);
      CMDbEnumerationSet enums = new CMDbEnumerationSet ();
      Iterator it = root.getSubpropertyIterator ("enumeration");
      while (it.hasNext ())
      {
        CMDbPropertyDef el = (CMDbPropertyDef)it.next ();      
        enums.add (new CMDbEnumeration (el));
      }
      
      it = root.getSubpropertyIterator ("property");   
      while (it.hasNext ())
      {
        CMDbPropertyDef el = (CMDbPropertyDef)it.next (); 
        try
        {
          CMDbProperty prop = new CMDbProperty (con, el, enums, false);
          propertyDefs.add (prop);
        }
        catch (SQLException ex)
        {
          // With ignorePropertyCreationErrors, a property that fails with SQLException or
          // CMConfigurationException is left out. Without it, the rethrown error reaches the outer
          // catch and becomes cmNoConfigFile naming the resource.
          if (!ignorePropertyCreationErrors) throw ex;
        }
        catch (CMConfigurationException ex)
        {
          if (!ignorePropertyCreationErrors) throw ex;
        }
      }
    }
    catch (Exception ex)
    {
      throw new CMConfigurationException (ex, "cmNoConfigFile",
        new CMException.Parm ("Resource", fileResourceName));    
    }
    return propertyDefs;
  }  

  //
  // -------------------------- [  WO 730 upgrade stuff ]-----------------------
  //

  public static void WO730_MoveDeploymentFolders()
            throws CMException, SQLException {

      // Moves every adminFolder not named Administration under the one named Administration.
      doQuickMove(
            "/adminFolder[@name!='Administration']",
            "/adminFolder[@name='Administration']");
  }

  /**
   * Reparents every object matched by source under the single object matched by target, first in
   * the cache and then in CMOBJECTS.PCMID with one SQL update. The target must match exactly one
   * object, and when nothing matches source the method returns without changes.
   */
  public static void doQuickMove( 
            String source, 
            String target )
            throws CMException, SQLException
  {
         CMCacheQueryInstance targetQuery = null;
         CMCacheQueryInstance sourceQuery = null; 
         StringBuffer sourceObjIDs = new StringBuffer(); 
         CMDbConnection dbCon = null; 
         Statement updateStmt = null;

         CMStorePath targetPath = new CMStoreXPath(target);
         CMStorePath objsToMove = new CMStoreXPath(source);

         CMDbStore store = (CMDbStore) CMExecutionContext.get().getStore(); 
         dbCon = store.getConnection();
         CMCache cache = store.getCache();

         try {
            targetQuery = cache.executeAdminQuery(targetPath, 0);
            
            int[] targetObject = targetQuery.resultObjects();
            sourceQuery = cache.executeAdminQuery(objsToMove, 0); 
            int[] sourceObjects = sourceQuery.resultObjects();

            if ( targetObject.length < 1 )
               throw new CMException("cmBadTargetNotFound", new CMException.Parm("Path", CMQueryUtils.getPath(store, targetPath)));
            if ( targetObject.length > 1 )
               throw new CMException("cmBadTargetSelectionMany", new CMException.Parm("Path", CMQueryUtils.getPath(store, targetPath)));
      
            if ( sourceObjects.length < 1 )
               return; 

            for ( int i=0; i < sourceObjects.length; i++ ) {

               // Sets cache integer property 5 of each source to the target id and builds the CMID
               // list; for example, sources 12, 15 and 20 give 12, 15, 20.
               cache.CMCacheUpdateIntProperty(sourceObjects[i], 5, targetObject[0]);
            
               if ( sourceObjIDs.length() > 0 )
                  sourceObjIDs.append(", ");
            
               sourceObjIDs.append(sourceObjects[i]);
            } 

            // One statement moves all the sources: update CMOBJECTS set PCMID = <target> where
            // CMID in ( 12, 15, 20 ).
            final String updateParentSQL = "update CMOBJECTS set PCMID = " + targetObject[0] + " where CMID in ( " + sourceObjIDs.toString() + " )"; 
            
            dbCon = store.getConnection();
            updateStmt = dbCon.createStatement();
            dbCon.beginTransaction();
            updateStmt.execute(updateParentSQL);
            
            dbCon.commitTransaction();
         } catch ( CMCacheAccessDenied ex ) {
            // An access-denied error from the cache is handed to CMDbStoreSecurityUtil for
            // conversion.
            CMDbStoreSecurityUtil.convertAccessDeniedException(cache, ex);
         } finally {
            if ( targetQuery != null )
               targetQuery.release(); 
         
            if ( sourceQuery != null )
               sourceQuery.release(); 

            CMDbStoreUtil.safeCloseStatement(updateStmt);
         
            if ( dbCon != null && dbCon.inTransaction() ) {
               try {
               dbCon.rollbackTransaction();
               } catch (Exception ex) {}
            }
         } 
  }

  /**
   * Sets the userInterfaces property to eventStudio, queryStudio and reportStudio for packages
   * under /content/package that have no value yet. Packages that already have a value are left as
   * they are, and all updates run in one transaction.
   */
  public static void addPackageUserInterfaces ()
    throws CMException, SQLException, IOException
  {
      CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();
      CMStoreQueryResults results = null;
      
      // Get the new property, which we need to set values for:
      CMPropertySets propSets = store.getPropertySets();
      CMPropertySet propSet = propSets.getPropertySet();
      CMObjectClass packageClass = CMObjectClass.PACKAGE;
      // The property is looked up on the package class in the store's property set, and without it
      // the method throws before any query.
      CMDbProperty userInterfacesProp = (CMDbProperty)propSet.getProperty("userInterfaces", packageClass);
      if (userInterfacesProp == null)
      {
        throw new IllegalStateException ("Cannot find userInterfaces property");
      }

      try
      {
          ArrayList props = new ArrayList();
          props.add (userInterfacesProp);
      
          ArrayList newValues = new ArrayList();
          CMDbStoreStringArray newValue  = new CMDbStoreStringArray();
          newValue.add(new String("eventStudio"));
          newValue.add(new String("queryStudio"));
          newValue.add(new String("reportStudio"));
          newValues.add(newValue);
        
          String searchPath = new String("/content/package");
            
          CMStoreXPath updateObjPath = new CMStoreXPath(searchPath);
          
          CMProperty[] properties = new CMProperty[2];
          properties[0] = userInterfacesProp;
          properties[1] = CMProperty.SEARCHPATH;
          
          ArrayList nullUserInterfacesObjects = new ArrayList();
          results = store.executeQuery(updateObjPath, properties, null,
                                       CMStore.OP_QUERY,
                                       CMStore.PERM_ADMINQUERY,
                                       null);

          // Search paths of packages with a null value are gathered first, and the query is
          // released before the updates start.
          while (results.next())
          {
              CMDbStoreStringArray value = (CMDbStoreStringArray)results.getValue(0);
              if ( value == null )
              {
                  nullUserInterfacesObjects.add(((CMDbStoreString)results.getValue(1)).getValue());
              }
          }

          results.release();
          results = null;
          
          store.beginTransaction();
                    
          for (int i=0; i<nullUserInterfacesObjects.size(); i++)
          {
            CMStoreXPath nullObjPath = new CMStoreXPath((String) nullUserInterfacesObjects.get(i));
                    
            results = store.executeQuery(nullObjPath, null, null,
                                           CMStore.OP_UPDATE,
                                           CMStore.PERM_ADMINQUERY,
                                           null);
          
            while (results.next())
            {
               // nothing
            }

            results.reset();
            
            store.update (results, props, newValues);
            results.release();                
            
            results = null;
          }
          
          store.commitTransaction();                      
      }
      finally
      {
          if (results != null)
            results.release();
          if (store.inTransaction())
          {
              try { store.rollbackTransaction(); } catch (Exception ex) {}
          }
      }
    
  } 
    
  // --------------------------------[ variables ]-----------------------------------
  
  private static boolean addedRestartMsg_ = false;
}
