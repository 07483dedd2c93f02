/*
 * Implements the database-backed content store. Queries are answered by an in-memory object cache
 * (CMCache) and wrapped in result classes. Adds, copies, moves, updates and deletes run SQL on a
 * lazily obtained connection and queue transaction actions; commitTransaction runs these actions
 * against the cache and rollbackTransaction undoes them. executeQuery routes on the first path
 * step's node-set function (plugin functions first, then camid, id, membership, urlID and others)
 * and falls back to a plain cache query. Write methods need an open transaction:
 * readTransactionCount_ is -1 while one is open and a positive nesting depth during read
 * transactions, so the two never overlap. Startup fills the cache from one large SELECT whose text
 * depends on the database type.
 */
package com.norbevia.cm.dbstore;
import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotification;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationObservers;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationTA;
import com.norbevia.cm.dbstore.plugins.NodeSetFunction;
import com.norbevia.cm.dbstore.plugins.Plugin;
import com.norbevia.cm.dbstore.plugins.PluginFactory;
import com.norbevia.cm.dbstore.plugins.PropertyPlugin;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMCacheProxy;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.multipart.RequestFileAttachment;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.NotificationBuilder;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multitenancy.TenantIdCopyAction;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.executioncontext.UserAccountInfo;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMFactory;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.CMStoreCompoundResults;
import com.norbevia.cm.store.CMStoreConnectionProblemReporter;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreMultiQueryResults;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateInteger;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMAAAObjectPropertiesDoc;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMDeferredInitActionUtils;
import com.norbevia.cm.util.CMIPFData;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMMD5;
import com.norbevia.cm.util.CMMethodInvoker;
import com.norbevia.cm.util.CMObjectID;
import com.norbevia.cm.util.CMProxyAccountData;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cm.util.CMUUIDGenerator;
import com.norbevia.cm.util.CMXMLUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Each instance keeps its own connection_, cache_, transactionActions_ list, base-table lock flag
 * and read-transaction counter, so transaction state belongs to one store object. The static
 * fields norbeviaNSId_, m_directoryStoreID, selectOwnerStatement_, g_bUseCacheProxy_ and
 * g_bLogExecuteCalls_ are shared by every instance in the process.
 */
public class CMDbStore
implements ICMDbStore
{
  /**
   * True only when the constructor received both a metadata object and a plugin factory;
   * isInitialized reports this flag, and the tenant registry plays no part in it.
   */
  private boolean bInitialized_;
  /**
   * May be null after construction; getMetadata then fetches the factory-wide metadata on first
   * use and throws IllegalStateException if none exists yet.
   */
  private CMStoreMetadata metadata_;
  /**
   * Supplies search-path node-set functions and property plugins; getSearchPathFunction and
   * getPropertyFunction call it without a null check, so both need a store built with a factory.
   */
  private PluginFactory pluginFactory_;
  /**
   * Used by createObject to turn a TENANTID property string into the integer tenant id handed to
   * the cache; without that property an object gets the public tenant.
   */
  private TenantRegistry tenantRegistry_;
  /**
   * Only stores the collaborators. No connection or cache is created here; getConnection, getCache
   * and getTempTableId build them on first use.
   */
  public CMDbStore(CMStoreMetadata metadata, PluginFactory pluginFactory, TenantRegistry tenantRegistry) {
    metadata_ = metadata;
    pluginFactory_ = pluginFactory;
    tenantRegistry_ = tenantRegistry;
    // Both collaborators must be present for the store to count as initialized.
    if ((metadata != null) && (pluginFactory != null)) {
      bInitialized_ = true;
    }
    // Null so getTempTableId asks the connection for an id on its first call.
    tempTableId = null;
  }

  /**
   * Step size handed to CMDbLargeResultSet when initializeCache reads a large store in CMID
   * ranges. initializeCache also uses the same number (written as a literal) as the maximum CMID
   * that must be exceeded before the ranged path is used at all.
   */
  static final int fetchIncremental = 100000;

  /**
   * Resolves a CAMID to the internal id of the one object under /directory whose id attribute
   * equals it. Returns 0 when nothing matches, when more than one object matches, or when the
   * cache denies access, so callers test for 0 and never see those cases as exceptions.
   */
  public int getInternalIdFromCAMID(String camid) throws CMException {
    // The CAMID is attribute-encoded before it goes inside the quoted predicate, so quote
    // characters in it cannot end the literal early. The second constructor argument is the
    // lock-manager usage flag carried by the path.
    CMStorePath path = new CMStoreXPath("/directory//*[@id='" + CMStoreXPath.attributeEncodeString(camid) + "']", 10);

    CMCacheQueryInstance query = null;
    try {
      // Honors a pending cancel or timeout before any cache work starts.
      CMExecutionContext.checkCancelOrTimeOut();
      // Admin query: the caller's own permissions are not applied to this lookup.
      query = getCache().executeAdminQuery(path, 0);

      int[] results = query.resultObjects();

      // Only a single match is accepted; two or more matches fall through to the 0 result, exactly
      // like no match.
      if (results.length == 1) {
        return results[0];
      }
    }
    catch (CMCacheAccessDenied cmad)
    {
      // no access is treated as not found
    }
    catch (CMCacheException cmce) {
      throw new CMStoreUnexpected(cmce, "cache exception");
    } finally {
      // The cache query holds resources until released. A failure during release is swallowed so
      // it cannot replace the result or the exception already in flight.
      if (query != null) {
        try {
          query.release();
        } catch (Exception ignore) {
        }
      }
    }
    // 0 is the not-found value.
    return 0;
  }

  /**
   * Package-private variant that resolves the CAMID through the full executeQuery path instead of
   * an admin cache query, so the fixed permission mask passed below and executeQuery's own lock
   * handling apply. The first matching object's id is returned, or 0 when there is none.
   */
  int lockInternalIdFromCAMID(String camid) throws CMException {
    CMStorePath path = new CMStoreXPath("/directory//*[@id='" + CMStoreXPath.attributeEncodeString(camid) + "']", 10);

    CMStoreQueryResults results = null;
    try {
      CMProperty[] props = { CMProperty.OBJECTCLASS };
      // Asks only for OBJECTCLASS, with operation 0, skip 0 and a maximum of 1, so at most one row
      // is produced.
      results = executeQuery(path, props, null, 0, 41472, null, 0, 1);
      if (results.next()) {
        return results.getObjectID();
      }
    }
    catch (CMCacheException cmce) {
      // Cache failures surface as CMStoreUnexpected tagged with this method's name.
      throw new CMStoreUnexpected(cmce, "lockInternalIdFromCAMID");
    } finally {
      if (results != null) {
        try {
          results.release();
        } catch (Exception exception1) {
        }
      }
    }
    return 0;
  }

  /**
   * Returns an object's owner id and uses the cache's integer property 17 as a memo. -1 in the
   * memo means the database was already asked and had no owner (returns 0); values below -1
   * trigger a database read; anything else is returned as the cached owner id. After a database
   * read the owner, or -1 when there is none, is written back so the next call needs no SQL.
   */
  public int getOwnerObjectID(int srcObjectID)
    throws CMException
  {
    int objectID = getCache().CMCacheGetIntegerProperty(srcObjectID, 17);
    // -1 is the value this method stores itself when the owner column is empty.
    if (-1 == objectID)
    {
      return 0;
    }
    // Any memo value below -1 sends the lookup to the database.
    if (-1 > objectID)
    {
      PreparedStatement stmt = null;
      try
      {
        // The SELECT text is built once and kept in the static selectOwnerStatement_, shared by
        // all store instances, because it depends only on the OWNER property's column metadata.
        if (selectOwnerStatement_ == null) {
          CMDbProperty ownerProperty = (CMDbProperty)CMProperty.OWNER;

          StringBuffer selectString = new StringBuffer();

          selectString.append("select ");
          selectString.append(ownerProperty.getColumn(0).getName());
          selectString.append(" from ");
          selectString.append(ownerProperty.getColumn(0).getTable());
          selectString.append(" where CMID=?");
          // When the owner column sits in a table keyed by property id, rows are also filtered by
          // PROPID. Example: with property id 5 the text ends in "where CMID=? and PROPID=5".
          if (ownerProperty.hasPropertyID()) {
            selectString.append(" and PROPID=");
            selectString.append(ownerProperty.getPropertyID());
          }

          selectOwnerStatement_ = selectString.toString();
        }

        // A new PreparedStatement is built from the cached text on each database lookup and closed
        // in finally.
        stmt = getConnection().prepareStatement(selectOwnerStatement_);

        stmt.setInt(1, srcObjectID);

        CMExecutionContext.checkCancelOrTimeOut();
        ResultSet rs = stmt.executeQuery();
        // Reset to 0 so that both a missing row and a SQL NULL mean no owner.
        objectID = 0;
        if (rs.next())
        {
          objectID = rs.getInt(1);
          if (rs.wasNull())
          {
            objectID = 0;
          }
        }

        // Writes the answer back to the memo: the owner id, or -1 for none.
        if (0 != objectID) {
          getCache().CMCacheUpdateIntProperty(srcObjectID, 17, objectID);
        }
        else
        {
          getCache().CMCacheUpdateIntProperty(srcObjectID, 17, -1);
        }

        return objectID;
      }
      catch (SQLException e)
      {
        // SQL errors are logged, not thrown; the method then answers 0, the same as no owner, and
        // leaves the memo unchanged.
        CMException cmex = new CMException(e, "cmErrSQLIn", new CMException.Parm[] {
          new CMException.Parm("Location", "hasChildren") });
        CMIndications.logException(cmex);
      } finally {
        // Closing the statement also closes its result set, per JDBC.
        CMDbStoreUtil.safeCloseStatement(stmt);
      }
      return 0;
    }
    // Cached owner ids of 0 or above come straight from the memo.
    return objectID;
  }

  /**
   * Reads CMOBJECTS.CREATED for one object directly from the database, bypassing the cache.
   * Returns null when the row is missing, when the column is SQL NULL, or when a SQL error occurs
   * (the error is logged).
   */
  public Timestamp getCreationTimeObjectID(int srcObjectID)
    throws CMException
  {
    PreparedStatement stmt = null;
    try
    {
      stmt = getConnection().prepareStatement("select CREATED from CMOBJECTS where CMID=?");

      stmt.setInt(1, srcObjectID);

      ResultSet rs = stmt.executeQuery();

      if (!rs.next()) {
        return null;
      }
      Timestamp ts = rs.getTimestamp(1);
      // getTimestamp returns null for SQL NULL too, so checking wasNull here gives the same
      // result.
      if (rs.wasNull())
      {
        return null;
      }
      return ts;
    }
    catch (SQLException e)
    {
      CMException cmex = new CMException(e, "cmErrSQLIn", new CMException.Parm[] {
        new CMException.Parm("Location", "hasChildren") });
      CMIndications.logException(cmex);
    } finally {
      CMDbStoreUtil.safeCloseStatement(stmt);
    }
    return null;
  }

  /**
   * Decides whether the second step of a camid(...) query is answered by the access-manager
   * security query instead of the cache. Only steps containing wildcards qualify. If the CAMID
   * belongs to a stored account, role or group, the step qualifies only when its predicates
   * reference external-class properties and none reference internal-class ones. Any other class
   * qualifies outright, and so does a CAMID with no stored object.
   */
  private boolean isCAMQueryStep(String camid, CMStorePath path, CMStorePathStep step)
    throws CMException
  {
    if (step.TestContainsWildCards()) {
      // With deferred CAM search locking enabled, an empty cache-results array on the path decides
      // for the CAM query without looking up the object at all. A null array does not count.
      if ((AdvancedSettings.CAMSEARCHDEFERREDLOCKING) && (path.getCacheResults() != null) && (path.getCacheResults().length == 0))
      {
        return true;
      }
      // 0 means no stored object for this CAMID, which sends the step to CAM below.
      int internalObjectID = getInternalIdFromCAMID(camid);

      if (internalObjectID != 0) {
        try {
          int classID = getCache().CMCacheGetClass(internalObjectID);

          // For account, role and group objects the step's predicates decide the route.
          if ((classID == CMObjectClass.ACCOUNT.getID()) || (classID == CMObjectClass.ROLE.getID()) || (classID == CMObjectClass.GROUP.getID()))
          {
            return step.hasPredicatesReferencingExternalClass() && !step.hasPredicatesReferencingInternalClass();
          }
          return true;
        }
        catch (CMCacheException cmce)
        {
          throw new CMStoreUnexpected(cmce, "cache exception");
        }
      }
      else {
        return true;
      }
    }

    // Steps without wildcards always stay with the cache.
    return false;
  }

  /**
   * Values of burstPropCounter in update. Each RECIPIENTS or RECIPIENTSEMAIL column adds 1 for a
   * value and subtracts 1 for null, so two columns both set to null sum to -2.
   */
  private static final short BO_BOTH_PROPS_CLEARED = -2;
  /**
   * Net sum -1, as when one recipients column is set to null and no other recipients value is
   * given.
   */
  private static final short BO_ONLY_ONE_PROP_CLEARED = -1;
  /**
   * Starts or nests a read transaction and returns a handle whose release ends it. Returns null
   * when a write transaction is open, because reads then run inside it. Only the outermost level
   * opens a database transaction, and only on DBMS_DB2 or DBMS_DERBY; on other databases the
   * counter alone changes.
   */
  ReadTransactionHandle beginReadTransaction() throws CMException, SQLException { if (inTransaction())
    {
      return null;
    }
    if ((readTransactionCount_ == 0) && (
      (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) || (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY)))
    {
      getConnection().beginTransaction();
    }

    // Counts nesting so that endReadTransaction commits only when the outermost handle is
    // released. Example: two nested reads move the counter 0 → 1 → 2 → 1 → 0, and the commit
    // happens on the last step.
    readTransactionCount_ += 1;

    // The handle records its creation stack when read-transaction debugging is on.
    return new ReadTransactionHandle();
  }

  /**
   * Single-use token for one level of read transaction. release is idempotent, so releasing a
   * handle twice lowers the counter only once.
   */
  final class ReadTransactionHandle
  {
    /**
     * Set in release's finally block, even when ending the transaction throws.
     */
    private boolean released_;

    /**
     * With the CM.debugReadTrans property present, records where the handle was created so that
     * beginTransaction can list open reads in its error message.
     */
    ReadTransactionHandle()
    {
      if (CMDbStore.dbgGetReadTransStackTrace_) {
        // The outer store's map is created lazily. It is keyed by handle so release can remove the
        // entry again.
        if (CMDbStore.this.readTrans_ == null) {
          CMDbStore.this.readTrans_ = new HashMap();
        }
        CMDbStore.this.readTrans_.put(this, CMIndications.getStacktraceText_Trimmed());
      }
    }

    /**
     * Ends the read level only on the first call; the finally block marks the handle released even
     * if the commit inside endReadTransaction fails.
     */
    public void release() throws CMException, SQLException {
      try {
        if (!this.released_)
          CMDbStore.this.endReadTransaction();
      }
      finally {
        this.released_ = true;
      }

      // The debug record is removed only after endReadTransaction returned normally; an exception
      // skips this line.
      if (CMDbStore.dbgGetReadTransStackTrace_)
        CMDbStore.this.readTrans_.remove(this);
    }
  }

  /**
   * Handle-to-stack-text map, filled only when read-transaction debugging is enabled.
   */
  private HashMap readTrans_ = null;

  /**
   * Lowers the read nesting count and, on DBMS_DB2 or DBMS_DERBY, commits the connection's
   * transaction when the count reaches 0. Calling it with no read active throws
   * IllegalStateException; this includes a write transaction, where the counter is -1.
   */
  void endReadTransaction() throws CMException, SQLException {
    if (readTransactionCount_ <= 0) {
      throw new IllegalStateException("Read transaction not active");
    }

    readTransactionCount_ -= 1;

    if ((readTransactionCount_ == 0) && (
      (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) || (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY)))
    {
      CMDbConnection con = getConnection();

      // Commits only when the connection actually reports an open transaction.
      if ((con != null) && (con.inTransaction()))
        con.commitTransaction();
    }
  }

  /**
   * 0 when idle, the nesting depth (> 0) during read transactions, and -1 while a write
   * transaction from beginTransaction is open. inTransaction tests for -1, and commit and rollback
   * reset the counter to 0.
   */
  private int readTransactionCount_;

  /**
   * Temp table id used by the copy-reference methods; fetched once from the connection and kept
   * when the connection is released.
   */
  private CMDbTempTableId tempTableId;

  /**
   * Set once by the static initializer from whether the CM.debugReadTrans system property exists.
   */
  private static boolean dbgGetReadTransStackTrace_;

  /**
   * Same key that the static initializer tests; there it is written as a literal.
   */
  private static final String sDebugReadTransKey_ = "CM.debugReadTrans";

  /**
   * Lazily built owner SELECT text, shared by all instances; see getOwnerObjectID.
   */
  private static String selectOwnerStatement_ = null;

  /**
   * Store id of the /directory object. The first successful getDirectoryStoreID call fills it, and
   * all instances reuse it afterwards.
   */
  private static String m_directoryStoreID = null;

  /**
   * One row per object name for loading the cache, ordered by CMID. CMOBJECTS is inner-joined to
   * CMPOLICIES and CMOBJNAMES, so an object lacking either row is left out, and an object with
   * several names yields several rows. Column four packs the name locale as LOCALEID, plus 1 for
   * the default name, plus MAPDLOCALEID times 65536: locale 12, default, mapped to 5 gives 12 + 1
   * + 327680 = 327693. The class-dependent id is TASKID for class 39, EVENTID for class 111,
   * otherwise OBJID or else DISPATCHERPATH.
   */
  static final String stmtCacheInitSelect = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, b.OWNER from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Same columns as stmtCacheInitSelect, with two differences. Credential namespaces count as
   * present when a CMREFNOORD1 row with PROPID 9 exists, instead of testing the CREDNAMESPACES
   * column. The owner is read from CMREFNOORD2.REFCMID through an outer join instead of
   * CMOBJECTS.OWNER.
   */
  static final String stmtCacheInitSelect_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Id-based form in which each exists(...) test becomes a count(*) > 0 comparison; the result
   * columns are unchanged.
   */
  static final String stmtCacheInitSelectDB2zOS_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when (select count(*)  from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) >0 then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when (select count(*)  from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) >0 then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID, 0) end), coalesce(p2.FORMAT, 15), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Column-based form in which every LOB null test uses datalength: a value counts as set only
   * when its length is not null and at least 1, so a zero-length value is treated like NULL.
   */
  static final String stmtCacheInitSelectSybase = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, b.OWNER from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Id-based form with the same datalength tests as stmtCacheInitSelectSybase.
   */
  static final String stmtCacheInitSelectSybase_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";


    /**
     * Column-based form that uses searched CASE expressions nested in place of the simple CASE,
     * and an outer join to CMOBJPROPS1 (aliased derbyP2) in place of the correlated OBJID
     * subquery. The comments inside the concatenation name what each joined table supplies.
     */
    static final String stmtCacheInitSelectDerby =
        "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID," +
        " '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, " +
        "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), " +
        "b.DISABLED, case when b.CLASSID = 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID)" +
        " else (case when b.CLASSID = 111 then (p11.EVENTID) else coalesce(derbyP2.OBJID, d.DISPATCHERPATH) end " +
        ") end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, " +
        "(case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), " +
        "(case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, " +
        "(case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, " +
        "b.OWNER " +
        	"from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID " +
        "left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID " + //DeliveryEvent objects
        "left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID " + //Version & Locale
        "left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID " + //Deployable
        "left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID " + //MappedLocale
        "left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID " + //Burst
        "left outer join CMOBJPROPS1 derbyP2 on derbyP2.CMID=b.CMID " + //SchedulePriority 
        "left outer join CMSTOREIDS sid on sid.CMID=b.CMID" + //StoreID
        ", CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
    
    // reads the owner from the CMREFNOORD2 reference instead of the OWNER column
    static final String stmtCacheInitSelectDerby_IDBased =
        "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID," +
        " '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, " +
        "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), " +
        "b.DISABLED, case when b.CLASSID = 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID)" +
        " else (case when b.CLASSID = 111 then (p11.EVENTID) else coalesce(derbyP2.OBJID, d.DISPATCHERPATH) end " +
        ") end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, " +
        "(case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), " +
        "(case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, " +
        "(case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, " +
        "owner.REFCMID " +
            "from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID " +
        "left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID " + //DeliveryEvent objects
        "left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID " + //Version & Locale
        "left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID " + //Deployable
        "left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID " + //MappedLocale
        "left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID " + //Burst
        "left outer join CMOBJPROPS1 derbyP2 on derbyP2.CMID=b.CMID " + //SchedulePriority 
        "left outer join CMSTOREIDS sid on sid.CMID=b.CMID " + //StoreID
        "left outer join CMREFNOORD2 owner on owner.CMID=b.CMID" + //Owner
        ", CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * Class id and name pairs, which initializeCache passes to CMCacheInitReferenceTable;
     * initializeCache issues the same text as a literal.
     */
    static final String stmtCacheInitClassTableSelect = "select CLASSID, NAME FROM CMCLASSES ORDER BY CLASSID";
    
    /**
     * Reads an inclusive CMID range in two UNION halves: the sixth column is 0 for objects whose
     * POLICIES is NULL and 1 otherwise, and the seventh is always 0. The range is bound twice, as
     * parameters 1-2 and 3-4, and UNION also removes duplicate rows.
     */
    static final String stmtCacheGetObjects = 
        "select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 0, 0, b.DISABLED " +
        "from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NULL " +
        "AND b.CMID >= ? AND b.CMID <= ? " + 
        "UNION " +
        "select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p " +
        "WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL " +
        " AND b.CMID >= ? AND b.CMID <= ? " +
        "ORDER BY b.CMID";

    /**
     * Same column shape filtered by parent id PCMID; the parent is bound as both parameter 1 and
     * parameter 2.
     */
    static final String stmtCacheGetChildren = 
        "select b.CMID, b.PCMID, b.NAME, b.CLASSID,'', 0, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p " +
        "WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.PCMID = ? " +
        "UNION " +
        "select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p " +
        "WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL AND b.PCMID = ? " +
        "ORDER BY b.CMID";
            
    /**
     * Prefix completed by a generated CMID bind list in getPolicies, which passes the same text as
     * a literal.
     */
    static final String stmtGetPoliciesBegin = 
        "select CMID, POLICIES from CMPOLICIES WHERE ";
    static final String stmtGetPoliciesEnd = " ORDER BY CMID";

    /**
     * Single-object policy read; getPolicy binds one id into the IN list.
     */
    static final String stmtGetPoliciesOfOneObject = "select CMID, POLICIES from CMPOLICIES WHERE CMID IN (?)";
    
    /**
     * Largest object id, used by getMaximumCMID to choose between plain and ranged cache loading.
     */
    static final String stmtGetMaximiumObjectID =  "select max(CMID) from CMOBJECTS";

    /**
     * Obtained lazily from CMDbStoreFactory by getConnection and handed back by release or
     * releaseICMDbConnection. Write paths use the field directly; they run only inside a
     * transaction, and beginTransaction has called getConnection.
     */
    private CMDbConnection connection_;
       
    /**
     * Built on the first getCache call from the metadata factory, possibly wrapped in a proxy.
     * release drops the reference, and the next getCache builds a new one.
     */
    private CMCache cache_;
    
    /**
     * Forwards with skipObjects and maxObjects both set to -1.
     */
    public CMStoreQueryResults executeQuery(CMStorePath context, CMProperty properties[], OrderByField orderBy[], int operation, int permissions, List<String> extraPermission, boolean sqlChunkingHint) throws CMException
    {           
        CMStoreQueryResults results = null;
        try
        {           
            results = executeQuery(context, properties, orderBy, operation, permissions, extraPermission, -1, -1, sqlChunkingHint);        
        }
        finally
        {
        }       
        return results;
    }

    /**
     * Casts the path interface to CMStorePath, so callers must pass a CMStorePath implementation.
     * Paging stays at -1 and the chunking hint is off.
     */
    public CMStoreQueryResults executeQuery(ICMStorePath context, CMProperty properties[], OrderByField orderBy[], int operation, int permissions, List<String> extraPermission) throws CMException
    {           
        return executeQuery((CMStorePath) context, properties, orderBy, operation, permissions, extraPermission, false);
    }

    /**
     * Same cast with caller-supplied paging and the chunking hint off.
     */
    public CMStoreQueryResults executeQuery(ICMStorePath context, CMProperty properties[], OrderByField orderBy[], int operation, int permissions, List<String> extraPermission, int skipObjects, int maxObjects) throws CMException
    {
        return executeQuery((CMStorePath) context, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects, false);           
    }



  /* global and static data */
  static private boolean g_bLogExecuteCalls_ = false;

  /* interface methods */

  public CMStoreQueryResults executeQuery(CMStorePath context,
                                          CMProperty[] properties,
                                          OrderByField[] orderBy,
                                          int operation,
                                          int permissions,
                                          List<String> extraPermission,
                                          int skipObjects,
                                          int maxObjects,
                                          boolean sqlChunkingHint
                                         )
  throws CMException
  {

    // Main query entry. A union path is handed whole to executeCompoundQuery before any locking or
    // tracing here. Otherwise the routes are tried in order, each returning its own result class:
    // the '~~' session folder, a node-set function on the first step, a wildcard step under the
    // directory root, and finally a plain cache query.
    if (context.isUnion())
    {
      return (executeCompoundQuery (context, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects));
    }

    // A negative flag means the caller chose no lock usage, so one is derived from the operation.
    if (context.getLockManagerUsageFlag() < 0)
    {// not pre-determined based on operation
      CMDbStoreLockUtil.setContextLockUsage(context, operation);
    }
    // Make sure this thread has not been selected to be cancelled or
    // has not already timed out
    CMExecutionContext.checkCancelOrTimeOut();
    // Assigned only by the plain cache route; every other route returns its own result directly.
    CMDbStoreCacheQueryResults results;

    // Everything below runs with proxy creation suppressed and the query perf counter started. The
    // finally block at the end re-enables proxies and stops the counter on every return and every
    // exception.
    try
    {
    // PERM_LOCK: obtain the locks through the lock manager
    if ((permissions & CMStore.PERM_LOCK) != 0)
    {
      // PERM_LOCK replaces the derived lock usage with 10 and takes the locks now, before the
      // cache is read.
      context.setLockManagerUsageFlag(10);
      getLockManager().requestLocks(context);
    }
    
    // While this query runs, proxyCreationEnabled reports false, so createSecurityProxyObject
    // creates no proxies as a side effect of reading.
    CMExecutionContext.get().suppressProxyCreation();
    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER,"query");
    // g_bLogExecuteCalls_ is switched on during initialization when the cmTrcExecuteQuery message
    // is enabled.
    if (g_bLogExecuteCalls_)
    {
      StringBuffer properitesBuf = new StringBuffer();
      if (properties != null)
        for (int i = 0; i < properties .length; i++)
        {
          properitesBuf.append(properties[i].getName());
          properitesBuf.append(" ");
        }
      CMIndications.CMTrace("cmTrcExecuteQuery",
                new CMException.Parm("Query",context.getOriginalPath()),
                new CMException.Parm("Props",properitesBuf.toString()));
    }

    // TODO:  support camid() function in compounds
    // for now, function can only be evaluated on first step as a stepValue
    if (context.isUnion())
    {
      for (int i = 0; i < context.size(); i++)
      {
        CMStorePath query = (CMStorePath) context.compoundPathElementAt (i);
        CMConstants.FunctionDef function = null;
        if (query.size() > 0 &&
            (function = query.stepAt (0).getNodeSetFunction()) != null &&
            function == CMConstants.FUNC_CAMID_DEF)
        {
          // get camid from QUERY
        }
      }

      return (null);
    }

    // The '~~' path names the current user's session object; when a passport is present it is
    // answered by CMDbStoreSessionQueryResults rather than a path walk.
    if (operation == CMStore.OP_QUERY && context.getOriginalPath().equals("~~") &&
        CMExecutionContext.get().getAccManPassportID() != null)
    {
      try
      {
        return new CMDbStoreSessionQueryResults (this, context, properties);
      }
      catch ( CMCacheException e )
      {
        throw new CMStoreUnexpected(e,"cmStoreUnexpected");
      }
      catch ( CMCacheAccessDenied e )
      {
        // If the conversion returns instead of throwing, control continues with the steps below.
        CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
      }
    }

    // Done before numSteps is taken, so all the checks below see the resolved path.
    context.ResolveCurrentUserSteps(true);
    int numSteps = context.size();
    // numSteps may be 0. firstStep is then null, and both the function dispatch and the
    // directory-namespace route are skipped.
    CMStorePathStep firstStep = numSteps > 0 ? context.stepAt(0) : null;
    CMConstants.FunctionDef function = null;
    if (firstStep != null &&
        (function = firstStep.getNodeSetFunction()) != null)
    {
      // plugin nodeset functions take precedence
      NodeSetFunction newFunction = (NodeSetFunction)getSearchPathFunction(function.getName());

      // A plugin registered under the function's name takes over the whole query, paging included.
      // Note that the plugin receives maxObjects before skipObjects in its argument list.
      if (newFunction != null)
      {
        CMStoreQueryResults nsfResults = newFunction.execute(this,
                                                             firstStep,
                                                             context,
                                                             properties,
                                                             orderBy,
                                                             operation,
                                                             permissions,
                                                             extraPermission,
                                                             maxObjects,
                                                             skipObjects);
        return ( nsfResults );

      }
      // For spec. functions
      else if (function == CMConstants.FUNC_CAMID_DEF)
      {
        // camid('x'): the literal CAMID is the first expression of the first argument. With no
        // arguments CAMID stays null, no result is returned here, and the query continues with the
        // directory-namespace check and the plain cache route.
        String CAMID = null;
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        if (parsedFunc.args.size() > 0)
        {
          CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
          CMStorePredicateStringLiteral  camidLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get(0);
          CAMID = camidLiteral.literal;
        }
        if (CAMID != null )
        {
          // An external CAMID is answered by CAM when all of these hold: the caller did not set
          // PERM_NOACCMAN, there is a passport, the operation is a plain query, and the path is
          // either camid(...) alone or camid(...) followed by one step that isCAMQueryStep
          // accepts.
          if (CMCAMIDHelper.CAMIDIsExternal(CAMID))
          {
            String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(CAMID);
            if ((permissions & CMStore.PERM_NOACCMAN) == 0 &&
                (
                  (numSteps == 1) ||
                  ((numSteps == 2) && isCAMQueryStep (CAMID, context, context.stepAt (1)))
                ) &&
                operation == CMStore.OP_QUERY &&
                CMExecutionContext.get().getAccManPassportID() != null)
            {
              return new CMDbStoreSecurityQueryResults(this, context,
                                         properties, orderBy,
                                         permissions,
                                         CMExecutionContext.get().getAccManPassportID(),
                                         extraPermission,
                                         skipObjects, maxObjects );
            }

            // Otherwise the CAMID is looked up among stored proxies below its namespace, and the
            // original steps from index 1 are appended so they run relative to that proxy. Locks
            // were already handled for the original path, so the new path is marked as having
            // them.
            CMStoreXPath newPath = new CMStoreXPath("/directory/namespace[@id="
                                    +CMStoreXPath.attributeQuoteString(namespaceID)
                                    +"]//*[@id='"
                                    +CMStoreXPath.attributeEncodeString(CAMID,'\'')
                                    +"']", context.getLockManagerUsageFlag());

            newPath.append(context, 1);
            newPath.setLocksHaveBeenObtained();
            try
            {
              results = new CMDbStoreCacheQueryResults(this,
                                                       newPath,
                                                       properties,
                                                       orderBy,
                                                       operation,
                                                       permissions,
                                                       CMExecutionContext.get().getAccManPassportID(),
                                                       extraPermission);
              return(results);
            }
            catch ( CMCacheException e )
            {
              throw new CMStoreUnexpected(e,"cmStoreUnexpected");
            }
            catch ( CMCacheAccessDenied e )
            {
              // If the conversion does not throw, control falls out of the camid branch into the
              // later routes.
              CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
            }

          }
          else // an internal CAMID
          {
            CMStoreXPath newPath = null;
            String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(CAMID);

            try
            {
              // Internal CAMIDs start with ':'. Fixed CAMIDs skip this block and use the namespace
              // search built below. A '::' CAMID carries an object id that is checked against the
              // cache directly.
              if (CAMID.startsWith(":") && !CMCAMIDHelper.isFixedCAMID(CAMID))
              {
                if (CAMID.startsWith("::"))
                {
                  int object_id = CMCAMIDHelper.objectIdFromInternalCAMID(CAMID);
                  // An object id of 0 or less skips the direct lookup and falls through to
                  // NorbeviaNSPathFromCAMID.
                  if (object_id > 0 )
                  {
                    // The id is accepted only if that object's security reference is exactly
                    // CAMID("<the same CAMID>"). An id that now belongs to an object with another
                    // reference gives an empty result, not a different object.
                    String ref = getCache().CMCacheGetSecurityReference(object_id);
                    if (ref != null && ref.equals("CAMID(\"" + CAMID + "\")"))
                    {
                      int[] objectID = { object_id };
                      CMDbStoreCacheQueryResults results1 = new CMDbStoreCacheQueryResults(this,
                                                                  objectID,
                                                                 context,
                                                                 properties,
                                                                 orderBy,
                                                                 operation,
                                                                 permissions,
                                                                 CMExecutionContext.get().getAccManPassportID(),
                                                                 extraPermission);
                      results1.setIsMembershipQuery();
                      return(results1);
                    }
                    else
                    {
                      // An empty initial-object array gives a valid result set with no rows rather
                      // than null.
                      int[] initialObject = new int[0];
                      return (new CMDbStoreCacheQueryResults(this,
                                                             initialObject,
                                                             context,
                                                             properties,
                                                             orderBy,
                                                             operation,
                                                             permissions,
                                                             CMExecutionContext.get().getAccManPassportID(),
                                                             extraPermission));
                    }
                  }
                }
              
                // Other ':' CAMIDs, and '::' CAMIDs whose encoded id is 0 or less, are turned into
                // a path by the helper; this path replaces the namespace search built below.
                String norbeviaNSPath = CMCAMIDHelper.NorbeviaNSPathFromCAMID(CAMID);
                newPath = new CMStoreXPath(norbeviaNSPath, context.getLockManagerUsageFlag());
              }

              // Reached for fixed CAMIDs and for CAMIDs not starting with ':'. Unlike the external
              // case, the namespace step here matches any class ('*') with the namespace id.
              if (newPath == null)
              {
                newPath = new CMStoreXPath("/directory/*[@id="
                                        +CMStoreXPath.attributeQuoteString(namespaceID)
                                        +"]//*[@id='"
                                        +CMStoreXPath.attributeEncodeString(CAMID,'\'')
                                        +"']", context.getLockManagerUsageFlag());
              }

              // As in the external case, steps from index 1 are appended and the locks are treated
              // as already obtained.
              newPath.append(context, 1);
              newPath.setLocksHaveBeenObtained();
              results = new CMDbStoreCacheQueryResults(this, newPath,
                                           properties, orderBy, operation, permissions,
                                           CMExecutionContext.get().getAccManPassportID(),
                                           extraPermission);
              return (results);
            }
            catch ( CMCacheException e )
            {
              throw new CMStoreUnexpected(e,"cmStoreUnexpected");
            }
            catch ( CMCacheAccessDenied e )
            {
              CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
            }
          }
        }
      }
      else if (function == CMConstants.FUNC_IDENTITYOBJECTS_DEF)
      {
        // identityObjects() always goes to the security query results, which read the predicate
        // arguments themselves.
        return new CMDbStoreSecurityQueryResults(this, context, properties,
                                                 orderBy,
                                                 permissions,
                                                 CMExecutionContext.get().getAccManPassportID(),
                                                 extraPermission);
      }
      else if (function  == CMConstants.FUNC_ID_DEF)
      {
        // id(n): the integer literal is used as the object id as is, and
        // CMDbStoreCacheQueryResults evaluates the rest of the context from that object.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        CMStorePathFunctionArgument idArg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
        CMStorePredicateInteger idExpr = (CMStorePredicateInteger)idArg.PredicateExpressions.get(0);
          
        int[] objectID = { idExpr.digit };
        try
        {
          return new CMDbStoreCacheQueryResults(this,
                                                objectID,
                                                context,
                                                properties,
                                                orderBy,
                                                operation,
                                                permissions,
                                                CMExecutionContext.get().getAccManPassportID(),
                                                extraPermission);
        }

        catch ( CMCacheAccessDenied ex )
        {
          CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), ex);
        }
      catch ( CMCacheException ex )
      {
          throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
      }

      }
      else if (function == CMConstants.FUNC_MEMBERSHIP_DEF)
      {
        // membership(...) is handed entirely to CMDbStoreMembership, which parses its own
        // arguments.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        return CMDbStoreMembership.execute(parsedFunc, this, properties, orderBy, operation,
                                           permissions, extraPermission);
      }
      else if (function == CMConstants.FUNC_DATASRCSIGNON_DEF)
      {
        // dataSourceSignon(path): the argument path is evaluated, only its dataSource objects are
        // kept as start objects, and CMDbStoreDataSourceQueryResults walks from them. With no path
        // argument the result is built from no start objects and the full context.
        try 
        {
          // datasources must be children of the norbevia namespace
          CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
          CMStorePath newContext = null;
          if (parsedFunc.args.size() > 0)
          {
            Object arg = parsedFunc.args.get(0);
            // Only an argument whose class is exactly CMStoreXPath is used; any other argument
            // leaves newContext null.
            if (arg.getClass() == CMStoreXPath.class)
            {
              newContext = (CMStorePath)arg;
            }
          }

          if (newContext == null)
          {
            return new CMDbStoreDataSourceQueryResults(null, 0, this, context, properties, orderBy, operation,
                                                       permissions,
                                                       CMExecutionContext.get().getAccManPassportID(),
                                                       extraPermission);

          }
          // The argument path's CAM query text decides whether it is evaluated at all; a path not
          // accepted by the prefix test below returns null.
          String sCAMQuery = newContext.getCAMQuery();
          // A plain text prefix test: only camid(':') in either quoting, or the norbevia namespace
          // selected by name in either quoting, is accepted. Any other spelling, e.g. reordered
          // predicates, returns null.
          if (sCAMQuery.startsWith("CAMID(\":\")") ||
              sCAMQuery.startsWith("CAMID(':')") ||
              // check for simple pattern matching on norbevia namespace
              sCAMQuery.startsWith("/directory/*[@objectClass='namespace'][@name=\"cognos\"]/") ||
              sCAMQuery.startsWith("/directory/*[@objectClass='namespace'][@name='cognos']/"))
          {
            CMStoreQueryResults queryResults = null;
            try
            {
              // A recursive call evaluates the argument path with the caller's properties,
              // permissions and paging.
              queryResults = executeQuery(newContext, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects);

              // determine the starting objects
              if (queryResults != null && queryResults.next())
              {
                int numObjects = 0;
                CMIntList start_objects = new CMIntList();
                do
                {
                  if (queryResults.getObjectClass() == CMObjectClass.DATASOURCE)
                  {
                    start_objects.add(queryResults.getObjectID());
                    numObjects++;
                  }
                } while ( queryResults.next() );
                
                if (numObjects == 0)
                {
                  return null;
                }
                else
                {
                  return(new CMDbStoreDataSourceQueryResults(start_objects.toArray(), numObjects, this, context, properties, orderBy, operation,
                                                             permissions,
                             CMExecutionContext.get().getAccManPassportID(),
                             extraPermission));
                }
              }
              return null;
            }
            finally
            {
              CMQueryUtils.safeQueryResultsRelease(queryResults);
            }
          }
          return null;
        }
        catch ( CMCacheException e )
        {
          throw new CMStoreUnexpected(e,"cmStoreUnexpected");
        }
        catch ( CMCacheAccessDenied e )
        {
          CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
        }
      }
      else if (function == CMConstants.FUNC_DEFAULTOUTPUT_DEF)
      {
        // defaultOutput(path[, format, locale]) finds the default output of the object at path.
        // The optional hints temporarily replace the FORMAT and CONTENTLOCALE preferences of the
        // execution context, and the finally block restores only the ones changed.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        if (parsedFunc.args.size() > 0)
        {
          CMStorePath arg = (CMStorePath)parsedFunc.args.get(0);
          String formatPref = null;
          String localePref = null;
          boolean formatSet = false;
          boolean localeSet = false;
          try
          {
            // Both hints are read only when at least three arguments exist; a format hint on its
            // own is ignored.
            if (parsedFunc.args.size() > 2)
            {
              CMExecutionContext xContext = CMExecutionContext.get();
              // toString keeps the argument's quotes, which substring strips: "'x1'" becomes "x1".
              // The length > 2 test skips an empty quoted value.
              String formatHint = parsedFunc.args.get(1).toString();
              if (formatHint != null && formatHint.length() > 2)
              {
                formatHint = formatHint.substring(1,formatHint.length()-1);
                CMDbProperty propFormat = (CMDbProperty)CMProperty.FORMAT;
                // A format name with no enum id (-1) is ignored and the preference stays as it
                // was.
                if (propFormat.getEnumID(formatHint) != -1)
                {
                 formatPref = xContext.getPreference(CMPreference.FORMAT);
                 xContext.setPreference(CMPreference.FORMAT, formatHint);
                 formatSet = true;
                }
              }

            
              String localeHint = parsedFunc.args.get(2).toString();
              if (localeHint != null && localeHint.length() > 2)
              {
                localeHint = localeHint.substring(1,localeHint.length()-1);
                try {
                  ICCLConfiguration oConfig = CMConfiguration.getCCLConfig();
                  // The locale is normalized and, if it is not a valid content locale, mapped to
                  // one. A configuration error leaves the preference untouched and localeSet
                  // false.
                  localeHint = oConfig.normalizeLocale(localeHint);
                  if (!oConfig.validateContentLocale(localeHint))
                    localeHint = oConfig.mapContentLocale(localeHint, false);
                  localePref = xContext.getPreference(CMPreference.CONTENTLOCALE);
                  xContext.setPreference(CMPreference.CONTENTLOCALE, localeHint);
                  localeSet = true;
                } catch (CCLConfigurationException e) {}
              }
            }

            // With no further steps, the default output itself is the result.
            if (numSteps == 1)
            {
              return (new CMDbStoreDefaultOutputResults(this, arg, properties, operation, permissions, extraPermission, new int[0]));
            }

            CMDbStoreDefaultOutputResults defOutResults = null;
            // get the object id of the target for patching context later
            try
            {
              defOutResults = new CMDbStoreDefaultOutputResults(this, arg, null, 0, 0, null, new int[0]);
              if (defOutResults.next())
              {
                int[] initialObject = new int[1];
                initialObject[0] = defOutResults.getObjectID();
                CMStoreXPath defOutPath = new CMStoreXPath( "/*" );
                defOutPath.append(context, 1);
                return(new CMDbStoreCacheQueryResults(this,
                                                      initialObject,
                                                      defOutPath,
                                                      properties,
                                                      orderBy,
                                                      operation,
                                                      permissions,
                                                      CMExecutionContext.get().getAccManPassportID(),
                                                      extraPermission));            
              }
              else
              {
                // No default output gives an empty result, not null.
                int[] initialObject = new int[0];
                return(new CMDbStoreCacheQueryResults(this,
                                                      initialObject,
                                                      context,
                                                      properties,
                                                      orderBy,
                                                      operation,
                                                      permissions,
                                                      CMExecutionContext.get().getAccManPassportID(),
                                                      extraPermission));         
              }
            }
            catch ( CMCacheAccessDenied e )
            {
            }
            finally
            {
              // An access denial while resolving the target is swallowed, and after the finally
              // blocks the query continues with the later routes.
              if (defOutResults != null)
              {
                defOutResults.release();
              }
            }
          }
          finally
          {
            // Only preferences that were changed are put back, also when they had no value before.
            if (formatSet)
            {
              CMExecutionContext.get().setPreference(CMPreference.FORMAT, formatPref);
            }
            if (localeSet)
            {
              CMExecutionContext.get().setPreference(CMPreference.CONTENTLOCALE, localePref);
            }
          }
        }
      }
      else if (function == CMConstants.FUNC_URLID_DEF)
      {
        // urlID(...) decoding and its validity checks are in executeURLIDFunction.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        return (executeURLIDFunction (parsedFunc, context, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects));
      }
      else if (function == CMConstants.FUNC_EXPANDREFERENCES_DEF)
      {
        try
        {
          // expandReferences(...) is evaluated by ExpandReferences with the full context.
          return (ExpandReferences.execute(this, context, properties, orderBy, operation, permissions, extraPermission));
        }
        catch ( CMCacheException e )
        {
          throw new CMStoreUnexpected(e,"cmStoreUnexpected");
        }
        catch ( CMCacheAccessDenied e )
        {
          CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
        }
      }

    }

    // handle access to objects in namespaces under the directory root
    // (e.g., /directory/<namespace>/folder).
    if (operation == CMStore.OP_QUERY && numSteps > 1 && !firstStep.isDescendant() &&
        CMExecutionContext.get().getAccManPassportID() != null   && !context.getOriginalPath().startsWith("~") && context.getOriginalPath().indexOf("@id=") < 0)
    {
      // Reached for plain queries with at least two steps, a child (not descendant) first step, a
      // passport, and a path that neither starts with '~' nor contains '@id='. rootPath, from
      // getParent(1), must resolve to the directory object for the route to continue.
      CMStorePath rootPath = context.getParent(1);
      // The flag is copied so this lookup does not ask for locks a second time.
      if (context.getLocksHaveBeenObtained()) rootPath.setLocksHaveBeenObtained();
      int rootObjectID = -1;
      try
      {
        // rootObjectID stays -1 when the path does not resolve to exactly one object.
        rootObjectID = getObjectID(rootPath);
      }
      catch ( CMStoreObjectNotFound e )
      {
      }
      if (rootObjectID != -1)
      {
        int objClassID = -1;
        try
        {
          // A cache error leaves objClassID at -1, which skips the route.
          objClassID = getCache().CMCacheGetClass(rootObjectID);

        }
        catch ( CMCacheException ex )
        {
        }
        // Static requests never take this route.
        if (objClassID == CMObjectClass.DIRECTORY.getID() &&
            !CMExecutionContext.get().executingStaticRequest())
        {
          CMStorePathStep step = context.stepAt(1);
          // Only a wildcard second step is handled. With exactly two steps the cache lists the
          // directory's children, which also tests that the user can read the directory. Longer
          // paths are redirected to the namespace's CAMID.
          if (step.TestContainsWildCards() && !step.isDescendant() && operation == CMStore.OP_QUERY)
          {
            if (context.size() == 2 && operation == CMStore.OP_QUERY)
            {
              // test if user can read this directory
              try
              {
                return new CMDbStoreCacheQueryResults(this, context,
                                           properties, orderBy, operation,
                                           permissions,
                                           CMExecutionContext.get().getAccManPassportID(),
                                           extraPermission);
              }
              catch ( CMCacheException e )
              {
                throw new CMStoreUnexpected(e,"cmStoreUnexpected");
              }
              catch ( CMCacheAccessDenied e )
              {
                CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
              }
            }
            else
            {
            // The namespace is looked up from context.getSubpath(2); anything other than exactly
            // one match ends with cmBadNamespaceSelection.
            CMStorePath namespace_path = new CMStoreXPath(context.getSubpath(2),context.getLockManagerUsageFlag());
            if (context.getLocksHaveBeenObtained()) namespace_path.setLocksHaveBeenObtained();            
            int namespace_id;
            try
            {       
              namespace_id = getObjectID(namespace_path);
              try
              {
                // Locale 0 is the only search locale passed, and the name read here is then used
                // as the namespace CAMID.
                int[] cacheLocales = new int[1];
                cacheLocales[0] = 0;
                String sCAMID = getCache().CMCacheGetName(namespace_id, cacheLocales);

                // The ':' namespace is skipped; its objects fall through to the plain cache route.
                if (!sCAMID.equalsIgnoreCase(":"))
                {
                // The remaining steps from index 2 are appended to CAMID("<name>"), so a path of
                // the form /directory/<ns>/x becomes CAMID("<ns>")/x before it goes to the
                // security query.
                String sCAMIDPath = "CAMID(\"" + sCAMID + "\")";

                // TODO: hierarchy, as it is now it would not trim to leaf of
                // hierarchy if belong is a hierarchy

                namespace_path = new CMStoreXPath(sCAMIDPath);
                namespace_path.append(context, 2);

                // the security part is taken care in the query
                return new CMDbStoreSecurityQueryResults(this, namespace_path, properties,
                                           orderBy,
                                           permissions,
                                           CMExecutionContext.get().getAccManPassportID(),
                                           extraPermission,
                                           skipObjects, maxObjects );
                }

              }
              catch ( CMCacheException ex )
              {
              }

            }
            catch ( CMStoreObjectNotFound e )
            {
              throw new CMException("cmBadNamespaceSelection");
            }
            }
          }
        }
      }
    }

    // a deployment query is queried as a plain query
    if (operation == CMStore.OP_DEPLOYMENTQUERY)
      operation = CMStore.OP_QUERY;


    // otherwise ask the cache the normal way...

    try
    {
      // Default route: the cache evaluates the whole path with the caller's operation, permissions
      // and passport.
      results = new CMDbStoreCacheQueryResults ( this,
                                       context,
                                       properties,
                                       orderBy,
                                       operation,
                                       permissions,
                                       CMExecutionContext.get().getAccManPassportID(),
                                       extraPermission );
    }
    catch ( CMCacheException e )
    {
      throw new CMStoreUnexpected(e,"cmStoreUnexpected");
    }
    catch ( CMCacheAccessDenied e )
    {
      CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
      // Null when the access denial is converted without throwing.
      return(null);
    }
    }
    finally
    {
      // Runs for every route above, early returns included, so proxy creation is always switched
      // back on.
      CMExecutionContext.get().enableProxyCreation();
      CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER,"query");
    }
    return(results);
  }



  /**
   * Execute a query (using object ids)
   */
  public CMStoreQueryResults executeQuery(int[] object_ids,
                                          CMProperty[] properties,
                                          OrderByField[] orderBy,
                                          int operation,
                                          int permissions,
                                          List<String> extraPermission)
  throws CMException
  {
    // Delegates with no path, so only the given objects, with their properties, make up the
    // results.
    return(executeQuery( object_ids, properties, null, orderBy, operation,
                              permissions, extraPermission ));
  }

  /**
   * Execute a query given as a search path string
   */
  public CMStoreQueryResults executeQuery(String path, CMProperty[] properties, OrderByField[] orderBy, int operation,
                                          int permissions, List<String> extraPermission) throws CMException
  {
    // The string is parsed into a path first; parse errors propagate to the caller.
    return executeQuery(CMStoreXPath.parse(path), properties, orderBy, operation, permissions, extraPermission);
  }

  /**
   * Execute a query (using store ids), resolved to object ids through the cache
   */
  public CMStoreQueryResults executeQuery(Collection<InternalStoreId> storeIds, CMProperty[] properties, OrderByField[] orderBy,
                                          int operation, int permissions, List<String> extraPermission) throws CMException
  {
    // The cache maps store ids to object ids before the object-id query runs.
    return executeQuery(getCache().resolveStoreIDs(storeIds), properties, orderBy, operation, permissions, extraPermission);
  }


  /**
   * Shared event manager: delete2 and update register each changed object with it and queue its
   * notification table as a transaction action when a registration is accepted.
   */
  private EventNotificationManager eventMgr_ = EventNotificationManager.getInstance();
  /**
   * Builds the notification builders and notification transaction actions used by add, update and
   * delete.
   */
  private final DbStoreModule module_ = new DbStoreModule();

	//! [in] object_ids - Array of object ID's to add to results.  Can be null if an object_id is specified in the query.
	//! [in] properties - Array of properties to return.
	//! [in] query - Object target is base object used for select
	//! [in] orderBy - Array of OrderByField objects specifing how the results should be sorted.
	//! [in] operation - operation to perform on object_ids and the objects found in the query
	//! [in] permissions - permission to filter by.
	//! [in] extraPermission - list of extra permission needed.
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults executeQuery(int[] object_ids, CMProperty[] properties, CMStorePath query, OrderByField[] orderBy, int operation, 
                                          int permissions, List<String> extraPermission) throws CMException
  {
    // Checked before the cache is touched, as in the path-based query.
    CMExecutionContext.checkCancelOrTimeOut();
    if (g_bLogExecuteCalls_)
    {
      StringBuffer objectsBuf = new StringBuffer();
      objectsBuf.append("Object ID's -");
      if(object_ids != null){
        for(int i=0; i< object_ids.length; i++){
          objectsBuf.append(Integer.toString(object_ids[i])); objectsBuf.append(" ");
        }
      }
      StringBuffer properitesBuf = new StringBuffer();
      if(properties != null){
        for(int i=0; i< properties.length; i++){
          properitesBuf.append(properties[i].getName()); properitesBuf.append(" ");
        }
      }
      CMIndications.CMTrace("cmTrcExecuteQuery", new CMException.Parm("Query", objectsBuf.toString()), new CMException.Parm("Props", properitesBuf.toString()));
    }
    try
    {
      CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER, "query");

      // query may be null, in which case object_ids alone define the results.
      return new CMDbStoreCacheQueryResults(this, object_ids, query, properties, orderBy, operation, permissions,
        CMExecutionContext.get().getAccManPassportID(), extraPermission);
    } catch (CMCacheException e) {
      throw new CMStoreUnexpected(e, "cmStoreUnexpected");
    } catch (CMCacheAccessDenied e) {
      CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
    }
    finally
    {
      CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER, "query");
    }
    // Reached only when an access denial is converted without throwing.
    return null;
  }

  /**
   * Executes the compound query.
   * Union queries are made up of several individual queries. The results of each
   * query is a subset of objects matching the overall union filter.
   * If the query specifies an order by, then the result set needs some special processing.
   *
   * If there is no order by, then we just chain the query results to allow uninterrupted paging.
   *
   * @throws com.norbevia.cm.server.CMException 
   */
  public CMStoreQueryResults executeCompoundQuery(CMStorePath query, CMProperty[]  properties, OrderByField[] orderBy,
                                                  int operation, int permissions, List<String> extraPermission,
                                                  int skipObjects, int maxObjects) throws CMException
  {
    // Holds one result per union member. With an order-by the complex results class is used, which
    // receives the order fields; without one the results are simply chained.
    CMStoreCompoundResults compound_results = null;

    boolean bSort = (orderBy != null);

    if (bSort) {
      compound_results = new CMDbStoreMultiCacheComplexQueryResults(this, orderBy);
    } else {
      compound_results = new CMStoreMultiQueryResults(this);
    }

    List searchPaths = query.getUnion();
    for (int i = 0; i < searchPaths.size(); i++) {
      CMStorePath path = (CMStorePath) searchPaths.get(i);

      CMExecutionContext.checkCancelOrTimeOut();
      // Each member runs with operation 0 instead of the caller's operation, and each receives the
      // same skip and max values.
      CMStoreQueryResults r = executeQuery(path, properties, orderBy, 0, permissions, extraPermission, skipObjects, maxObjects);
      compound_results.add(path, r);
    }
    // Finishes the compound result after the last member is added and before it is returned.
    compound_results.fixate();

    return compound_results;
  }

	//! [in] parentPath - CMStorePath specifying where to add the new object.
	//! [in] name - Name for the new object
	//! [in] objectClass - Object class for the new object
	//! [in] properties - Properties to map to propValues
	//! [in] propValues - Property values for the new object
  //! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults addObject(CMStorePath parentPath, CMBasePropertyValue name,
                                       CMObjectClass objectClass, List<CMProperty> properties, List<Object> propValues) throws CMException
	{           
    // Write operation: an open transaction is required.
    if(inTransaction()==false)
      throw new IllegalStateException("addObject must be called from within a transaction");

		// Query the parent path in the cache to get pid
		CMCacheQueryInstance query = null;
		int pid;

		try 
		{
      CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");      

      String passPortID = null;
      CMExecutionContext currentContext = CMExecutionContext.get();
      // The passport is handed to the cache only when the context demands an access check;
      // otherwise newAccessMan receives null.
      if(currentContext.requireAccessCheck())
        passPortID = currentContext.getAccManPassportID();

      CMExecutionContext.checkCancelOrTimeOut();
      // The parent path must resolve to exactly one object: none throws CMStoreObjectNotFound, and
      // more than one throws CMStoreUnexpected.
      query = getCache().executeQuery(parentPath, 1, getCache().newAccessMan(passPortID));

			if (query.count() == 0)
				throw new CMStoreObjectNotFound(CMQueryUtils.getPath(this,parentPath));

			if (query.count() > 1)
				throw new CMStoreUnexpected(null, "cmStoreUnexpectedParentPathOver1");
			
		    pid = query.resultObjects()[0];

		} catch (CMCacheException e) {
		    throw new CMStoreUnexpected(e, "cmStoreUnexpectedNoParentInCache");
		} catch (CMCacheAccessDenied e) {
        CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
        // Null when the denial is converted without throwing.
        return null;
    } finally {
			try {
				if (query != null)
					query.release();
			} catch (CMCacheException e) {}
		}

    CMExecutionContext.checkCancelOrTimeOut();
    // The new object is created with name uniqueness checked among its siblings.
    return createObject(pid, name, objectClass, properties, propValues);
	}

	//! [in] pid - Parent object ID specifying where to add the new object.
	//! [in] name - Name for the new object
	//! [in] objectClass - Object class for the new object
	//! [in] properties - Properties to map to propValues
	//! [in] propValues - Property values for the new object
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults addObject(int pid, CMBasePropertyValue name,
                                       CMObjectClass objectClass, List<CMProperty> properties, List<Object> propValues) throws CMException 
	{
    // No transaction check here; createObject throws IllegalStateException itself when none is
    // open.
    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");
		return createObject(pid, name, objectClass, properties, propValues);
	}

  // The context holds notification parameters; the store itself reads none of them.
  public CMStoreQueryResults addObject(int pid, CMBasePropertyValue name,
                                       CMObjectClass objectClass, List<CMProperty> properties, List<Object> propValues, Map<String, Object> context) throws CMException
  {
    // Forwards to the five-argument form; the context map is dropped.
    return addObject(pid, name, objectClass, properties, propValues);
  }

	//! [in] pid - Parent object ID specifying where to add the new object.
	//! [in] name - Name for the new object
	//! [in] objectClass - Object class for the new object
	//! [in] properties - Properties to map to propValues
	//! [in] propValues - Property values for the new object
	//! [in] checkNameUniqueness - If set to false no name checking will be done.
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults or null if a failure.
  //! [throws] CMException
  public CMStoreQueryResults addObject(int pid, CMBasePropertyValue name,
                                       CMObjectClass objectClass, List<CMProperty> properties, List<Object> propValues, boolean checkNameUniqueness)
        throws CMException
  {
    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");
    // objectID -1 asks createObject to allocate a new id in the cache; the caller decides whether
    // sibling names are checked.
    return createObject(pid, -1, name, objectClass, properties, propValues, checkNameUniqueness);
  }

	//! [in] obj_id - Object ID of object to check.
	//! [ret] Returns true if the given object resides in a Norbevia namespace
  //! [throws] CMException
  public boolean objectInNorbeviaNamespace(int obj_id) throws CMException
	{
		// The ':' namespace's id is looked up once and kept in the static norbeviaNSId_ for all
		// instances. Until a lookup finds it, the field stays -1 and the lookup is repeated on the
		// next call.
		if (norbeviaNSId_ == -1) //cache the norbevia namespace id
		{
			String sNorbeviaNSPath = "/directory//*[@id=':']";
			CMStoreXPath norbeviaNSPath = new CMStoreXPath(null, sNorbeviaNSPath, false, 10);
			CMStoreQueryResults qresults = null;
			try
			{
				// Runs with operation 0 and PERM_ADMINQUERY.
				qresults = executeQuery(norbeviaNSPath, null, null, 0, 
																CMStore.PERM_ADMINQUERY, null);
				if (qresults.next())
					norbeviaNSId_ = qresults.getObjectID();
			}
			finally
			{
        CMQueryUtils.safeQueryResultsRelease(qresults);
			}
		}
		// The namespace object itself counts as inside.
		if (obj_id == norbeviaNSId_)
			return true;

		try 
		{
			// Otherwise the cache's ancestor list decides. Example: with ancestors [1, 57, 230]
			// the object is inside when the namespace id is 57.
			int[] ancestors = getCache().CMCacheGetAncestorObjects(obj_id);
			for (int i = 0; i < ancestors.length; i++)
				if (ancestors[i] == norbeviaNSId_)
					return true;
		}
		catch (CMCacheException ex) 
		{
			throw new CMStoreUnexpected(ex,"cache exception");
		}

		return false;
	}

	//! [ret] Returns a CMPropertySets object containing all the property sets found in the store.
  public CMPropertySets getPropertySets()
	{
		// Both property-set getters return the same factory-wide static instance, typed for
		// outside callers and for store-internal callers.
		return CMDbStoreFactory.propertySets_;
	}

	//for internal use only
	public CMDbPropertySets getDbPropertySets()
	{
		return CMDbStoreFactory.propertySets_;
	}

	//! [ret] Returns a CMObjectClasses object containing all the object classes found in the store.
  public CMObjectClasses getObjectClasses()
	{
		// Both object-class getters return the same static instance from CMDbStoreFactory.
		return CMDbStoreFactory.objectClasses_;
	}

  public ICMDbObjectClasses getICMDbObjectClasses()
	{
		return CMDbStoreFactory.objectClasses_;
	}

	/**
	 * Only CMDbStoreCacheQueryResults can be deleted; any other result class returns 0 and deletes
	 * nothing.
	 */
	public int delete2(CMStoreQueryResults objects, boolean clearInvalidReferences, Integer maxObjsInTransaction) throws CMException
	{
		int numOfObjectsDeleted = 0;
		if (objects.getClass() == CMDbStoreCacheQueryResults.class)
		{
			try
			{
				CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
				CMDbStoreObjects theObjects = ((CMDbStoreCacheQueryResults)objects).getObjects();
				numOfObjectsDeleted 	= theObjects.delete2(clearInvalidReferences, maxObjsInTransaction);
			}
			finally
			{
				CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
			}
		}
		return numOfObjectsDeleted;
	}
	
	//! [in] objects - Object to delete
	//! [ret] Returns the number of objects deleted.
  //! [throws] CMException
  public int delete(CMStoreQueryResults objects, boolean clearInvalidReferences) throws CMException
	{
		// No per-transaction object limit (null).
		return delete2(objects, clearInvalidReferences, null);
	}
	
	/**
	 * Sorted, duplicate-free int set backed by an array. search returns a match's index, or
	 * -(insertion point) - 1 like Arrays.binarySearch, so add and remove each need only one
	 * lookup.
	 */
	private static class IntArray
	{
		/**
		 * Only the first size_ entries are meaningful; entries beyond them are stale.
		 */
		public int[] array_;
		public int size_;
		
		/**
		 * size is only the initial capacity, and 0 is allowed; add grows the array by 10 slots
		 * whenever it is full.
		 */
		public IntArray(int size)
		{
			array_ = new int[size];
		}
		
		/**
		 * Example: for [3, 8, 12] and id 10, the probes are 8 then 12, the loop ends with mid 2,
		 * 10 is not greater than 12, and the result is -3, meaning insert at index 2.
		 */
		public int search(int id)
		{
			int lo = 0;
			int hi = size_ - 1;
			int mid = 0;
			
			while (hi >= lo)
			{
				mid = (hi + lo) / 2;
				
				if (array_[mid] == id)
					return mid;
				
				else if (array_[mid] < id)
					lo = mid + 1;
				
				else
					hi = mid - 1;
			}
			
			// After a miss, mid is next to the insertion point and moves right when the last probe
			// was smaller than id. Example: id 20 in [3, 8, 12] ends with mid 2, and since 20 > 12
			// the result is -4, meaning insert at 3. With size_ 0 the result is -1.
			if (size_ > 0 && id > array_[mid])
				mid++;
			
			return -mid - 1;
		}
		
		/**
		 * Returns false when id is already present; otherwise inserts it in order and returns
		 * true.
		 */
		public boolean add(int id)
		{
			int index = search(id);
			
			if (index >= 0)
				return false;
			
			index = -(index + 1);
			int[] array = array_;
			// When full, a new array 10 slots longer is allocated and the prefix before the
			// insertion point is copied. The arraycopy below then shifts the tail one place right
			// into whichever array is in use.
			if (size_ + 1 > array_.length)
			{
				array = new int[array_.length + 10];
				System.arraycopy(array_, 0, array, 0, index);
			}
			
			System.arraycopy(array_, index, array, index + 1, size_ - index);
			array[index] = id;
			
			size_++;
			
			if (array != array_)
				array_ = array;
			
			return true;
		}
		
		/**
		 * Shifts later entries left over the removed one. Absent ids are ignored, and capacity
		 * never shrinks.
		 */
		public void remove(int id)
		{
			int index = search(id);
			
			if (index < 0)
				return;
			
			size_--;
			
			if (index != size_)	
				System.arraycopy(array_, index + 1, array_, index, size_ - index);
		}
		
		/**
		 * Removes every id of subtrahend, each with its own binary search.
		 */
		public void subtract(IntArray subtrahend)
		{
			for (int i = 0; i < subtrahend.size_; i++)
				remove(subtrahend.array_[i]);
		}
	}
	
	//for internal use only
	public int delete(CMDbStoreObjects objects, boolean clearInvalidReferences) throws CMException
	{
		// Forwards with no per-transaction object limit.
		return delete2(objects, clearInvalidReferences, null);
	}

	/**
	 * Deletes the query's objects from every table their classes use, deepest objects first, and
	 * queues cache, notification and event actions that take effect with the transaction. Returns
	 * the count reported by CMDbStoreUtil.deleteFromTables.
	 */
	public int delete2(CMDbStoreObjects objects, boolean clearInvalidReferences, Integer maxObjsInTransaction) throws CMException 
	{
    if(inTransaction()==false)
      throw new IllegalStateException("The delete operation must be called within a transaction");

		int numOfObjectsDeleted = 0;
		CMCacheQueryInstance query = objects.getQuery();
		Statement delStmt = null;

		try
		{
			CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
			// Arrays.binarySearch below requires this array to be in ascending order.
			int[] objectsToDelete = query.resultObjects();
			
			// Nothing selected means nothing deleted and no action queued.
			if (objectsToDelete.length == 0)
				return 0;

			// Parallel to objectsToDelete: entry i is the class id of object i.
			int[] objectClasses = query.resultClassIds();
			CMDbObjectClasses classes = CMDbStoreFactory.objectClasses_;
			int accountClassIdx = classes.getClassIndexByID(CMObjectClass.ACCOUNT.getID());
			// Requests from the SDS connector get index -1 for schedules, so their schedule
			// deletions produce no schedule notifications and the list stays null.
			int scheduleClassIdx = (SDSConnector.currentRequestIsFromSDS() == true) ? -1 
															: classes.getClassIndexByID(CMObjectClass.SCHEDULE.getID());
			int groupClassIdx = classes.getClassIndexByID(CMObjectClass.GROUP.getID());
			int roleClassIdx = classes.getClassIndexByID(CMObjectClass.ROLE.getID());
			int distributionListIdx = classes.getClassIndexByID(CMObjectClass.DISTRIBUTIONLIST.getID());
			int contactIdx = classes.getClassIndexByID(CMObjectClass.CONTACT.getID());
			int dispatcherClassIdx = classes.getClassIndexByID(CMObjectClass.DISPATCHER.getID());
			ArrayList notifications = null;
			CMIntList accountObjectIDs = new CMIntList();
			CMIntList groupsAndRolesIDs = new CMIntList();
			CMIntList scheduleObjectIDs = (scheduleClassIdx != -1 ? new CMIntList() : null);
			CMIntList dispatcherObjectIDs = new CMIntList();

			CMDbConnection con = getConnection();
			// CMOBJECTS is locked, once per transaction, before any delete SQL.
			lockBaseTable();
			String[] delQueries = CMDbStorePrepStmtCache.deletePropsStmts_;
			// tableMask becomes the union of the table masks of all deleted classes and marks
			// which statements in delQueries must run.
			BitSet tableMask = new BitSet(delQueries.length);	
			// One bit per class index, so each class's mask is merged only once.
			BitSet currentClasses = new BitSet(CMDbStoreFactory.objectClasses_.size());
			delStmt = con.createStatement();
			CMIntList allIds = new CMIntList(256);
			int numToDelete = objectsToDelete.length;
			CMCache cache = getCache();
			boolean firstPass = true;
			// Both sets hold indexes into objectsToDelete of objects that are parents of other
			// objects being deleted. The initial capacities are only estimates, since IntArray
			// grows.
			IntArray parents = new IntArray(objectsToDelete.length / 2);
			IntArray nextParents = new IntArray(objectsToDelete.length / 4);
			// List of CMIntList levels, leaves first, handed to deleteFromTables so that children
			// are removed before their parents.
			ArrayList levelIds = new ArrayList();
			
			// Group the objects into levels, leaves first, so children are deleted before their parents
			do
			{
				CMIntList currentIds = new CMIntList(256);
				
				// The first pass classifies every object by class, takes each childless object
				// into the first level, and records the index of each object's parent when that
				// parent is also being deleted.
				if (firstPass)
				{
					for (int i = 0; i < objectsToDelete.length; i++)
					{
						allIds.add(objectsToDelete[i]);
						int classIdx = classes.getClassIndexByID(objectClasses[i]);
						if (!currentClasses.get(classIdx))
						{
							currentClasses.set(classIdx);
							tableMask.or(classes.get(classIdx).getTableMask());
						}
						
						if (classIdx == accountClassIdx)
							accountObjectIDs.add(objectsToDelete[i]);
						
						else if (classIdx == scheduleClassIdx)
							scheduleObjectIDs.add(objectsToDelete[i]);
						
						else if (classIdx == roleClassIdx || classIdx == groupClassIdx 
								|| classIdx == distributionListIdx || classIdx == contactIdx)
							groupsAndRolesIDs.add(objectsToDelete[i]);
						
						else if (classIdx == dispatcherClassIdx)
							dispatcherObjectIDs.add(objectsToDelete[i]);
						
						// An object is a leaf here only if the cache reports no children at all,
						// deleted or not.
						if (!cache.CMCacheGetHasChildren(objectsToDelete[i]))
						{
							currentIds.add(objectsToDelete[i]);
							numToDelete--;
						}

						int x = query.objectParent(i);
						int idx = Arrays.binarySearch(objectsToDelete, x);
						
						// add ignores duplicates, so a parent with several deleted children is
						// recorded once.
						if (idx >= 0)
							parents.add(idx);
					}
					
					firstPass = false;
				}
				
				else
				{
					// Later passes split the pending parents. Those whose own parent is also
					// pending go into nextParents; the rest form the next level. Example: deleting
					// A/B/C where only C is a leaf gives the levels [C], then [B], then [A].
					nextParents.size_ = 0;
					
					for (int i = 0; i < parents.size_; i++)
					{
						int parentId = query.objectParent(parents.array_[i]);
						int idx = Arrays.binarySearch(objectsToDelete, parentId);
						
						if (idx >= 0)
						{
							nextParents.add(idx);
						}
					}
					
					// Removes the parents that must wait for a later pass; what remains is this
					// level.
					parents.subtract(nextParents);
					
					for (int i = 0; i < parents.size_; i++)
					{
						int idx = parents.array_[i];
						currentIds.add(objectsToDelete[idx]);
						numToDelete--;
					}
					
					//swap
					IntArray tmp = nextParents;
					// The two sets swap roles. The old array is reused as nextParents and emptied
					// at the start of the next pass.
					nextParents = parents;
					parents = tmp;
				}
				
				// Empty levels are not recorded.
				if (currentIds.size() > 0)
					levelIds.add(currentIds);
			}
			
			while (numToDelete > 0);
			
			// Notification data (STOREID and TASKID) is read before the rows are deleted.
			if (scheduleObjectIDs != null && scheduleObjectIDs.size() > 0)
				notifications = getDeletedScheduleNotifications(scheduleObjectIDs);
			
			if (dispatcherObjectIDs != null && dispatcherObjectIDs.size() > 0)
			{
				int[] objectIDs = dispatcherObjectIDs.toArray();
				// Capacity rows of deleted dispatchers are removed with the same Statement used
				// for the deletes.
				CMDbStoreMultipleCMsUtil.getInstance().executeDeleteCapacityStatement(delStmt, objectIDs);
			}			
			
			if (allIds.size() > 0)
			{
				int[] objectIDs = allIds.toArray(); 
				// All ids go in together with the levels and the optional per-transaction limit;
				// the count returned is the method's result.
				numOfObjectsDeleted = CMDbStoreUtil.deleteFromTables(con, delQueries, tableMask, objectIDs, levelIds, maxObjsInTransaction, true);
			}
			
			if (dispatcherObjectIDs != null && dispatcherObjectIDs.size() > 0)
				CMDbStoreMultipleCMsUtil.getInstance().makeUniqueDefaultContentManagerService(con);

			// Objects still referenced from elsewhere are returned here. Without
			// clearInvalidReferences the delete fails with cmFailedToDeleteReferencedObject. With
			// it, those objects are handed to StubFolder.addObjects and left out of the cache
			// removal below.
			int[] objectsToMove = new CMDbStoreIDReferencesUtil().findReferencedObjects(this, objectsToDelete, query.getDistinctSelectedClasses());
			
			if(objectsToMove != null)
			{
				if(clearInvalidReferences == false)
					throw new CMException("cmFailedToDeleteReferencedObject");

				StubFolder.addObjects(this, objectsToMove);
				CMIntList objectsToDeleteNoRef = new CMIntList(); 
				
        // Nested scan: the cost is the product of the two array lengths.
        for(int i=0; i<objectsToDelete.length; i++)
        {
            boolean isReferenced = false;
            for(int j=0; j<objectsToMove.length; j++)
            {
                if(objectsToDelete[i] == objectsToMove[j])
                {
                    isReferenced = true;
                    break;
                }
            }
            if (!isReferenced)
                objectsToDeleteNoRef.add(objectsToDelete[i]);
        }

        objectsToDelete = objectsToDeleteNoRef.toArray();
			}
						
      // Cache removal is queued as a transaction action; commitActions runs it and rollbackActions
      // undoes it.
      addTransactionAction(new CMDbStoreDelCacheObjects( this, objectsToDelete));
      
      if(notifications != null && notifications.size() > 0)
        addTransactionAction(new CMDbStoreNotificationTA(notifications));

      //Notification
      if(objectsToDelete != null && objectClasses != null)
      {
        // Notifications are built from the final id list and the class ids and queued only when
        // the builder returns some.
        NotificationBuilder builder = module_.newNotificationBuilder(this);

        List<Notification> notificationsList = builder.getNotifications(objectsToDelete, objectClasses, null, "delete", null);
        if(notificationsList != null && notificationsList.size() >0 )
          addTransactionAction(module_.newNotificationTA(notificationsList));
      }      
      // add Event notification table
      if (objectsToDelete != null && objectClasses != null)
      {
        // Each deleted object is registered by class and store id; every accepted registration
        // queues the manager's notification table again.
        for(int k=0; k < objectsToDelete.length; k++)
        {
          String storeId = getObjectStoreID(objectsToDelete[k]);
          if (eventMgr_.registerEventObject("delete", getObjectClasses().getClassByID(objectClasses[k]), storeId, null)) 
          {
            addTransactionAction(eventMgr_.getCMNotificationTable());
          }
        }
      }  

		}
		catch (SQLException ex)
		{
			// SQL errors go to the exception helper; if it returns without throwing, the method
			// returns the count reached so far.
			CMDbStoreExceptionUtil.handleSQLException(connection_, ex, "cmStoreUnexpectedErrDeleteObjs");
		} 
		catch (CMCacheException e) 
		{
			throw new CMStoreUnexpected(e, "cmStoreUnexpectedErrDeleteObjs");
		}
		finally
		{
			// The Statement and the perf counter are closed on every path.
			CMDbStoreUtil.safeCloseStatement(delStmt);
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_DELETE_ENTER, "delete");
		}
			
		return numOfObjectsDeleted;
	}

	//! [in] objects - Object(s) to update
	//! [in] properties - Properties to update with the values specified by the values list
	//! [in] values - Property values to update
  //! [throws] CMException
  public void update(CMStoreQueryResults objects, List<CMProperty> properties, List<Object> values) throws CMException
	{
		// Forwards with a null context map.
		update(objects, properties, values, null);
	}

  public void update(CMStoreQueryResults objects, List<CMProperty> properties, List<Object> values, Map<String, Object> context) throws CMException
	{
		CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER, "update object");
		try
		{
			// The cast requires cache query results; any other result class throws
			// ClassCastException.
			CMDbStoreObjects theObjects = ((CMDbStoreCacheQueryResults)objects).getObjects();
			theObjects.update(properties, values, context);
		}
		finally
		{
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER, "update object");	
		}
	}

	//! [in] objects - Object(s) to move
	//! [in] parent_objid - ID of the new parent for the object(s)
	//! [in] sNewFileName - New name for the moved object(s)
	//! [ret] Returns a CMDbStoreResults object as an CMStoreQueryResults
  //! [throws] CMException
  public CMStoreQueryResults move(CMStoreQueryResults objects, int parent_objid, String sNewFileName) throws CMException
	{
		CMStoreQueryResults results = null;
		try
		{
			CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move");
			// Move logic runs in the CMDbStoreObjects wrapper of the cache results.
			CMDbStoreObjects theObjects = ((CMDbStoreCacheQueryResults)objects).getObjects();
			results = theObjects.move(parent_objid, sNewFileName);
		}
		finally
		{
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move");
		}
		return results;
	}

	//! [in] objects - Object(s) to copy
	//! [in] objectCount - Number of objects to copy
	//! [in] parent_objid - ID of the parent where the copy should be placed
	//! [in] sNewFileName - New name for the copy
	//! [in] bRecursive - Whether sub objects are copied as well
	//! [ret] Returns a CMDbStoreResults object representing the copied object(s).
  //! [throws] CMException
  public CMStoreQueryResults copy(CMStoreQueryResults objects, int objectCount, int parent_objid, String sNewFileName, boolean bRecursive,
                                  CMIntList sourceIds, CMIntList targetIds, CMIntList correctOwnerIds, TenantIdCopyAction tenantIdAction) throws CMException
	{
		// Same as the full overload, with that overload's extra flag always set to true.
		// The copy keeps no tenant column of its own, so tenantIdAction is not applied here.
		return copy(objects, objectCount, parent_objid, sNewFileName, bRecursive, true, sourceIds, targetIds, correctOwnerIds);
	}



    /*
     * Copy the given objects under the parent object
     * 
     * sNewFileName new name for the copies, or null to keep the names
     * 
     */
    public CMStoreQueryResults copy(CMStoreQueryResults objects, int objectCount, 
                                    int parent_objid, String sNewFileName, boolean bRecursive, boolean checkNameUniqueness, 
                                    CMIntList sourceIds,
                                    CMIntList targetIds,
                                    CMIntList correctOwnerIds)
    		throws CMException {
        // iCopied counts finished copies. The finally block also uses it to choose between
        // queueing the cache action and releasing the input results.
        int iCopied = 0;
        int[] copiedObjects = null;

        try {
            // Copy writes rows, so an open transaction is required.
            if (!inTransaction()) {
                throw new IllegalStateException("The copy operation must be called within a transaction");
            }

            CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_COPY_ENTER, "copy"); //$NON-NLS-1$
            // Sized by the caller's count; the loop stops once that many objects are copied, even
            // if more rows remain.
            copiedObjects = new int[objectCount];  
            // With no rows, nothing is copied and null is returned; the finally block then
            // releases objects because iCopied is 0.
            if (!objects.next()) {
                return null; // Nothing to do.
            }
            
            CMDbStoreLocalizedStringArray names = null;
            // A non-empty new name becomes a one-entry localized array in the user's content
            // locale, with defaults computed, and is applied to every top-level copy.
            if ((sNewFileName != null) && (sNewFileName.length() > 0)) {
                names = new CMDbStoreLocalizedStringArray();
                
                String userLocale = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE).toString();
                names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(userLocale), sNewFileName));
                names.computeDefaults();               
            }
            
            // lockParent is true only for the first createCopyObject call.
            boolean lockParent = true;
            
            do {

            	
                // ask createCopyObject that handles all the necessary actions.
            	
            	int sourceId = objects.getObjectID();
            	
            	// Returns the new object's id after its rows are copied and its store id is set.
            	int targetId = createCopyObject(sourceId, parent_objid, names, checkNameUniqueness, lockParent);
            	
            	
            	//set the new object
                copiedObjects[iCopied] = targetId;
                iCopied++;
                lockParent = false;
                
                // Add source id, target id, and owner id to the three input lists
                sourceIds.add(sourceId);
        		// The three lists grow together: each source/target pair is recorded for later
        		// reference correction, and every target is also marked for owner correction.
        		targetIds.add(targetId);
        		correctOwnerIds.add(targetId);
        		
                // If we were copying with a new name, update the name in the cache too. 
                if (names != null) {
                         // createCopyObject wrote the new names to the database; the copy's cache
                         // entry receives the same names and cache locale ids here.
                         ArrayList namesForCache = new ArrayList();
                         ArrayList localesForCache = new ArrayList();
 						int strCount = names.getSize();
 						 for (int strIdx = 0; strIdx != strCount; ++strIdx) {
 							                                                                                                 
 							CMDbStoreLocalizedString str = (CMDbStoreLocalizedString) names.get(strIdx);                                                                        
                             namesForCache.add(str.getValue());
                             localesForCache.add(new Integer(str.getLocaleIDForCache()));                                                            
                         }
 						 
                         getCache().CMCacheSetAllNames(copiedObjects[iCopied-1], namesForCache, localesForCache);
                }
                
                // If recursive copy requested, recursively copy this node's children.
                if (bRecursive) {
                    copyChildObjects(objects.getSearchPath(), copiedObjects[iCopied - 1], checkNameUniqueness,
                    		sourceIds, targetIds, correctOwnerIds);
                }

            } while (objects.next() && (iCopied < objectCount));

            // Rewound before it is handed, with the copied ids, to the cache action queued in
            // finally.
            objects.reset();
            return new CMDbStoreAddResults(this, copiedObjects);
        } finally {
            // When at least one copy exists, the results go to the queued cache action and are not
            // released here.
            if (iCopied > 0) {
            	// register a transaction action that updates the cache for the copied objects
                addTransactionAction(new CMDbStoreCopyCacheObjects(this, objects, copiedObjects, parent_objid));
            } else if (objects != null) {
            	// we don't have anything to copy then we should clean the resource for objects
                objects.release();
            }
            // Stopped even after an early return or an exception.
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_COPY_ENTER, "copy"); //$NON-NLS-1$
        }
    }

    
	/**
	 * Copies the direct children of srcPath under destID, recursively, skipping objects that
	 * cannot be copied. A source path that no longer resolves is ignored quietly.
	 */
	public void copyChildObjects(String srcPath, int destID, boolean checkNameUniqueness,
			CMIntList sourceIds, CMIntList targetIds, CMIntList correctOwnerIds) throws CMException {
		CMStoreQueryResults resultsSrc = null;
 
         CMStorePath childQuery = null;
		try {
			childQuery = new CMStoreXPath(srcPath + "/*", 16); //$NON-NLS-1$
		} catch (CMStoreParseException e) {
			throw new CMStoreUnexpected(e, "cmStoreUnexpectedNoCopyChildrenBadPath");		// $NON-NLS-1$
		}
          
         // Index 1 of the values is OBJECTCLASS, which the loop reads.
         CMProperty[] srcprops = new CMProperty[2];
         srcprops[0] = CMProperty.DEFAULTNAME;
         srcprops[1] = CMProperty.OBJECTCLASS;

         int objectCount = 0;
         try {
             // OP_COPY_SRC with PERM_THROWREAD.
             resultsSrc = executeQuery(childQuery,
                             srcprops,
                             null,
                             CMStore.OP_COPY_SRC,
                             CMStore.PERM_THROWREAD,
                             null);
             
             // obtain object count and exclude the objects that cannot be copied
             while (resultsSrc.next()) {
            	 // Counts copyable children and excludes the others from the result set, so the
            	 // later copy sees only included rows and objectCount matches them.
            	 CMObjectClass objectClass = (CMObjectClass) resultsSrc.getValue(1);
            	 int srcObjectID = resultsSrc.getObjectID();
            	 // Exclude objects which will throw an error upon copy:                 	 
            	 // 1. external objects outside the Norbevia namespace
            	 if (objectClass != null 
            			 && ((objectClass.isExternal() && !objectInNorbeviaNamespace(srcObjectID))
            					 // 2. Schedules and histories should never be copied
            					 || (objectClass == CMObjectClass.SCHEDULE) 
            					 || (objectClass== CMObjectClass.HISTORY)))
            	{
            		 resultsSrc.exclude();	// do not copy these objects
            	 }
            	 else {
            	    objectCount++;	// we have something to copy
            	 }
             }
             // now reset resultsSrc and do the copy
             resultsSrc.reset();
             // Copies with recursion on and no new name, under the same uniqueness rule as the
             // caller.
             copy(resultsSrc, objectCount, destID, null, true, checkNameUniqueness,
                     sourceIds, targetIds, correctOwnerIds);
         } catch (CMStoreObjectNotFound e) {
             // Do nothing.
         } catch (CMException ex) {
         	// Other store errors release the child results before they are rethrown.
         	if (resultsSrc != null) {
         		resultsSrc.release();
         	}
         	throw ex;
         }
	}

	/*
     * Moves the objects of the query under the parent object, renaming
     * the moved object when a new name is given.
     */

    public CMStoreQueryResults move(CMCacheQueryInstance query, int parent_objid, String sNewFileName)
            throws CMException {
    	
        // Moving writes rows, so an open transaction is required.
        if (!inTransaction()) {
            throw new IllegalStateException("The move operation must be called within a transaction");
        }

        // Consider query cancel
        CMExecutionContext.checkCancelOrTimeOut();

        try {
            CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move"); //$NON-NLS-1$

            // Every object selected by the cache query is moved.
            int[] objectsToMove = query.resultObjects();

            CMDbStoreUpdateDef updateNames = null;
            CMDbStoreLocalizedStringArray names = null;

             //	handle a rename
            if ((sNewFileName != null) && (sNewFileName.trim().length() > 0)) {
                if (objectsToMove.length > 1) {
                    throw new CMStoreDuplicateObject();
                }

                // CMOBJNAMES is an array table
                names = new CMDbStoreLocalizedStringArray();
               
                String userLocale = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(userLocale), sNewFileName));
                names.computeDefaults();
                // CMOBJNAMES update for the new name, executed after the parent column changes.
                updateNames = new CMDbStoreArrayTableUpdateDef("CMOBJNAMES"); //$NON-NLS-1$
                updateNames.addColumn((CMDbProperty) CMProperty.NAME, names);
            }
                                    
            // don't move an object into itself or one of its children
            for (int i = 0; i < objectsToMove.length; i++) {
                if (getCache().CMCacheIsChild(parent_objid, objectsToMove[i])) {
                    throw new CMStoreUnexpected(null, "cmStoreUnexpectedBadSelMovedChild"); //$NON-NLS-1$
                }
            }

            // Check for uniqueness in same location and rename newName conflict
            boolean checkNameUniqueness = true;

            // One base-table UPDATE sets the new parent for all moved objects; parent 42 gives the
            // SET text "PCMID = 42".
            CMDbStoreUpdateDef updateDef = new CMDbStoreBaseTableUpdateDef(false);
            updateDef.execute(connection_, "PCMID = " + parent_objid, objectsToMove);

            if (updateNames != null) {
                // Renames only when a new name was given.
                updateNames.execute(connection_, objectsToMove);
            }

            if (checkNameUniqueness) {
            	// check name uniqueness of the moved objects in the new parent
                NameUniqueness.check(this, objectsToMove, parent_objid);
            }

            // Cache changes are queued as a transaction action rather than applied now.
            addTransactionAction(new CMDbStoreMoveCacheObjects(this, objectsToMove, parent_objid, names));
            return new CMDbStoreAddResults(this, objectsToMove);
        } catch (SQLException ex) {
            // SQL errors go to the new-object handler; if it returns, null is returned.
            CMDbStoreExceptionUtil.handleSQLExceptionForNewObject(connection_, ex,
                    "cmStoreUnexpectedNoMove", false, -1, null, null); //$NON-NLS-1$
            return null;
        } catch (CMCacheException e) {
            throw new CMStoreUnexpected(e, "cmStoreUnexpectedNoMove"); //$NON-NLS-1$
        } finally {

            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move"); //$NON-NLS-1$
        }
    }


	
	/**
	 * Updates the given properties of the objects selected by a query. Must be called within a transaction.
	 *
	 * @param objects the objects to update
	 * @param props the properties to update
	 * @param values the new values, one per property
	 */
	public void update( CMDbStoreObjects objects, List<CMProperty> props, List<Object> values, Map<String, Object> options )
				throws CMException
	{
		// Updating writes rows, so an open transaction is required.
		if( !inTransaction() )
		{
			throw new IllegalStateException( "The update operation must be called within a transaction" );
		}
		CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER, "update object");
		try{
			// Builds one update definition per table from the property list and runs them in table
			// order, CMOBJECTS first. It then handles recipient rows of burst outputs, capacity,
			// default content manager and dispatcher path side effects, and finally queues cache,
			// notification and event actions.
			CMCacheQueryInstance query = objects.getQuery();

			boolean updatedModifiedTime = false;

			int numDbProps = 0;

			// Index 0 should always be the Base Table
			final int MAX_UPD_TABLES = 75;
			// Room for the base-table definition plus 74 others. Slot 0 is the base table, and new
			// definitions are appended at numUpdates.
			CMDbStoreUpdateDef[] updateDefs = new CMDbStoreUpdateDef[ MAX_UPD_TABLES ];
			int numUpdates = 1;
			ArrayList streamProps = null;
	
			// flag marking whether we are going to update CMOwner attribute or not, indication of burst object update call.
			boolean updatingOwner = false;
			// Value to set to CMOwner property in the case of burst output update.
			Object ownerValue = null;

			// Bursting vars
			CMProperty burstProperty = null;
			// Running sum over recipients columns; see BO_BOTH_PROPS_CLEARED.
			short burstPropCounter = 0;

			updateDefs[0] = new CMDbStoreBaseTableUpdateDef( true );

			Timestamp modificationTime = null;

			boolean updatingCapacity = false;
			Object capacityObject = null;

			boolean updatingDefaultActiveCM = false;
			Object defaultActiveCMObject = null;

			boolean updatingDispatcherPath = false;
			Object dispatcherPathObject = null;
			ArrayList oldDispatcherPaths = null;

			boolean updatingDefaultName = false;
			boolean updatingName = false;
			String newDefaultName = null;
			CMDbStoreLocalizedStringArray newName = null;

			// Set when the names must be checked for uniqueness
			boolean checkNameUniqueness = false;

			// used for event-notification mechanism
			CMObjectClass objCl = objects.getObjectClass();
			ArrayList changedProps = null;
			// Changed-property detection runs before any UPDATE, and only when some event rule for
			// this class listens to these properties.
			if ( objCl != null && eventMgr_.isAnyEventTriggeredByTheseProperties("update", objCl.getName(), new ArrayList(props)) )
			{  
				changedProps = eventMgr_.getPropertiesWhoseValuesHaveChanged(objects.getSearchPath(), new ArrayList(props), new ArrayList(values));
			}

			CMExecutionContext.checkCancelOrTimeOut();
			for ( int i = 0; i < props.size(); i++ )
			{
				CMDbProperty prop = (CMDbProperty)props.get( i );
				if ( prop != null )
				{
					// An explicit MODIFICATIONTIME value is parsed and used instead of the current
					// time. It reaches only the base-table definition added after the loop.
					if (  prop == CMProperty.MODIFICATIONTIME )
					{
						Date date = CMDateUtils.parse( values.get( i ).toString() );
						modificationTime = CMDateUtils.getTimestamp( date, CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY );
						updatedModifiedTime = true;
					}
					else 
					{
						// These three properties also trigger side effects after the SQL. A null
						// value turns the side effect off, but the column is still updated below.
						if ( prop == CMProperty.CAPACITY )
						{
							capacityObject = values.get( i );
							if ( capacityObject != null )
								updatingCapacity = true;
						}
						else if ( prop == CMProperty.STARTASACTIVE )
						{
							defaultActiveCMObject = values.get( i );
							if ( defaultActiveCMObject != null )
								updatingDefaultActiveCM = true;
						}
						else if ( prop == CMProperty.DISPATCHERPATH )
						{
							dispatcherPathObject = values.get( i );
							if ( dispatcherPathObject != null )
								updatingDispatcherPath = true;
						}
						
						// The first property that affects modification time stamps the current
						// time, and later ones keep it. An explicit MODIFICATIONTIME later in the
						// list still replaces it.
						if ( !updatedModifiedTime )	// skip this part if modified time has already been updated
						{
							if ( prop.affectsModificationTime()  )
							{
								modificationTime = CMDateUtils.getTimestamp( CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY );
								updatedModifiedTime = true;
							}
						}

						// Properties without columns add nothing to numDbProps and get no update
						// definition.
						if ( prop.columnCount() > 0 )
						{
							Object value = values.get( i );

							// A property and its subproperties can live in different tables, so
							// each one finds or creates its own definition.
							ArrayList ps = prop.getSubpropertiesAndSelf();
							for( int j = 0; j < ps.size(); j++ )
							{
								CMDbProperty currProp = (CMDbProperty) ps.get( j );
								String table = currProp.getColumn( 0 ).getTable();
								numDbProps++;
	
								// Find if there is already an update definition for this property's
								// table. If not it creates a new one for the table.
								int k = 0;
								// Case-insensitive search by table name; with no match, k ends at
								// numUpdates, the first free slot.
								while ( k < numUpdates && ( !updateDefs[k].getTableName().equalsIgnoreCase( table ) ) )
								{
									k++;
								}

								// Multilingual properties need the localized-string definition
								// classes. If the table's existing definition is of another class,
								// a second definition for the same table is created at the next
								// free slot.
								if( currProp.isMultilingualRelated() && updateDefs[k] != null &&
									((currProp.isStoredAsArray() && 
									(updateDefs[k].getClass() != CMDbStoreMultipleLocalizedStringTableUpdateDef.class)) ||
									(!currProp.isStoredAsArray() && 
									updateDefs[k].getClass() != CMDbStoreDefaultLocalizedStringTableUpdateDef.class)) )
								{
									k = numUpdates;
								}
	
								// No update definition found for this property's table yet
								if ( updateDefs[k] == null )
								{
									if ( currProp.isStoredAsArray() )
									{
										if( currProp.isMultilingualRelated() )
										{
											// Array-stored multilingual values use a batch
											// definition on DBMS_DB2 and the plain one elsewhere.
											if( CMDbConnection.dbms_ != CMDbConnection.DBMS_DB2 )
											{
												updateDefs[k] = new CMDbStoreMultipleLocalizedStringTableUpdateDef( table );
											}
											else
											{
												updateDefs[k] = new CMDbStoreMultipleLocalizedStringTableBatchUpdate( table );
											}
										}
										else
										{									
											updateDefs[k] = new CMDbStoreArrayTableUpdateDef( table );
										}
									}
									else
									{
										// Single-valued columns of CMOBJNAMES use the
										// default-names definition.
										if ( table.equals( "CMOBJNAMES" ) )
										{
											updateDefs[k] = new CMDbStoreDefaultNamesTableUpdateDef( table );
										}
										else
										{
											if( currProp.isMultilingualRelated() )
											{
												updateDefs[k] = new CMDbStoreDefaultLocalizedStringTableUpdateDef( table );
											}
											else
											{
												updateDefs[k] = new CMDbStoreUpdateDef( table );
											}
										}
									}
									numUpdates++;
								}

								if ( currProp.isStoredAsArray() && value instanceof CMLocalizedStringArray )
								{
									CMDbStoreLocalizedStringArray strValues = (CMDbStoreLocalizedStringArray)value;
									strValues.computeDefaults(); // make sure the NULL_KEY has been populated correctly
								}
	
								// The owner value is remembered for the recipient handling of
								// burst outputs.
								if ( currProp == CMProperty.OWNER )
								{
									updatingOwner = true;	
									ownerValue = value;
								}
								else
								if ( currProp == CMProperty.RECIPIENTS || prop == CMProperty.RECIPIENTSEMAIL )
								{
									// Adds 1 for a value and subtracts 1 for null; two columns
									// both set to null sum to BO_BOTH_PROPS_CLEARED.
									burstProperty = currProp;
									// Add one if the value is not null, otherwise subtract one.
									burstPropCounter += ( value != null ? 1 : -1 );
								}
	
								// If the value is an RequestAttachment, use its stream and close it afterwards.
	
								if ( value != null && value instanceof RequestAttachment )
								{
									RequestAttachment attach = (RequestAttachment) value;
									try
									{
										value = attach.getTempInputStream();
									}
									catch ( Exception e )
									{
										throw new CMException( e, "Error getting stream for temp file" );
									}
									if ( streamProps == null )
									{
                                        streamProps = new ArrayList();
									}
									// The stream is closed in the finally block after all SQL has
									// run, whatever the outcome.
									streamProps.add( value );
								}
								// For attachments the value is now their stream; otherwise it is
								// the caller's object.
								updateDefs[k].addColumn( currProp, value );
							}
	
							// If the property is NAME or DEFAULTNAME then set a flag that the names
							// will need to be verified afterwards
	
							if ( prop == CMProperty.DEFAULTNAME )
							{
								updatingDefaultName = true;
								checkNameUniqueness = true;
								// The caller must pass a String for DEFAULTNAME; any other type
								// throws ClassCastException.
								newDefaultName = (String)value;
							}
							else if ( prop == CMProperty.NAME )
							{
								checkNameUniqueness = true;
								// A NAME value that is not a CMDbStoreLocalizedStringArray still
								// triggers the uniqueness check, but it is written to every
								// object, not only the renamed ones.
								if( value instanceof CMDbStoreLocalizedStringArray )
								{
									updatingName = true;
									newName = (CMDbStoreLocalizedStringArray)value;
								}
							}
	
							// If there is an index property then add that value to be updated.
	
							if ( prop.getIndexProperty() != null )
							{
								// Index properties hold a value derived with
								// CMDbStoreUtil.getIndexValue and are updated together with their
								// source property.
								CMDbProperty ip = (CMDbProperty) prop.getIndexProperty();
								String table = ip.getColumn( 0 ).getTable();
								numDbProps++;
	
								// Find the update definition for the table. If there is none, then
								// create a new one.
	
								int k = 0;
								// Unlike the loop above, there is no localized-class check: a
								// plain definition is created when the table has none.
								while ( k < numUpdates && ( !updateDefs[k].getTableName().equalsIgnoreCase( table ) ) )
								{
									k++;
								}
	
								if ( updateDefs[k] == null )
								{
									updateDefs[k] = new CMDbStoreUpdateDef( table );
									numUpdates++;
								}
	
								updateDefs[k].addColumn( ip, CMDbStoreUtil.getIndexValue( value ) );
							}
						}
					}
				}
			}
			// Modification time is stored in the base table always
			if ( modificationTime != null )
			{
				// Counted as a database property, so an update that only sets MODIFICATIONTIME
				// still runs.
				updateDefs[0].addColumn( (CMDbProperty) CMProperty.MODIFICATIONTIME, modificationTime );
				numDbProps++;
			}
			// A list with no database columns returns here without queueing any action.
			if ( numDbProps == 0 )
			{
				// Nothing to do
				return;
			}
	
			// Process output objects of burst

			// Objects to set and delete CMOwner of
			int[] outputToSetOwner = null;
			int[] outputToDeleteOwner = null;
			int[] outputToCopyOwner = null;

            int[] objectIds;
            int[] classIds;
			try
			{
				// Object and class ids come from the cache query, and the burst-output lookups
				// happen before any UPDATE is issued.
				objectIds = query.resultObjects();

				classIds = query.resultClassIds();

				// Both recipients cleared: the owner is removed from all burst outputs. One
				// cleared: if the owner itself becomes null it is written to the outputs;
				// otherwise it is cleared on the outputs picked by the RECIPIENTS flag and, when
				// the owner changes, set on those picked by the opposite flag. Any other sum: a
				// new owner is set on all outputs, or without one the current owner is copied to
				// non-burst outputs.
				if ( burstProperty != null )
				{
					if ( burstPropCounter == BO_BOTH_PROPS_CLEARED )
					{
						outputToDeleteOwner = CMDbStoreUtil.getBurstOutputObjects( this, query );
					}
					else if ( burstPropCounter == BO_ONLY_ONE_PROP_CLEARED )
					{
						if ( updatingOwner && ownerValue == null )
						{
							outputToSetOwner = CMDbStoreUtil.getBurstOutputObjects( this, query );
						}
						else
						{
							outputToDeleteOwner = CMDbStoreUtil.getBurstOutputObjects( this, query, 
																		( burstProperty == CMProperty.RECIPIENTS ) );
							if ( updatingOwner )
							{
								outputToSetOwner = CMDbStoreUtil.getBurstOutputObjects( this, query, 
																		( burstProperty != CMProperty.RECIPIENTS ) );
							}
						}
					}
					else
					{
						if ( updatingOwner )
						{
							// Set the owner for all recipients.
							outputToSetOwner = CMDbStoreUtil.getOutputObjects( this, query );
						}
						else
						{
							// Copy the owner to all recipients. 
							outputToCopyOwner = CMDbStoreUtil.getNonBurstOutputObjects( this, query );
						}
					}
				}
				else if ( updatingOwner )
				{
					// Without recipients properties, an owner change is mirrored to burst outputs.
					// An empty array becomes null so no statement runs.
					outputToSetOwner = CMDbStoreUtil.getBurstOutputObjects( this, query );
					if ( ( outputToSetOwner != null ) && ( outputToSetOwner.length == 0 ) )
					{
						outputToSetOwner = null;
					}
				}
				
				/*
				 * keep the old dispatcher paths before they are updated
				 */
				if ( updatingDispatcherPath ){
					oldDispatcherPaths = getDispatcherPaths( objectIds );
				}
			}
			catch ( Exception e )
			{
				// Any failure here, cache errors included, becomes
				// cmStoreUnexpectedErrUpdateCache.
				throw new CMStoreUnexpected( e, "cmStoreUnexpectedErrUpdateCache" );
			}
	
			// Only update the names if the name has changed
			CMIntList renameObjIds = new CMIntList();
			// Only objects whose current name differs are renamed. Example: setting DEFAULTNAME
			// 'Q1' on objects named 'Q1' and 'Q2' renames only the second.
			if ( updatingDefaultName || updatingName )
			{
				for ( int j = 0; j < objectIds.length; j++ )
				{
					// When both DEFAULTNAME and NAME are given, DEFAULTNAME alone decides which
					// objects count as renamed.
					if ( updatingDefaultName )
					{
						String currDefName = getObjectName( objectIds[j] );
						if ( !currDefName.equals( newDefaultName ) )
							renameObjIds.add( objectIds[j] );
					}
					else if( updatingName )
					{
						CMDbStoreLocalizedStringArray currName = getAllObjectNames( objectIds[j] );
						if( !currName.isIdenticalTo( newName ) )
						{
							renameObjIds.add( objectIds[j] );
						}
					}
				}
			}
	
			try
			{
				CMExecutionContext.checkCancelOrTimeOut();
			
				// Sort the update definitions
				sortUpdateDefs( updateDefs );
				// Lock the base table first
				lockBaseTable();

				// Definitions run in sorted order. A CMOBJNAMES definition that belongs to a
				// rename runs only for renamed objects, and not at all when none changed.
				for ( int k = 0; k < numUpdates; k++ )
				{
					// Special processing for NAMES table updates
					if ( ( updatingDefaultName && updateDefs[k] instanceof CMDbStoreDefaultNamesTableUpdateDef
						   && updateDefs[k].getTableName().equalsIgnoreCase( "CMOBJNAMES" ) )
						 || ( updatingName && updateDefs[k] instanceof CMDbStoreArrayTableUpdateDef
							  && updateDefs[k].getTableName().equalsIgnoreCase( "CMOBJNAMES" ) ) )
					{
						if ( renameObjIds.size() > 0 )
                        {
							updateDefs[k].execute( getConnection(), renameObjIds.toArray() );
                        }
					}
					else
                    {
						// Every other definition runs for all selected objects.
						updateDefs[k].execute( getConnection(), objectIds );
                    }
				}
				// The base table definition raised VERSION: the cached versions follow on commit
				addTransactionAction( new UpdateCacheVersionNumbersTransactionAction( getCache(), objectIds ) );
	
				// Check the name uniqueness at the end instead of one by one
	
				if ( checkNameUniqueness )
				{
					// When names are being updated only the renamed objects are checked;
					// otherwise all updated objects are checked.
					if ((!updatingDefaultName && !updatingName) || renameObjIds.size() <= 0 )
					{
						// When names were updated but none actually changed, no uniqueness check
						// runs at all.
						if ( (!updatingDefaultName && !updatingName) )
						{
							NameUniqueness.check( this, objectIds );
						}
					}
					else
					{
						NameUniqueness.check( this, renameObjIds.toArray() );
					}
				}

				// Set the owner as recipient of the output objects
				if ( outputToSetOwner != null )
					if ( outputToSetOwner != null )
					{
						// Writes the owner value into the _OTHERRECIPIENTS table for each selected
						// output.
						CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
						CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreArrayTableUpdateDef( 
												recipProp.getColumn( 0 ).getTable());
                        updateDef.addColumn(recipProp, ownerValue);
						updateDef.execute( getConnection(), outputToSetOwner );
					}

				if ( outputToDeleteOwner != null && (outputToDeleteOwner.length > 0) )
				{
					CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
					CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreArrayTableUpdateDef( 
												recipProp.getColumn( 0 ).getTable());
                    // Writes a null recipient value for the selected outputs.
                    updateDef.addColumn(recipProp, null);
					updateDef.execute( getConnection(), outputToDeleteOwner );
				}

				if ( outputToCopyOwner != null && outputToCopyOwner.length > 0 )
				{
					CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
					CMDbProperty ownerProperty = (CMDbProperty) CMProperty.OWNER;
					// A dedicated definition copies each output's own OWNER into its recipients
					// instead of one shared value.
					CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreCopyOwnerToRecipsDef( recipProp, ownerProperty );
					CMExecutionContext.checkCancelOrTimeOut();
					updateDef.execute( getConnection(), outputToCopyOwner );
				}

				if( updatingCapacity && (capacityObject != null) )
				{
					// Capacity is parsed from its string form, so "2.5" gives 2.5; a non-numeric
					// string throws NumberFormatException.
					Double capacity = new Double( capacityObject.toString() );
					updatedCapacityProperty( objectIds, capacity );
				}
				
				if( updatingDefaultActiveCM && (defaultActiveCMObject != null))
				{
					// Every updated content manager service is made the unique default in its
					// dispatcher.
					updatedDefaultActiveCMProperty( objectIds);
				}
				
				if( updatingDispatcherPath  && ( oldDispatcherPaths != null) )
				{
					// Each old path is renamed to the string form of the new value.
					updatedDispatcherPathProperty( oldDispatcherPaths,  dispatcherPathObject);
				}

			}
			catch ( SQLException e )
			{
				CMDbStoreExceptionUtil.handleSQLExceptionForNewObject( connection_, e, "cmStoreUnexpectedObjUpdateFailed", false, 
							-1, null, null);
			}	
			finally
			{
				// Queued in every case, even after a failed UPDATE. It takes effect only through
				// commitActions or rollbackActions.
				addTransactionAction( new CMDbStoreTAUpdateCache( this, objectIds, props, values, null ));
	
				// Close the streams which we got from RequestAttachments.
				if ( streamProps != null )
				{
					// Attachment streams are closed here, and close errors are ignored.
					for ( int j = 0; j < streamProps.size(); j++ )
					{
						Object x = streamProps.get( j );
						try
						{
							((InputStream)x).close();
						}
						catch ( Exception e )
						{
						}
					}
				}
				if( objectIds != null && classIds != null )
				{
					ArrayList notifications = null;
	
					// Registered observers receive one CMDbStoreNotification per updated object of
					// the classes they watch, all queued as a single transaction action.
					for ( int i = 0; i < objectIds.length; i++ )
					{
						// Notify the observers of the updated object
					    if( CMDbStoreNotificationObservers.notifyObject( classIds[i]) )
						{
							CMDbStoreNotification notification = new CMDbStoreNotification(
										getObjectStoreID( objectIds[i] ), getObjectClasses().getClassByID( classIds[i] ),
										7 );
							
							if( notifications == null )
							notifications = new ArrayList();
	
							notifications.add( notification );
						}
					}
	
					// Add the notification transaction action
					if ( notifications != null && notifications.size() > 0 )
					{
						addTransactionAction( new CMDbStoreNotificationTA( notifications ) );
					}
				}
	
				if( objectIds != null && classIds != null )
				{
					NotificationBuilder nb = module_.newNotificationBuilder( this );
					// Notifications for the update carry the property list and an empty context
					// map.
					List<Notification> cmNotifications = nb.getNotifications( objectIds, classIds, new ArrayList<CMProperty>(props), "update", new HashMap<String, Object>() );
					if ( cmNotifications != null && cmNotifications.size() > 0 )
					{
						addTransactionAction( module_.newNotificationTA( cmNotifications ) );
					}
				}
				
				if( objectIds != null && classIds != null )
				{
					String storeId;
					// Registers each object with the changed properties found before the UPDATEs.
					for( int index = 0; index < objectIds.length; index++ )
					{
						storeId = getObjectStoreID( objectIds[index] );
						if(eventMgr_.registerEventObject("update", getObjectClasses().getClassByID( classIds[index] ), storeId, changedProps))
						{
							addTransactionAction( eventMgr_.getCMNotificationTable());
						}
					}
				}
			
			}
		}finally{
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER,"update");
		}
	}

	/**
	 * Rolls back an open write transaction, ignoring errors, hands the connection back to the
	 * factory and drops the cache reference. The store can still be used afterwards, since both
	 * are rebuilt lazily.
	 */
	public void release()
	{
		try
		{
			// Roll back any open transaction to release its locks.
			if (inTransaction())
			{
				rollbackTransaction();
			}
		}
		catch(Exception e)
		{
			// Ignored
		}
		finally
		{
			if ( connection_ != null )
			{
				CMDbStoreFactory.releaseConnection( connection_ );
				connection_ = null;
			}
			if ( cache_ != null )
			{
				cache_ = null;
			}
		}
		
	}

	public void copyUserAccountTemplate( String sCamID, List objClss ) throws CMException
	{
		// Checks name uniqueness by default.
		copyUserAccountTemplate(sCamID, objClss, true);
	}

	/**
	 * Copies the children of /configuration/account, optionally only those of the listed classes,
	 * under the account with the given CAMID, in a transaction of its own. Portal page references
	 * are then fixed when folders were included.
	 */
	public void copyUserAccountTemplate( String sCamID, List objClss, boolean checkUniqueness ) throws CMException
	{
		StringBuffer sTemplateSrcPath = new StringBuffer("/configuration/account/*");
		if( objClss != null && objClss.size() > 0 ) 
		{
			// The listed classes are OR-ed into one predicate: folder and mruFolder give
			// [@objectClass='folder' or @objectClass='mruFolder'].
			sTemplateSrcPath.append( "[@objectClass='" +  
										((CMObjectClass)objClss.get( 0 )).getName() );
			sTemplateSrcPath.append( '\'' );
			for( int i=1; i < objClss.size(); i++ )
			{
				sTemplateSrcPath.append( " or @objectClass='" +  
										((CMObjectClass)objClss.get( i )).getName() );
				sTemplateSrcPath.append( '\'' );
			}
			sTemplateSrcPath.append( "]" );
		}
		CMStoreXPath templateSrcPath = new CMStoreXPath( sTemplateSrcPath.toString(), 16 );
		templateSrcPath.setLocksHaveBeenObtained(); //Don't obtain any locks on the path
		
		String sUserAccountPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString( sCamID, '\'' ) + "']";
		CMStoreXPath userAccountPath = new CMStoreXPath( null, sUserAccountPath, false, 17);
		userAccountPath.setLocksHaveBeenObtained(); //Don't obtain any locks on the path
		
		CMStoreQueryResults qresults = null;
		CMStoreQueryResults templateSrcQry = null;
		CMStoreQueryResults copyResults = null;
		boolean bTransactionExecuted = false;
		try 
		{
			// beginTransaction throws while a read or write transaction is active, so this method
			// cannot run inside either.
			beginTransaction();
			
			// Find the user's account in the directory
			
			qresults = executeQuery( userAccountPath, 
									 null, 
									 null, 
									 CMStore.OP_COPY_TARGET,  
									 CMStore.PERM_ADMINQUERY,
									 null );
			// A missing account proxy for the CAMID is an error (cmSearchErrCreateProxy).
			if( !qresults.next() )
			{
				if( CMIndicationGlobals.bDebugLogEnabled )
				{
					// could be that there is no proxy for the user
					CMIndications.CMDebugTrace( "Unable to copy user account template: " + sCamID );
				}
				throw new CMException( "cmSearchErrCreateProxy", 
						new CMException.Parm( "Account", sCamID) );
			}
			
			templateSrcQry = executeQuery( templateSrcPath, 
										   null, 
										   null, 
										   CMStore.OP_COPY_SRC,  
										   CMStore.PERM_ADMINQUERY,
										   null );
			
			// copy needs the row count up front to size its id array, so the template results are
			// counted and then rewound.
			int objectCount = 0;
			// We have to count the number of rows first
			while( templateSrcQry.next() )
			{
				objectCount++;
			}
			templateSrcQry.reset();
			
			// Now perform the copy
			
			copyResults = copy( templateSrcQry, objectCount, qresults.getObjectID(), 
						 		null, true, checkUniqueness, new CMIntList(1),
								new CMIntList(1), new CMIntList(1) );
			
			// Marks that copy ran, so finally leaves the template results to the action copy
			// queued.
			bTransactionExecuted = true;
			commitTransaction();
			
			// Portal pages are fixed only when folders were copied, that is with no class filter
			// or with FOLDER in it. This runs after the commit, in a new transaction.
			if( objClss == null || objClss.contains( CMObjectClass.FOLDER ) )
			{
				copyAccountPortalPages( templateSrcPath.getParent(), userAccountPath );
			}
		}
		catch ( CMStoreDuplicateObject e )
		{
			// This is ok, nothing to do
		}
		finally
		{
			// Rolls back whatever is still open, releases the queries and drops every lock held
			// through the lock manager.
			if( inTransaction() )
			{
				try { rollbackTransaction(); } catch ( Exception e ) { }
			}
			if( qresults != null )
			{
				qresults.release();
			}
			if( templateSrcQry != null && !bTransactionExecuted )
			{
				templateSrcQry.release();
			}
			if( copyResults != null )
			{
				copyResults.release();
			}
			getLockManager().releaseLocks();
		}
	}



    /**
     *  Copies account portal page settings from one account object to another.
     *
     *  @param  srcAccountPath its a path to an account.
     *  @param  destAccountPath its a path to an account.
     *
     *  @exception CMException
     */
    public void copyAccountPortalPages(CMStorePath srcAccountPath, CMStorePath destAccountPath)
        throws CMException
    {
        // Opens its own transaction, so callers must not hold one.
        beginTransaction();

        // initialize query results
        CMStoreQueryResults accountSrcQuery = null;
        CMStoreQueryResults accountDestQuery = null;

        try
        {
            // query the properties that need to be copied (only portal pages)
            accountSrcQuery = executeQuery(srcAccountPath,
                                           new CMProperty[]{ CMProperty.PORTALPAGES },
                                           null,
                                           CMStore.OP_QUERY,
                                           CMStore.PERM_ADMINQUERY,
                                           null);
            // get portal pages
            if (accountSrcQuery == null || !accountSrcQuery.next())
            {  // request didnt return or no portalPages were set
                // Returning here leaves the unused transaction to the rollback in finally.
                return;
            }

            // fix references to the portal pages for this account
            CMDbStoreBaseClassArray updatedPortalPages = new CMDbStoreBaseClassArray();

            // check each portal page reference properly
            CMDbStoreBaseClassArray portalPages = (CMDbStoreBaseClassArray) accountSrcQuery.getValue(0);
            // References into the template account, with paths starting with
            // /configuration/account or CAMID(, are rebased onto the destination account and kept
            // only when the rebased path resolves. All other references are copied unchanged.
            if(portalPages != null)
            for (int i = 0; i < portalPages.getSize(); ++i)
            {
                CMDbStoreObjectReference ref = (CMDbStoreObjectReference) portalPages.getItem(i);
                // get the search path to the pp
                String searchPath = ref.getSearchPath();
                // check if it needs to be fixed
                if (searchPath.startsWith("/configuration/account") || searchPath.startsWith("CAMID("))
                {
                    CMStoreXPath path = new CMStoreXPath(searchPath);
                    String portalPageSearchPath = null;
                    // Template paths keep their part after step 2 and CAMID paths their part after
                    // step 1, both taken with getDescendantSubpath.
                    if (searchPath.startsWith("/configuration/account") && (path.size() > 2))
                    {
                        // correct the search path substituting in the new account
                        portalPageSearchPath = destAccountPath.toString() + path.getDescendantSubpath(2);
                    }
                    else if (searchPath.startsWith("CAMID(") && (path.size() > 1))
                    {
                        // correct the search path substituting in the new account
                        portalPageSearchPath = destAccountPath.toString() + path.getDescendantSubpath(1);
                    }
                    if (portalPageSearchPath != null)
                    {
                        CMStoreQueryResults refResults = null;
                        try
                        {
                           // check if the path is valid
                           refResults = executeQuery(new CMStoreXPath(portalPageSearchPath),
                                                        null,
                                                        null,
                                                        CMStore.OP_QUERY,
                                                        CMStore.PERM_ADMINQUERY,
                                                        null);
                           if(refResults != null && refResults.next())
                            {
                               // The rebased reference carries the found object's id and class,
                               // with no search path.
                               updatedPortalPages.add(new CMDbStoreObjectReference(refResults.getObjectID(),refResults.getObjectClass(),null));
                            }
                        }
                        finally
                        {
                            if (refResults != null)
                            {                                
                                refResults.release();
                            }
                        }
                    }
                }
                else
                {
                     updatedPortalPages.add(ref);
                }
            }

            ArrayList updateProps = new ArrayList();
            ArrayList updateValues = new ArrayList();
            updateProps.add(CMProperty.PORTALPAGES);
            updateValues.add(updatedPortalPages);

            // set the updated property reference on the destination

            // execute a query to get the destination account
            accountDestQuery = executeQuery(destAccountPath,
                                            null,
                                            null,
                                            CMStore.OP_UPDATE,
                                            CMStore.PERM_ADMINQUERY,
                                            null);

            // Updates only when the destination account resolves, inside the transaction opened
            // above.
            if (accountDestQuery.next())
            {
                update(accountDestQuery, updateProps, updateValues);
            }

            commitTransaction();
        }
        finally
        {
            if (accountSrcQuery != null)
            {
                accountSrcQuery.release();
            }
            if (accountDestQuery != null)
            {
                accountDestQuery.release();
            }
            if (inTransaction())
            {
                try
                {
                    rollbackTransaction();
                }
                catch(Exception ignoredException)
                {
                    // cancelling unexpectedly failed
                }
            }
        }
    }

     /**
      * Returns the Cm store object id of the user account represented by the supplied CAMID
      *
      * @param sCamID the camid of the account of interest
      *
      * @return the cmobjectid of the account (cm store)
      *
      * @exception CMException
      */
    public int getUserAccountObjID(String sCamID) throws CMException
    {
        // A null CAMID has no account: -1.
        if (sCamID == null)
        {
            return -1;
        }

        // construct the user account path
        String sUserAccountPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString(sCamID, '\'') + "']";
        // Admin query for any object under /directory whose id equals the CAMID; -1 when none.
        CMStoreXPath userAccountPath =
             new CMStoreXPath(null, sUserAccountPath, false, 10);

        CMStoreQueryResults qresults = null;
        CMProperty[] props =
        {
            CMProperty.ID,
            CMProperty.ANCESTORS,
        };
        qresults = executeQuery(userAccountPath,
                                props,
                                null,
                                0,  // no paging data
                                CMStore.PERM_ADMINQUERY,
                                null);

        // execute the query
        int accountObjectID = -1;
        try
        {
            if (qresults.next())
            {
                accountObjectID = qresults.getObjectID();
            }
        }
        finally
        {
            if (qresults != null)
            {
                qresults.release();
            }
        }
        return accountObjectID;
    }

     /**
      *  This function creates a security proxy in the CM store
      *  for the security object passed in.
      *
      *  @param sCamID is the CAMID of the security object.
      *  @return the object id of the proxy, or -1 if none is created.
      *
      *  @exception CMException
      */
    public int createSecurityProxyObject(String sCamID)
        throws CMException
    {
        // No ancestors, class found by lookup, no update lock, defaults created.
        return createSecurityProxyObject(sCamID, null, null, false, true);
    }

     /**
      *  This function creates a security proxy in the CM store
      *  for the security object passed in.  CAM internal path to
      *  the security object is passed in as the second parameter.
      *
      *  @param sCamID is the CAMID of the security object.
      *  @param arrAncestors is a Array of CAM Internal Paths to the ancestors of the specified object
      *  @param clsObject is the class of the object
      *  @return the object id of the proxy, or -1 if none is created.
      *
      *  @exception CMException
      */
    public int createSecurityProxyObject(String sCamID, List arrAncestors, CMObjectClass clsObject)
        throws CMException
    {
        return createSecurityProxyObject(sCamID, arrAncestors, clsObject, false, true);
    }

    /**
     * Same as the five-argument form without an update lock, returning the proxy together with
     * whether the account already existed before the call.
     */
    public CMProxyAccountData createSecurityProxyObject(String sCamID, List<String> arrAncestors, CMObjectClass clsObject, int tenantID, boolean createMyDefaults)
        throws CMException
    {
        // Existence is checked before creation so the result can report it; the tenant id is only
        // passed through into the result.
        boolean bAccountExisted = getUserAccountObjID(sCamID) >= 0;
        int objectID = createSecurityProxyObject(sCamID, arrAncestors, clsObject, false, createMyDefaults);
        return new CMProxyAccountData(objectID, tenantID, bAccountExisted, null, null);
    }

    /**
     * A tenant of -1 only looks the account up; otherwise the proxy account and its credential
     * are created as needed.
     */
    public int getUserAccountObjectID(String sCamID, List<String> arrAncestors, String trustedCredentials, int tenantID)
        throws CMException
    {
        // A negative tenant only looks the account up; any other value creates or repairs the
        // account and, with credentials, its credential object.
        if (tenantID < 0)
        {
            return getUserAccountObjID(sCamID);
        }
        return createUserAccount(sCamID, arrAncestors, trustedCredentials);
    }

    /**
      *  This function creates a security proxy in the CM store
      *  for the security object passed in.  CAM internal path to
      *  the security object is passed in as the second parameter.
      *
      *  @param sCamID is the CAMID of the security object.
      *  @param arrAncestors is a Array of CAM Internal Paths to the ancestors of the specified object
      *  @param clsObject is the class of the object
      *  @param createUpdateLock is a boolean flag determines whether this method needs to create a 
      *         update lock (true:create lock, false:do not create lock)
      *  @param createMyDefaults is a boolean flag which determines whether account default object 
      *         should be created when the search path is invalid (true:create objects, false:do not create objects)
      *
      *  @return the object id of the proxy, or -1 if none is created.
      *
      *  @exception CMException
      */
    public int createSecurityProxyObject(String sCamID, List arrAncestors, CMObjectClass clsObject, boolean createUpdateLock, boolean createMyDefaults)
        throws CMException
    {
        // No proxies for null CAMIDs, internal CAMIDs starting with ':', or during static
        // requests.
        if (sCamID == null || sCamID.startsWith(":") || CMExecutionContext.get().executingStaticRequest())
        {
            // these never get created in the CM Store
            return -1;
        }

        // When the caller holds no transaction, each update below opens and commits its own.
        boolean useTransactions = !inTransaction(); // this function may be used on its own
        String sProxyPath;

        // the last ancestor is the path of the object itself
        if (arrAncestors != null)
        {
            sProxyPath = (String) arrAncestors.get(arrAncestors.size() - 1);
        }
        else
        {
            // this was an original request, check if the proxy exists in cm
            sProxyPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString(sCamID, '\'') + "']";
        }

        // The lock usage is set explicitly before each lock request below.
        CMStoreXPath proxyPath = new CMStoreXPath(null, sProxyPath, false);

        CMStoreQueryResults qresults = null;
        int retObjID = -1;
        boolean bAccountExisted = false;

        try
        {
            // get retobjid in case it exists
            proxyPath.setLockManagerUsageFlag(10);
            // Locks are held only for the existence check and released right after it, before any
            // creation work.
            getLockManager().requestLocks(proxyPath);

            qresults = executeQuery(proxyPath,
                                    null,
                                    null,
                                    0,  // no paging data
                                    CMStore.PERM_ADMINQUERY,
                                    null);

            if (qresults .next())
            {
                // get first element returned
                retObjID = qresults .getObjectID();
                // An existing object's class replaces the caller's hint.
                clsObject = qresults.getObjectClass();

                // To prevent from doing this check on every query, we only verify existing account objects.
                // If an account misses a child, we then create it if necessary
                if( clsObject == CMObjectClass.ACCOUNT )
                {
                    // objects exist, no need to do anything else
                    if( verifyAccountChildren( sProxyPath, null ) )
                    {
                        createMyDefaults = false;
                    }
                }
            }
            // The locks are dropped and the obtained flag cleared, so the path can be locked again
            // with another usage.
            qresults .release();

            getLockManager().releaseLocks();
            proxyPath.clearLocksHaveBeenObtained();    

            // dont get lock if it is not required
            if (retObjID >= 0 && createMyDefaults == false)
            {
                // only request to retain lock when asked to create it
                if (createUpdateLock)
                {
                    // check retrieve only while retaining update
                    proxyPath.setLockManagerUsageFlag(13);
                    // Usage 13 keeps a lock on the existing proxy; this method does not release
                    // it.
                    getLockManager().requestLocks(proxyPath);
                }

                return retObjID;
            }

            // Records whether the object existed; an existing account that lacks default folders
            // continues only to create them. While executeQuery has proxy creation switched off,
            // no proxy is created and retObjID keeps the value found above, but the template copy
            // at the end can still run.
            bAccountExisted = (retObjID >= 0);

            String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(sCamID);
            CMStoreXPath directoryPath = new CMStoreXPath("/directory/namespace[@id='" + CMStoreXPath.attributeEncodeString(namespaceID) + "']");
            directoryPath.setLockManagerUsageFlag(11);

            CMStoreXPath templateSrcPath = new CMStoreXPath("/configuration/account/*", 16);
            // Non-account proxies lock only the namespace path. Accounts, or objects of unknown
            // class, also lock the account template path, which is read while the account is
            // created.
            if ((clsObject != CMObjectClass.ACCOUNT) && (clsObject != null))
            {
                getLockManager().requestLocks(directoryPath);
            }
            else
            {
                // only requesting 2 locks
                ArrayList locks = new ArrayList(2);
                locks.add(directoryPath);
                locks.add(templateSrcPath);

                getLockManager().requestLocks(locks);
                locks = null;
            }

            // create proxies only if it is enabled
            if (CMExecutionContext.get().proxyCreationEnabled())
            {
                // if we have no ancestor information, obtain it from the access manager
                if (arrAncestors == null)
                {
                    // acquire security tokens
                    try
                    {                        
                        // For the current user the ancestors come from the execution context.
                        // Others are requested from the access manager, which also appends the
                        // class as the last element when no class was given.
                        if (sCamID.equalsIgnoreCase(CMExecutionContext.get().getCurrentUser()))
                        {
                            arrAncestors = CMExecutionContext.get().getCurrentUserAncestors();
                        }
                        else
                        {
                            arrAncestors = AccMan.getAncestorsAndSelf(sCamID, (clsObject == null));
                            if (arrAncestors == null)
                            {
                                throw new CMException("cmSearchErrCreateProxy", new CMException.Parm("Account", sCamID));
                            }
                            if (clsObject == null)             // need to determine class from objectinfo
                            {
                                clsObject = (CMObjectClass) arrAncestors.get(arrAncestors.size() - 1);
                                // The class element is removed so that only paths remain.
                                arrAncestors.remove(arrAncestors.size() - 1);
                            }
                        }
                    }
                    catch (AAAException ex)
                    {
                        CMException cmex = new CMException(ex, "cmErrAddUserPolicy");
                        throw (cmex);
                    }
                }

                // set up the new proxies
                createSecurityProxies(arrAncestors, clsObject);

                // check the results
                CMStoreQueryResults resultsTarget = null;
                CMProperty[] targetprops = new CMProperty[1];
                targetprops[0] = CMProperty.OBJECTCLASS;
                try
                {
                    // The proxy is read again to get its id for the owner update.
                    resultsTarget = executeQuery(proxyPath,
                                                 targetprops,
                                                 null,
                                                 CMStore.OP_COPY_TARGET, // writable
                                                 CMStore.PERM_ADMINQUERY,
                                                 null);
                    if (resultsTarget .next())
                    {
                        // get the objectid of the last proxy
                        retObjID = resultsTarget.getObjectID();
                    }

                    // Default empty 'owner' fields might need to be patched, if missing
                    resultsTarget .reset();  // rewind results to first item
                    // Every account except ::Anonymous becomes its own owner, through a reference
                    // holding its id, class and a CAMID("...") select path.
                    if (clsObject == CMObjectClass.ACCOUNT && !sCamID.equals("::Anonymous"))
                    {
                        ArrayList names = new ArrayList();
                        ArrayList values = new ArrayList();

                        names.add(CMProperty.OWNER);

                        CMDbStoreBaseClassArray owner = new CMDbStoreBaseClassArray();
                        owner.add(new CMDbStoreObjectReference(retObjID,
                                                               clsObject,
                                                               "CAMID(\"" + sCamID + "\")"));
                        values.add(owner);

                        if (useTransactions)
                        {
                            beginTransaction();
                        }

                        update(resultsTarget, names, values);

                        if (useTransactions)
                        {
                            commitTransaction();
                        }
                    }
                }
                finally
                {
                    // A failed update rolls back the transaction this method opened; a caller's
                    // transaction is left alone.
                    if (useTransactions && inTransaction())
                    {
                        try
                        {
                            rollbackTransaction();
                        }
                        catch(Exception ignoreOp)
                        {
                            // cancelling unexpectedly failed
                        }
                    }
                    if (resultsTarget != null)
                    {
                        resultsTarget.release();
                    }
                }
            }
        }
        finally
        {
            CMQueryUtils.safeQueryResultsRelease(qresults);
        }
        // Runs after the proxy query is released. Name uniqueness is checked only when the account
        // already existed.
        if (clsObject == CMObjectClass.ACCOUNT && createMyDefaults )
        {
            // check if the account already existed using the value of bAccountExisted previously set
            boolean checkNameUniqueness = bAccountExisted;

            copyUserAccountTemplate(sCamID, null, checkNameUniqueness);
        }

        return retObjID;
    }

    /**
     * Walks the lineage from index 2, treating each previous entry as the parent. The parent must
     * exist, and a missing child is created with class-specific properties. Entries 0 and 1 are
     * never created here, and entry 1 must already resolve.
     */
    private void createSecurityProxies(List proxyLineage, CMObjectClass classHint)
        throws CMException
    {
        // build up the proxies for camlineage.
        CMStoreQueryResults qresults = null;

        try
        {
           int parentID = -1;
           CMStorePath parentPath = new CMStoreXPath((String)proxyLineage.get(1), 10);

           for (int idx = 2; idx < proxyLineage.size(); idx++)
           {
              // rotate out previous query and start new one
              if (qresults != null)
              {
                 qresults.release();
              }

              // The parent is looked up each iteration; for idx above 2 it is the path found or
              // created in the previous iteration.
              qresults = executeQuery(parentPath,
                                       null,
                                       null,
                                       0,  // no paging data
                                       CMStore.PERM_ADMINQUERY,
                                       null);

              if (qresults.next())
              {
                 // get the objectid of the parent
                 parentID = qresults.getObjectID();
              }
              else
              {
                  throw new CMException("cmSearchErrCreateProxy", new CMException.Parm("Account", parentPath.toString()));
              }

              // check if the current path exists
              String sPath = (String)proxyLineage.get(idx);
              if (CMIndicationGlobals.bDebugLogEnabled)
              {
                  CMIndications.CMDebugTrace("proxy["+idx+"]: parentID="+parentID+", path="+sPath);
              }

              // The child path becomes the next iteration's parent path.
              CMStorePath path = parentPath = new CMStoreXPath(null, sPath, false, 10);

              qresults .release();
              qresults = executeQuery(path,
                                       null,
                                       null,
                                       0,  // no paging data
                                       CMStore.PERM_ADMINQUERY,
                                       null);

              if (!qresults.next())
              {
                 if (CMIndicationGlobals.bDebugLogEnabled)
                 {
                     CMIndications.CMDebugTrace("\tproxy["+idx+"] does not exist!");
                 }

                 // the path does not exist, therefore need to create it
                 // get the camid from the path
                 String sCamPath = (String)proxyLineage.get(idx);
                 // The CAMID is taken from the internal path. The class comes from the hint only
                 // for the last entry; otherwise it is looked up by CAMID.
                 String sCamID = CMCAMIDHelper.getCAMIDFromInternalPath(sCamPath, false);

                 CMObjectClass cls = null;
                 if (idx == proxyLineage.size()-1 && classHint != null)
                 {
                    cls = classHint;
                 }
                 if ( cls == null )
                 {
                     // need to get object info
                     String sCamIDFunc = CMCAMIDHelper.getCAMIDFromInternalPath(sCamPath, true);
                     cls = CMCAMIDHelper.getClassFromCAMID(this,sCamIDFunc);
                 }

                 boolean useTransactions = !inTransaction();
                 ArrayList names = null;
                 ArrayList values = null;

                 // The new object's name is the current date in ISO form; a clash adds a counter
                 // below.
                 String objName = CMDateUtils.getIsoDate(new Date());

                 names = new ArrayList();
                 values = new ArrayList();

                 if (cls == CMObjectClass.ACCOUNT)
                 {
                     boolean isAnonymous = false;

                     if (sCamID.equals("::Anonymous"))
                     {
                         // anonymous user gets special name
                         objName = CMError.getMessage("cmInitAnonymous", null, null);
                         isAnonymous = true;
                     }

                     // we need to set up the user account policies from the template
                     ArrayList accountProps = new ArrayList();
                     // Copies the template account's updatable, non-data properties, except class,
                     // name, owner, id and parameters, as the new account's initial values.
                     CMProperty[] allAccountProps = CMObjectClass.ACCOUNT.getProperties();

                     // pick the writable properties
                     for (int i=0; i < allAccountProps.length; i++)
                     {
                         CMProperty prop = allAccountProps[i];
                         if (prop != CMProperty.OBJECTCLASS
                             && !prop.hasMeaning(CMPropertyMeaning.DATA)
                             && prop != CMProperty.OBJECTCLASS
                             && prop != CMProperty.NAME
                             && prop != CMProperty.OWNER
                             && prop != CMProperty.ID
                             && prop != CMProperty.PARAMETERS
                             && CMObjectClass.ACCOUNT.hasProperty(prop)
                             && prop.isUpdateable()
                             )
                         {
                             accountProps.add(prop);
                         }
                     }

                     // temporarily set up values
                     CMProperty[] props = null;

                     // convert to array
                     props = new CMProperty[accountProps.size()];
                     accountProps.toArray(props);

                     CMStoreQueryResults templateSrcQry = null;

                     try
                     {
                         CMStoreXPath templateSrcPath = new CMStoreXPath("/configuration/account", 16);
                         // Reads the template values in the same order as accountProps.
                         templateSrcQry = executeQuery(templateSrcPath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

                         if (templateSrcQry.next())
                         {
                             for (int i=0; i < accountProps.size(); i++)
                             {
                                 Object value = templateSrcQry.getValue(i);

                                 // The template's POLICIES become a policy for this user. A
                                 // failure is logged and the template's own value is kept.
                                 if (accountProps.get(i) == CMProperty.POLICIES)
                                 {
                                     try
                                     {
                                         // create the new policy
                                         value = AccMan.createUserAccountPolicyFromTemplate(sCamID, (byte[])value, sCamID.startsWith("::"));
                                     }
                                     catch (AAAException ex)
                                     {
                                         CMException cmex = new CMException(ex, "cmErrAddUserPolicy");
                                         CMIndications.logException(cmex);
                                     }
                                     catch (Exception ex)
                                     {
                                         CMException cmex = new CMException(ex, "cmErrAddUserPolicy");
                                         CMIndications.logException(cmex);
                                     }
                                 }

                                 // only non-null values get added
                                 if (value != null)
                                 {
                                     names.add(accountProps.get(i));
                                     values.add(value);
                                 }
                             }
                         }
                     }
                     finally
                     {
                         CMQueryUtils.safeQueryResultsRelease(templateSrcQry);
                     }

                     accountProps = null;

                     // set the id and an empty owner
                     names.add(CMProperty.ID);
                     // ID holds the CAMID, and OWNER is explicitly null so that createObject does
                     // not default it to the current user.
                     values.add(sCamID);

                     names.add(CMProperty.OWNER);
                     values.add(null);

                     if (isAnonymous)
                     {
                         // the anonymous account gets its localized name as user name
                         CMObjectClass accountClass = CMExecutionContext.get().getStore().getObjectClasses().getClassByName("account");
                         CMProperty prop = accountClass.getProperty("userName");
                         if (prop != null)
                         {
                             names.add(prop);
                             values.add(objName);
                         }
                     }
                     else
                     {
                         // determine the name of the user with that camid
                         String sDefaultName = null;

                         // The display name comes from the session for the current user and from
                         // CAM for anyone else. Failures are logged, and the name is then left
                         // out.
                         String sCurrentUserSearchPath = CMExecutionContext.get().getCurrentUserSearchPath();
                         if ( CMCAMIDHelper.CAMIDFromSearchPath(sCurrentUserSearchPath).equals(sCamID))
                         {
                             // this is a proxy object for the current user
                             sDefaultName = CMExecutionContext.get().getCurrentUserDisplayName();
                         }
                         else
                         {
                             // obtain default name from account
                             CMProperty[] prop = {CMProperty.DEFAULTNAME};
                             try
                             {
                                 CMAAAObjectPropertiesDoc aaaDoc = new CMAAAObjectPropertiesDoc(CMObjectClass.ACCOUNT, sCamID, prop);
                                 Object defaultName = aaaDoc.getValue(0);
                                 if ( defaultName != null)
                                 {
                                     sDefaultName = defaultName.toString();
                                 }
                             }
                             catch(CMException cmEx)
                             {
                                 CMIndications.logException(cmEx);
                             }
                         }

                         // set any default name we found
                         if (sDefaultName != null && sDefaultName.length() > 0)
                         {
                             // _FIRSTLOGONNAME is set only for a non-empty name.
                             names.add(CMProperty._FIRSTLOGONNAME);
                             values.add(sDefaultName);
                         }
                     }
                 }
                 else if (cls == CMObjectClass.NAMESPACE)
                 {
                    // Namespaces and the four folder-like classes get only ID and a null OWNER;
                    // other classes keep the lists built above, which are empty for them.
                    names = new ArrayList();
                    values = new ArrayList();

                    // add the id
                    names.add(CMProperty.ID);
                    values.add(sCamID);

                    // add the owner
                    names.add(CMProperty.OWNER);
                    values.add(null);
                 }
                 else if ((cls == CMObjectClass.NAMESPACEFOLDER) ||
                          (cls == CMObjectClass.GROUP) ||
                          (cls == CMObjectClass.ROLE) ||
                          (cls == CMObjectClass.DISTRIBUTIONLIST))
                 {
                     names = new ArrayList();
                     values = new ArrayList();

                     // add the id
                     names.add(CMProperty.ID);
                     values.add(sCamID);

                     // add the owner
                     names.add(CMProperty.OWNER);
                     values.add(null);
                 }

                 // try and create the new proxy
                 boolean bDuplicate = true;
                 // Name clash loop: the date, then the date with 0, 1, 2 and so on appended, until
                 // createObject succeeds. Other errors leave the loop by exception.
                 int iDuplicate = 0;
                 String newName = objName;

                 while (bDuplicate)
                 {
                     try
                     {
                         bDuplicate = false;

                         if (useTransactions )
                         {
                            beginTransaction();
                         }

                         // createObject needs a transaction; if the caller has none, one is opened
                         // and committed per attempt.
                         CMStoreQueryResults createResults = createObject(parentID, new CMDbStoreString(newName), cls, names, values);

                         // we need to iterate over these results to actually execute the create
                         // the objectID returned is ignored
                         while(createResults.next())
                         {
                             if (CMIndicationGlobals.bDebugLogEnabled)
                             {
                                 CMIndications.CMDebugTrace("\tproxy["+idx+"] created: (parentId="+parentID+") "+createResults.getSearchPath());
                             }
                         }

                         // release the query
                         createResults.release();

                         if (useTransactions)
                         {
                            commitTransaction();
                         }
                     }
                     catch(CMStoreDuplicateObject ex)
                     {
                         bDuplicate = true;
                         newName = objName + Integer.toString(iDuplicate++);
                     }
                     finally
                     {
                         // A failed attempt rolls back its own transaction, so a retry after a
                         // duplicate starts clean.
                         if (useTransactions && inTransaction())
                         {
                            // something has gone wrong. release the transaction
                            try
                            {
                               rollbackTransaction();
                            }
                            catch(Exception ignoreOp)
                            {
                               // ignore a cancel transaction error here because something else went horribly wrong
                            }
                         }
                    }
                }
            }
              // Released each iteration before the next parent query.
              if (qresults != null)
              {
                 qresults.release();
              }
           }
        }
        finally
        {
            if (qresults != null)
            {
                qresults.release();
            }
        }
    }

    /**
     *  This function returns the name of a specified object.
     *
     *  @param objectID is the CM id of the object who's name is requested.
     *
     *  @return string name of the specified object.
     *
     *  @exception CMException
     *
     *  @see #getAllObjectNames(int)
     */
    public String getObjectName(int objectID)
        throws CMException
    {
        try
        {
            // Name in the cache search locales from CMDbStoreCacheUtil; cache errors become
            // cmErrCache.
            return getCache().CMCacheGetName(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     *  This returns a collection of names for the specified object.
     * 
     *  @param objectID This is the CM id of the object who's name is requested.
     * 
     *  @return collection of localized strings containing the names
     * 
     *  @exception CMException
     * 
     *  @see #getObjectName(int)
     */
    public CMDbStoreLocalizedStringArray getAllObjectNames(int objectID) 
        throws CMException
    {
        ArrayList values = new ArrayList();
        ArrayList locales = new ArrayList();
        try
        {
            // The cache fills two parallel lists, names and locale ids; entry i of each forms one
            // localized string.
            getCache().CMCacheGetAllNames(objectID, values, locales);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");      
        }

        // combine and return the output
        CMDbStoreLocalizedStringArray names = new CMDbStoreLocalizedStringArray();
        for (int nameIdx=0, nameCount=values.size(); nameIdx!=nameCount; nameIdx++)
        {
            // Locale ids are narrowed to short before the lookup.
            names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale((short)(((Integer)locales.get(nameIdx)).intValue())), (String)values.get(nameIdx)));
        }

        return names;
    }

    /**
     *  This function retrieves the search path to an object.
     *
     *  @param objectID is the CM id of the object who's search path is requested.
     *
     *  @return string search path of the specified object.
     *
     *  @exception CMException
     */
    public String getObjectSearchPath(int objectID)
        throws CMException
    {
        try
        {
            // Search path in the cache search locales.
            return getCache().CMCacheGetSearchPath(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     *  This function looks up an object in the CM Store and returns its
     *  StoreID value.
     *
     *  @param objectID the Object whose StoreID is requested.
     *
     *  @return the StoreID value of the Object.
     *
     *  @exception CMException
     */
    public String getObjectStoreID(int objectID)
        throws CMException
    {
        String searchPath;

        // Retrieve the StoreID of the full blown object
        try
        {
            // The raw value from the cache is normalized before it is returned.
            searchPath = getCache().CMCacheGetStoreId(objectID, false);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }

        // Return the normalized StoreID
        return CMCAMIDHelper.normalizeStoreID(searchPath);
    }

    public InternalStoreId getInternalStoreId(int objectID)
    {
        // No cache exception to translate here.
        return getCache().getInternalStoreId(objectID);
    }

    /**
     * Returns the security search path of a given object.
     *
     *  @param objectID the Object whose Security Reference is requested.
     *
     * @return returns a search path which may be used to lock an object who's security also needs locking.
     *
     * @exception CMException
     */
    public String getObjectSecurityReference(int objectID)
        throws CMException
    {
        try
        {
            return getCache().CMCacheGetSecurityReference(objectID);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     * Returns the class associated with an object given its object id.
     *
     * @param objectID the Object whose class is requested.
     *
     * @return the object class
     *
     * @exception CMException
     */
    public CMObjectClass getObjectClass(int objectID)
        throws CMException
    {
        try
        {
            // The class id from the cache is mapped to the class through the factory-wide class
            // table.
            int classID = getCache().CMCacheGetClass(objectID);
            return CMDbStoreFactory.objectClasses_.getClassByID(classID);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    /**
     * Checks an id and returns whether its a valid object or not.
     *
     * @param objectID the Object who may or may not be valid.
     *
     * @return Valid id
     *
     * @exception CMException
     */
    public boolean isObjectIDValid(int objectID)
        throws CMException
    {
        try
        {
            return getCache().CMCacheIsObjectValid(objectID);
        }
        catch (CMCacheException ex)
        {
            throw new CMException(ex, "cmErrCache");
        }
    }

    public boolean isInitialized()
    {
        // Reflects only what the constructor received.
        return bInitialized_;
    }


    public int createUserAccount (String sCamID, List arrAncestors, String trustedCredentials)
        throws CMException
    {
        // The account info always comes from the current execution context and is released on
        // every path.
        UserAccountInfo userAccountInfo = CMExecutionContext.get()
                .getCurrentUserAccountInfo();
        int accountObjectID = userAccountInfo.getAccountObjId();
        // A null CAMID returns the current account id unchanged.
        if (sCamID == null)
        {
            userAccountInfo.release ();
            return accountObjectID;
        }

        boolean useTransactions = !inTransaction();
        boolean newAccountCreated = false;
        try
        {
            // An existing account (id > 0) is verified and repaired if needed. Otherwise a new
            // proxy account is created, holding an update lock when credentials are to be stored.
            if (accountObjectID > 0)
            {
                // Check that the proxy account is still at its expected location and
                // repair its ancestors if it is not.
                int internalObjID = verifyProxyAccount (userAccountInfo, arrAncestors, trustedCredentials);
                // Repair runs when the internal path finds no object or another object, and the
                // CAMID is external.
                if ((internalObjID < 0 || internalObjID != accountObjectID)
                        && CMCAMIDHelper.CAMIDIsExternal (sCamID))
                {
                    repairAccountAncestors (userAccountInfo, arrAncestors, trustedCredentials);
                }

                // For the current user, go create the user's default directories.
                String sCurrentUserCAMID = CMExecutionContext.get().getCurrentUser();
                // Default folders are checked only for the current user.
                if (sCamID.equals (sCurrentUserCAMID))
                {
                    // Make sure user folder (i.e. MY FOLDER,etc...) account children exist.
                    verifyAndCreateMyDefaults (sCamID);
                }
            }
            else
            {
                // Create proxy account under internal namespace.
                accountObjectID = createSecurityProxyObject(sCamID, arrAncestors, CMObjectClass.ACCOUNT,
                        (trustedCredentials != null), true);
                newAccountCreated = true;
            }
            // account exists to create credential
            if (trustedCredentials != null && accountObjectID != -1)
            {
                // Only an existing account is locked here, with usage 11, before its credential is
                // read.
                if (!newAccountCreated)
                {
                    int[] lockObj = new int[1];
                    lockObj[0] = accountObjectID;
                    getLockManager().requestLocksToObjects(lockObj, 11);
                }
                CMCacheQueryInstance credentialObject = null;
                try
                {
                    // attempt to read the credential object
                    int[] accountObjects = new int[1];
                    accountObjects[0] = accountObjectID;
                    CMStoreXPath newPath = new CMStoreXPath ("/*/credential");
                    credentialObject = (getCache().executeAdminQuery(accountObjects,
                            1, newPath,
                            0));
                    ArrayList names = new ArrayList();
                    ArrayList values = new ArrayList();
                    names.add (CMProperty.CREDENTIALS);
                    values.add (trustedCredentials);
                    names.add (CMProperty.NAME);
                    values.add (CMLocaleUtils.getLocalizedStringsForMessageID("cmNameCredential"));
                    // create the transaction
                    if (useTransactions)
                        beginTransaction();
                    // An existing credential is updated with the new credentials and name.
                    // Otherwise one is created under the account, named in the request's content
                    // locale.
                    if (credentialObject.count() > 0)
                    {
                        CMDbStoreCacheQueryResults updateObjs = new CMDbStoreCacheQueryResults(this,
                            credentialObject.resultObjects (), null, null, null,
                            0,
                            512, null, null);
                        update(updateObjs, names, values);
                    }
                    else
                    {
                        String credentialNameStr = CMError.getMessage("cmNameCredential",
                                null,
                                CMExecutionContext.get().getRequestLocale("contentLocale")
                                        .toLocale());
                        createObject(accountObjectID, new CMDbStoreString (credentialNameStr),
                                CMObjectClass.CREDENTIAL, names, values).release();
                    }
                    // Committed only when this method opened the transaction.
                    if (useTransactions)
                        commitTransaction();
                }
                catch (CMCacheException e)
                {
                    throw new CMStoreUnexpected(e,
                            "cmStoreUnexpectedCacheQuery");
                }
                finally
                {
                    if (useTransactions && inTransaction())
                    {
                        try
                        {
                            rollbackTransaction();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    if (credentialObject != null)
                    {
                        try
                        {
                            credentialObject.release();
                        }
                        catch (CMCacheException e)
                        {
                            throw new CMStoreUnexpected(e,
                                    "cmStoreUnexpectedCacheQuery");
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Every failure, runtime errors included, is rethrown as cmSearchErrCreateProxy naming
            // the current account.
            throw new CMException (e, "cmSearchErrCreateProxy",
                    new CMException.Parm ("Account", userAccountInfo.getCAMID()));
        }
        finally
        {
            // Locks taken on this path are released, and so is the account info.
            getLockManager().releaseLocks();
            userAccountInfo.release ();
        }
        return accountObjectID;
    }

    // Called from CMDbStore.createUserAccount().
    // Looks up the object found at the account's internal search path.
    // Returns that object's id, else -1 if no object is found there.
    private int verifyProxyAccount (UserAccountInfo userAccountInfo, List camAncestors, String trustedCredentials) throws Exception
    {
        int accountObjectID = userAccountInfo.getAccountObjId();
        if (accountObjectID < 0)
        {
            return accountObjectID;
        }

        String internalPathStr = userAccountInfo.getInternalSearchPath();
        if (internalPathStr == null)
        {
            // Prevents an NPE on "new CMStoreXPath"
            return -1;
        }

        // The internal path is locked for the lookup and unlocked in finally.
        CMStoreXPath internalPath = new CMStoreXPath (internalPathStr);

        CMStoreQueryResults qresults = null;

        // Obtain locks.
        getLockManager().requestLocks(internalPath);

        qresults = executeQuery (internalPath, null, null, 0,
                                 CMStore.PERM_ADMINQUERY, null);

        int internalObjID = -1;
        try
        {
            // Should only be one row, so we don't need to loop.
            if (qresults.next())
            {
                internalObjID = qresults.getObjectID();
            }
        }
        finally
        {
            // Release locks.
                getLockManager().releaseLocks();

            if (qresults != null)
                qresults.release();
        }

        return internalObjID;
    }

    // Called from CMDbStore.createUserAccount().
    // Move the account object with all of its children under the account's proxy parent.
    private void repairAccountAncestors (UserAccountInfo userAccountInfo, List camAncestors, String trustedCredentials) throws Exception
    {
        int accountObjectID = userAccountInfo.getAccountObjId();

        CMIndications.CMDebugTrace("verifyProxyAccount: proxy account ancestors have changed: " + userAccountInfo.getCAMID());

        CMCacheQueryInstance cacheQuery = null;
        try
        {
            // Create the proxy (ancestors) of the userAccountInfo if they do not yet exist.
            String parentCAMID = userAccountInfo.getParentCAMID();
            // The ancestor list without its last element is the parent's lineage; the parent proxy
            // is created as a NAMESPACEFOLDER if it is missing.
            List parentAncestors = camAncestors.subList(0, camAncestors.size() - 1);
            int parentObjectID = createSecurityProxyObject (parentCAMID, parentAncestors, CMObjectClass.NAMESPACEFOLDER,
                    (trustedCredentials != null), true);

            // Move account object to the new proxy (under parentObjectID).
            int[] targetObjects = {accountObjectID};

            CMStoreXPath path = new CMStoreXPath ("/*");
            String cacheQueryPath = path.getCacheQueryPath();

            CMExecutionContext.checkCancelOrTimeOut();
            // The account is locked with usage 13 before it is read and moved.
            getLockManager().requestLocksToObjects (targetObjects, 13);

            // Get a handle to the account object
            cacheQuery =
                    getCache().executeAdminQuery (targetObjects, targetObjects.length, cacheQueryPath,
                                             4, CMDbStoreLockUtil.getLockUsageFromAction(4), true);

            int[] resultObjects = cacheQuery.resultObjects();
            int numResults = resultObjects.length;
            // Zero results means the account could not be found. This is logged with its details
            // and reported as cmSearchErrCreateProxy.
            if (numResults <= 0)
            {
                String internalPathStr = userAccountInfo.getInternalSearchPath();

                IllegalStateException state = new IllegalStateException("CAMID=" + userAccountInfo.getCAMID()
                        + ", internalPathStr=" + internalPathStr
                        + ", numResults<=0, parentObjectID=" + parentObjectID);
                CMIndications.logException(state);
                throw new CMException("cmSearchErrCreateProxy",
                                      new CMException.Parm("Account", userAccountInfo.getCAMID()));
            }

            // Opens its own transaction, so it must not run inside one.
            beginTransaction();

            // Moved without renaming.
            move(cacheQuery, parentObjectID, null);

            commitTransaction();

            CMIndications.CMDebugTrace("verifyProxyAccount: account ("+accountObjectID+") moved to new proxy location ("+parentObjectID+")");
        }
        catch (Throwable t)
        {
            // Logged here and wrapped again by createUserAccount.
            CMIndications.logException(t);
            throw new CMException (t, "cmSearchErrCreateProxy",
                    new CMException.Parm ("Account", userAccountInfo.getCAMID()));
        }
        finally
        {
            getLockManager().releaseLocks();

            // close cacheQuery
            if (cacheQuery != null)
                cacheQuery.release();
        }
    }

    public void verifyAndCreateMyDefaults (String sCamID)
            throws CMException
    {
        // verifyAccountChildren leaves the still-missing folder classes in the list, and only
        // those are copied from the template.
        List listObjToCreate = new ArrayList();
        String sProxyPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString(sCamID, '\'') + "']";
        boolean bNeedCreateChildren = !(verifyAccountChildren(sProxyPath, listObjToCreate));
        if (bNeedCreateChildren)
        {
            copyUserAccountTemplate(sCamID, listObjToCreate);
        }
    }

    /**
     * Returns true when the account at sProxyPath already has a folder, an mruFolder and a
     * subscriptionFolder child. Otherwise it returns false and leaves the missing classes in
     * listObjToCreate. A null or empty path returns false without touching the list.
     */
    private boolean verifyAccountChildren (String sProxyPath, List listObjToCreate)
            throws CMException
    {
        if (sProxyPath == null
            || sProxyPath.length() == 0)
            return false;
        if (listObjToCreate == null)
            listObjToCreate = new ArrayList();
        CMStoreXPath userAccountDescendantsPath =
                (CMStoreXPath)CMStoreXPath.parse (sProxyPath
                                                                                          + "/*"
                                                                                          + "[@objectClass='folder' or @objectClass='mruFolder' or @objectClass='subscriptionFolder']");
        // -----------------------------------------------------------------
        // Verify that the folders exist required by account
        // -----------------------------------------------------------------
        userAccountDescendantsPath.setLockManagerUsageFlag (10);
        // Locks the children query before it runs.
        getLockManager().requestLocks(userAccountDescendantsPath);
        CMStoreQueryResults qresults = null;
        try
        {
            CMExecutionContext.checkCancelOrTimeOut();

            qresults = executeQuery(userAccountDescendantsPath, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

        // All three are assumed missing and removed as they are found; the loop stops early once
        // the list is empty.
        listObjToCreate.add(CMObjectClass.FOLDER);
        listObjToCreate.add(CMObjectClass.MRUFOLDER);
        listObjToCreate.add(CMObjectClass.SUBSCRIPTIONFOLDER);

        while (qresults != null
               && listObjToCreate.size() > 0
               && qresults.next())
        {
            if (qresults.getObjectClass() == CMObjectClass.FOLDER)
            {
                listObjToCreate.remove(CMObjectClass.FOLDER);
            }
            else
            if (qresults.getObjectClass() == CMObjectClass.MRUFOLDER)
            {
                listObjToCreate.remove(CMObjectClass.MRUFOLDER);
            }
            else
            if (qresults.getObjectClass() == CMObjectClass.SUBSCRIPTIONFOLDER)
            {
                listObjToCreate.remove(CMObjectClass.SUBSCRIPTIONFOLDER);
            }
        }
        // Example: with only a folder and an mruFolder present, the list ends as
        // [subscriptionFolder] and the method returns false.
        if (listObjToCreate.size() == 0)
        {
            // No folders to create
            return true;
        }
        }
        finally
        {
            if (qresults != null)
                qresults.release();
        }
        return false;
    }

    public void createSessionStorage() throws CMException
    {
        // Makes sure the current user's session object exists and has a policy. It is created
        // under the user's account, named by the MD5 of the passport, or its policy is filled when
        // missing or when wasAcquired reports true. Must be called outside a transaction.
        CMExecutionContext ctx = CMExecutionContext.get();
        String passportID = ctx.getAccManPassportID();
        boolean  bCreateSessionsFolder = false;
        boolean  bupdatePolicy = false;
        CMStoreQueryResults qresults = null;
        String sCAMID = ctx.getCurrentUser();
        if (inTransaction())
            throw new IllegalStateException ("createSessionStorage CANNOT be called from within a transaction");

        try
        {
          // '~~' is the session object path used by the session branch of executeQuery.
          CMStoreXPath sessionFolderPath = new CMStoreXPath ("~~", 10);
          try
          {
            getLockManager().requestLocks(sessionFolderPath);

            CMProperty[] props = new CMProperty[]{CMProperty.OBJECTCLASS,CMProperty.POLICIES};
            // Retrieve the sessions folder and its policy
            qresults = executeQuery(sessionFolderPath, props, null, CMStore.OP_DELETE, CMStore.PERM_ADMINQUERY, null);
            // Get the first row
            if (!qresults.next())
            {
                bCreateSessionsFolder = true;
            }
            else {
                // The session object's id is stored in the context even when only its policy needs
                // work.
                ctx.setCurrentUserSessionObjectID(qresults.getObjectID());
                // ::Anonymous never gets its policy updated.
                if (qresults.getValue(1) == null || qresults.wasAcquired())
                    if(!sCAMID.equals("::Anonymous"))
                        bupdatePolicy = true;
            }
          }
          finally
          {
            // Rewound rather than released, since the policy update below reuses these results;
            // the outer finally releases them.
            if (qresults != null)
                qresults.reset();
            getLockManager().releaseLocks();
          }

          CMCacheQueryInstance cacheQuery = null;
          byte[] userSessionPolicy = null;
          // The session policy is derived from the /configuration/account policy by the access
          // manager. Any failure is logged and leaves userSessionPolicy null.
          if (bCreateSessionsFolder || bupdatePolicy)
            try
            {
                CMStoreXPath path = new CMStoreXPath("/configuration/account");
                cacheQuery = getCache().executeAdminQuery(path,
                                                     0);
                if (cacheQuery.count() > 0)
                {
                    byte[] AccountPolicy = getPolicy(cacheQuery.resultObjects()[0]);
                    if (AccountPolicy != null)
                        userSessionPolicy = AccMan.createUserSessionPolicyFromTemplate(sCAMID, AccountPolicy);
                }
            }
            catch (CMCacheAccessDenied e){}
            catch (AAAException e2)
            {
                CMException cmex = new CMException(e2, "cmErrAddUserPolicy");
                CMIndications.logException(cmex);
            }
            catch (CMCacheException e3) {
                CMException ce = new CMException(e3,"cmErrCache");
                CMIndications.logException(ce);}
            catch(Exception e) {
                CMException ce = new CMException(e, "cmErrAddUserPolicy");
                CMIndications.logException(ce);}
            finally
            {
                try
                {
                    cacheQuery.release();
                }
                catch (Throwable t) {}
                getLockManager().releaseLocks();
            }

          // The session object gets the derived policy, possibly null, and a null owner; its name
          // is the MD5 of the passport id.
          if (bCreateSessionsFolder)
          {
            CMStoreQueryResults addResults = null;
            try
            {
                ArrayList names = new ArrayList();
                ArrayList values = new ArrayList();
                names.add(CMProperty.POLICIES);
                values.add(userSessionPolicy);
                names.add(CMProperty.OWNER);
                values.add(null);
                // Locks the user's internal account path before adding under it.
                CMStoreXPath userFolderPath =
                        new CMStoreXPath(null, ctx.getCurrentUserInternalPath(), true, 11);
                getLockManager().requestLocks(userFolderPath);
                beginTransaction();
                addResults =
                        addObject(userFolderPath, new CMDbStoreString(
                                CMMD5.md5(passportID)),
                                CMObjectClass.SESSION, names, values);
                // The first row of the add result is the new object.
                addResults.next();
                ctx.setCurrentUserSessionObjectID(
                        addResults.getObjectID());
                commitTransaction();
            }
            catch (CMStoreDuplicateObject ex)
            {
                // The session object already exists
            }
            catch (NoSuchAlgorithmException e)
            {
            }
            finally
            {
                if (inTransaction())
                {
                    try
                    {
                        rollbackTransaction();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (addResults != null)
                    addResults.release();
                getLockManager().releaseLocks();
            }
          }
          else if(bupdatePolicy)
          {
             try
             {
               // The earlier lookup marked the path as locked; the flag is cleared so locks with
               // usage 13 can be taken for the update.
               sessionFolderPath.clearLocksHaveBeenObtained();
               sessionFolderPath.setLockManagerUsageFlag(13);
               getLockManager().requestLocks(sessionFolderPath);
               ArrayList addProps = new ArrayList(1);
               ArrayList addValues = new ArrayList(1);
               addProps.add(CMProperty.POLICIES);
               addValues.add(null);
               beginTransaction();
               addValues.set(0, userSessionPolicy);
               // Updates the policy through the rewound lookup results.
               update(qresults, addProps, addValues);
               commitTransaction();
            }
            finally
            {
               if (inTransaction())
               {
                   try
                   {
                       rollbackTransaction();
                   }
                   catch (Exception e)
                   {
                   }
               }
            }
          }

        }
        finally
        {
            // The lookup results are released last, after any update that used them.
            if (qresults != null)
                qresults.release();
        }
    }

    /*Internal use only, do not add to CMStore Interface*/
    private int getObjectID (CMStorePath name) throws CMException
    {
        // An empty path maps to 0. Otherwise the path must resolve to exactly one object through
        // an admin cache query: zero or several matches throw CMStoreObjectNotFound, and a denied
        // lookup that converts without throwing returns 0.
        if (name.size() == 0)
            return 0;

        int numObjects;
        CMCacheQueryInstance query = null;
        try
        {
            query = getCache().executeAdminQuery(name, 0);
            numObjects = query.count();
            if (numObjects != 1)
                throw new CMStoreObjectNotFound(CMQueryUtils.getPath(this,
                                                                     name));
            else
                return query.resultObjects()[0];
        }
        catch (CMCacheException e){
            throw new CMStoreUnexpected(e, "cmStoreUnexpectedCacheQuery");}
        catch(CMCacheAccessDenied e) {
            CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(),
                    e);
            return 0;
        }
        finally
        {
         try
         {
             if (query != null)
                 query.release();
         }
         catch (CMCacheException e)
         {
             // Should never happen
         }
        }
    }

    private CMStoreQueryResults executeURLIDFunction (CMStorePathPredicateFunction parsedFunc,
                                                         CMStorePath context,
                                                         CMProperty[] properties,
                                                         OrderByField[] orderBy, int operation,
                                                         int permissions,
                                                         List<String> extraPermission, int skipObjects,
                                                         int maxObjects) throws CMException
    {
        // urlID('x'): the argument is base64 text of either '+1...:path' or
        // 'id:creationMillis:pathHash'. The id form is accepted only if the object exists, its
        // name path in the server locale hashes to pathHash, and CMOBJECTS.CREATED equals the
        // creation time.
        CMExecutionContext.checkCancelOrTimeOut();
        String sURLID = null;
        if (parsedFunc.args.size() > 0)
        {
           CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
           CMStorePredicateStringLiteral urlIDLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get(0);
           sURLID = urlIDLiteral.literal;
        }

        boolean bValidPath = false;

        int iObjID = -1;

        if (sURLID != null) {

            CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(CMServlet.getServerLocale().toString());

            byte[] data = Base64.decode(sURLID);
            // Decoded with the platform default charset.
            String urlPath = new String (data);
            // Example: "+1:/a/b" is answered by a security query on "/a/b", the text after the
            // first colon.
            if (urlPath.startsWith("+1")) {
                // this is a path based url id
                int iColon = urlPath.indexOf(":");
                CMStoreXPath path = new CMStoreXPath (urlPath.substring(iColon+1));
                return new CMDbStoreSecurityQueryResults(this, path, properties,
                                                         orderBy, permissions,
                                                         CMExecutionContext.get().getAccManPassportID(),
                                                         extraPermission);
            }
            else {
                int iColon = urlPath.indexOf(":");
                // Example: "512:1000:77" gives object 512, creation time 1000 ms and path hash 77.
                iObjID   = Integer.parseInt(urlPath.substring(0, iColon));

                if( !isObjectIDValid(iObjID) ) {
                    // An invalid id returns null.
                    return null;
                }

                int iColon2 = urlPath.indexOf(":", iColon+1);

                long creationTime = Long.parseLong(urlPath.substring(iColon+1, iColon2));
                long pathHash   = Long.parseLong(urlPath.substring(iColon2+1));

                // the object could have been deleted and re-created, so ensure that the
                // hash of its name path is the same as well as its creation time

                String cachePath =  getCache().CMCacheGetNameOnlyPath(iObjID, new int[]{sysLocale.getInternalID()});
                bValidPath = (CMDbStoreCacheComplexObjects.hashPathForURL(cachePath) == pathHash);

                // check that the object with this id still has the same creation time
                if (bValidPath)
                {
                    PreparedStatement stmt = null;
                    try
                    {
                        stmt = getConnection().prepareStatement("select CMID from CMOBJECTS where CMID=? and CREATED=?");
                        stmt.setInt(1, iObjID);
                        // The stored creation time must equal the encoded one exactly.
                        stmt.setTimestamp(2, new java.sql.Timestamp(creationTime));
                        ResultSet rs = stmt.executeQuery();
                        if (!rs.next())
                            bValidPath = false;
                    }
                    catch (SQLException ex)
                    {
                        // SQL errors go to the exception helper and leave bValidPath as it was.
                        CMDbStoreExceptionUtil.handleSQLException(getConnection(), ex, "failed to read URLID object");
                    }
                    finally
                    {
                        CMDbStoreUtil.safeCloseStatement(stmt);
                    }
                }

            }
        }

        try
        {
            // Any failed check yields an empty cache result built with no store and no path, not
            // null.
            if (!bValidPath || iObjID < 0) {
                return new CMDbStoreCacheQueryResults(null, (CMStorePath)null, null,
                                                      null, operation,
                                                      permissions, null, null);
            }
            else {
                int[] initialObject = new int[1];
                initialObject[0] = iObjID;

                boolean bInNorbeviaNS = this.objectInNorbeviaNamespace(iObjID);
                boolean bIsExternal = getCache().CMCacheIsObjectExternal(iObjID);

                CMExecutionContext.checkCancelOrTimeOut();

                // External objects outside the Norbevia namespace are resolved through a security
                // query on their search path rather than from the cache.
                if (bIsExternal && !bInNorbeviaNS)
                {
                    String cachePath = getObjectSearchPath(iObjID);
                    CMStoreXPath path = new CMStoreXPath(cachePath);
                    return new CMDbStoreSecurityQueryResults(this,path, properties,
                                                             orderBy, permissions,
                                                             CMExecutionContext.get().getAccManPassportID(),
                                                             extraPermission);
                }
                else {
                    // Everything else is served from the cache, starting at the object and running
                    // the context from there.
                    return new CMDbStoreCacheQueryResults(this, initialObject, context,
                                                          properties, orderBy,
                                                          operation,
                                                          permissions, CMExecutionContext.get().getAccManPassportID(),
                                                          extraPermission);
                }
            }

        }
        catch (CMCacheException e)
        {
            throw new CMStoreUnexpected(e, "cmStoreUnexpected");
        }
        catch (CMException ex)
        {
            // CMExceptions raised while resolving are wrapped with the function's name
            // (cmFuncInvocationFailure).
            throw new CMException(ex, "cmFuncInvocationFailure",
                                              new CMException.Parm("Function",
                                                                   parsedFunc.getName()));
        }
        catch(CMCacheAccessDenied e) {
            CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(),
                    e);
            return null;
        }
    }
    /**
     * Finds the add definition for a table by exact, case-sensitive name among the non-null
     * leading entries. Returns null when the table is absent, whether the scan reaches the end or
     * stops at a null slot.
     */
    private CMDbStoreAddDef getAddDef (String table, CMDbStoreAddDef[] addDefs)
    {
        int tableIdx = 0;
        while (tableIdx<addDefs.length && addDefs[tableIdx]!=null && !table.equals(addDefs[tableIdx].getTableName()))
            tableIdx++;
        if (tableIdx==addDefs.length)
            return null;
        return addDefs[tableIdx];
    }

    CMStoreQueryResults createObject (int parentID,
            CMBasePropertyValue name,
            CMObjectClass objectClass,
            List<CMProperty> properties,
            List<Object> propValues)
    throws CMException
    {
        // Allocates a new id (-1) and checks name uniqueness among siblings.
        return createObject (parentID, -1, name, objectClass, properties, propValues, true);
    }



    
    /**
     * Actions queued by write operations. They are committed in order after the database commit or
     * rolled back in reverse order, and the list is cleared when each transaction ends.
     */
    private ArrayList     transactionActions_ = new ArrayList();
    
    
    /*
     * creates a new object in the store, and adds it to the cache
     * @return the results for the new object
     */
    public CMStoreQueryResults createObject(int parentID, int objectID,
                                     CMBasePropertyValue name,
                                     CMObjectClass objectClass,
                                     List<CMProperty> properties, List<Object> propValues,
                                     boolean checkNameUniqueness)
    throws CMException
    {
        // Creates one object. It collects column values per table from the property list,
        // allocates the object in the cache, assigns a store id, checks name uniqueness, runs the
        // INSERTs with CMOBJECTS first, commits the object into the cache tree and queues
        // notifications. Requires an open transaction.
        if (!inTransaction())
            throw new IllegalStateException("createObject must be called from within a transaction");
    
    	ArrayList streamProps=null;
        CMCache cache = null;
        CMDbStoreTransactionAction addAction=null;
        
        // without a parent foreign key, refuse to add under a parent that
        // is being deleted in this transaction
        if(!CMDbConnection.schemaHasParentFK())
        {
            // Checks every queued delete action; the cost grows with the number of ids deleted in
            // the transaction.
            for(int i = 0; i < transactionActions_.size(); i++)
            {
                Object transactionAction = transactionActions_.get(i);
                if(transactionAction instanceof CMDbStoreDelCacheObjects)
                {
                    int[] deletedObjIDs = ((CMDbStoreDelCacheObjects)transactionAction).objectsToDelete_;
                    for(int j = 0; j < deletedObjIDs.length; j++)
                    {
                        if(deletedObjIDs[j] == parentID)
                        {
                            throw new CMStoreObjectNotFound();
                        }
                    }
                }
            }
        }
                
        try
        {
            CMDbStoreLocalizedString defaultName = null;
            if(name != null)
            {
                // An array name supplies its first entry as the default name; a plain value is
                // wrapped in a one-entry array in the content locale preference.
                if (name.getType().isArray())
                {
                    CMDbStoreLocalizedStringArray nameArray =
                        (CMDbStoreLocalizedStringArray)name;
                    defaultName = (CMDbStoreLocalizedString)nameArray.get(0);
                }
                else
                {
                    // wrap a plain name in a localized string array
                    String contentLocalePref = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                    CMDbStoreLocalizedStringArray names = 
                                   new CMDbStoreLocalizedStringArray();
                    defaultName = new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(contentLocalePref), name.toString());
                    names.add(defaultName);
                    name = names;
                }
            }
        
            // one add definition per table of the class
            CMDbStoreAddDef[] addDefs = ((CMDbObjectClass)objectClass).getAddDefs(parentID);
            
            boolean hasPolicies = false;
            boolean hasUCPolicies = false;
            // 0 means DISABLED was not given, 1 disabled and 2 enabled; the cache receives it as
            // is.
            int fDisabled = 0;
            ArrayList dataTempFiles = new ArrayList();
            // Size from the last DATASIZE property seen, attached to the next file attachment and
            // then reset to 0. A size property must therefore come before its file property in the
            // list.
            long dataFileSize = 0L;
            ArrayList dataFileSizes = new ArrayList();
            ArrayList dataFileProperties = new ArrayList();
            String externalObjectID = null;
            boolean hasOwner = false;
            Object ownerValue = null;
            boolean hasRecipients = false;
            boolean hasRecipientsEMail = false;
            boolean settingCreateTime = false;
            boolean hasCredNamespaces = false;
            int outputLocale = 0;
            // 15 matches the coalesce(p2.FORMAT, 15) default of the cache load SELECT, so new and
            // reloaded objects agree.
            int outputFormat = 15;
            // Replaced only by a TENANTID property.
            int tenantID = TenantRegistry.PUBLIC_TENANTID_INT;

            //used for deployment specification table
            int deployedObjectUsage = 0;
            boolean hasMessage = false;
            
            // properties whose default values still need to be set
            HashSet  propsWithDefaultValue = null; 
            
            // With no properties only the name, owner, defaults and store id are written.
            if (properties == null)
            {
                properties = new ArrayList();
                propValues = new ArrayList();
            }
            
            // work on a copy so the set cached by the object class is not altered
            propsWithDefaultValue = objectClass.getCopyOfPropertiesWithDefaultValue();
            
            for (int i = 0; i < properties.size(); i++) 
            {
                CMDbProperty prop = (CMDbProperty)properties.get(i);
                // Any of these four with a value sets the external object id passed to the cache;
                // if several are given, the last one wins.
                if ((prop == CMProperty.ID ||
                     prop == CMProperty.DISPATCHERPATH ||
                     prop == CMProperty.TASKID ||
                     prop == CMProperty.EVENTID) &&
                     (propValues.get(i) != null))
                {
                    // these properties supply the external object ID
                    externalObjectID = propValues.get(i).toString();                        
                }
                else if (prop == CMProperty.STOREID)
                {
                    // the store ID is set below
                    continue;
                }
                else if (prop == CMProperty.POLICIES)
                {
                    // track whether the policies property was set
                    if (propValues.get(i) != null) hasPolicies = true;            
                }
                else if (prop == CMProperty.USERCAPABILITYPOLICIES)
                {
                    if (propValues.get(i) != null) hasUCPolicies = true;            
                }
                else if (prop == CMProperty.DISABLED)
                {
                    if (propValues.get(i) != null)
                    {
                        // The attribute text is parsed as a boolean.
                        boolean disabled = CMXMLUtils.parseBooleanAttribute(propValues.get(i).toString());
                        if (disabled) fDisabled = 1;
                        else fDisabled = 2; //enabled
                    }
                }
                else if (prop == CMProperty.OWNER)
                {
                    hasOwner = true;
                    ownerValue = propValues.get(i);
                }                
                else if ((prop == CMProperty.NAME)||
                         (prop == CMProperty.DEFAULTNAME))
                {
                    //set name if it was previously null
                    if (name == null) {
                        // Used only when no name argument was given. Either way the property skips
                        // the column loop, because the name column is added once after it.
                        CMBasePropertyValue dataValue = (CMBasePropertyValue)propValues.get(i);
                        if (dataValue.getType().isArray()) {
                            CMDbStoreLocalizedStringArray nameArray =
                                (CMDbStoreLocalizedStringArray)dataValue;
                            defaultName = (CMDbStoreLocalizedString)nameArray.get(0);
                            name = dataValue;
                        } else {
                            // wrap a plain name in a localized string array
                            String contentLocalePref = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                            CMDbStoreLocalizedStringArray names = 
                                           new CMDbStoreLocalizedStringArray();
                            defaultName = new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(contentLocalePref), dataValue.toString());
                            names.add(defaultName);
                            name = names;
                        }
                    }
                    // the name column is added after the loop
                    continue;
                }
                else if (prop == CMProperty.RECIPIENTS) 
                {
                    if (propValues.get(i) != null) hasRecipients = true;         
                }
                else if (prop == CMProperty.RECIPIENTSEMAIL) 
                {
                    if (propValues.get(i) != null) hasRecipientsEMail = true;         
                }
                else if (prop == CMProperty.CREDENTIALNAMESPACES) 
                {
                    if (propValues.get(i) != null) hasCredNamespaces = true;         
                }
                else if (prop == CMProperty.TENANTID)
                {
                    // The tenant string is converted by the registry.
                    if (propValues.get(i) != null) tenantID = tenantRegistry_.getTenantIdIntFromString(propValues.get(i).toString(), false);
                }
                else if (prop == CMProperty.CREATIONTIME)
                {
                    //set create time rather than use property
                    Timestamp createTime = CMDateUtils.getTimestamp(
                                CMDateUtils.parse(propValues.get(i).toString()), CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY);
                    ((CMDbStoreBaseTableAddDef)addDefs[0]).setCreationDate(createTime);
                    // The creation date goes to the base-table definition; settingCreateTime also
                    // stops the parent's modification time from being changed.
                    settingCreateTime = true;
                    continue;
                }
                else if (prop == CMProperty.MODIFICATIONTIME)
                {
                    //set modification time using param provided rather than current time
                    Timestamp modTime = CMDateUtils.getTimestamp(
                                CMDateUtils.parse(propValues.get(i).toString()), CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY);
                    ((CMDbStoreBaseTableAddDef)addDefs[0]).setModificationDate(modTime);
                    // Like CREATIONTIME, this skips the column loop.
                    continue;
                }
                else if (prop == CMProperty.LOCALE)
                {
                	//find out the CM output locale of the current request
                    Object propValue = propValues.get(i);
                    
                    if (propValue != null)
                    {
                    	CMDbStoreStringLocale locale = null;
						if (propValue.getClass() != CMDbStoreStringLocale.class)
						{
							locale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(propValue.toString());
						}
						else
							locale = (CMDbStoreStringLocale)propValue;
                    	
		                if (locale != null)
		                {
		                    CMDbStoreStringLocale mappedLocale =
		                                (CMDbStoreStringLocale)locale.getMappedLocale();
		                    // The internal id sits in the low 16 bits and the mapped locale's id
		                    // above them: id 7 mapped to 3 gives 7 | 3<<16 = 196615, or just 7
		                    // without a mapping.
		                    outputLocale =
		                        locale.getInternalID() |
		                        (mappedLocale == null? 0:
		                            mappedLocale.getInternalID()) << 16;
		                }
                    }
                }
                else if (prop == CMProperty.FORMAT)
                {
                	//find out the CM output format of the current request
                    Object propValue = propValues.get(i);
                    
                    if (propValue != null)
                    {
                    	// The property's serializer turns the value into the short stored for the
                    	// cache.
                    	Short sValue = (Short)prop.getDataSerializer().serialize(propValue);
                    	if (sValue != null)
                    		outputFormat = sValue.intValue();
                    }
                }
                else if (prop.hasMeaning(CMPropertyMeaning.DATASIZE))
                {
                	//find out the datafile size of the current property
                    Object propValue = propValues.get(i);
                    if (propValue != null)
                    {
                    	Integer sValue = (Integer)prop.getDataSerializer().serialize(propValue);
                    	if (sValue != null)
                    		dataFileSize = sValue.intValue();
                    }
                }
                else if (prop == CMProperty.DEPLOYEDOBJECTUSAGE)
                {
                    Object propValue = propValues.get(i);
                    if (propValue != null)
                    {
                        // The enum id of the usage text is later written to the cache for
                        // deployment details.
                        deployedObjectUsage = prop.getEnumID(propValue.toString());
                    }
                }
                else if (prop == CMProperty.MESSAGE)
                {
                    Object propValue = propValues.get(i);
                    if (propValue != null)
                    {
                        hasMessage = true;
                    }                    
                }                 
                //assign values to any columns related to the property
                if (prop.columnCount() <= 0)
                {
                    // Every property reaching this point must map to at least one column;
                    // otherwise IllegalStateException is thrown.
                    throw new IllegalStateException(
                        "Attempting to set a property that is not backed by the database: "
                        + prop.getName());
                }
                
                ArrayList subpropertiesAndSelf = prop.getSubpropertiesAndSelf();
                for(int subpropertyIdx = 0; subpropertyIdx < subpropertiesAndSelf.size(); subpropertyIdx++)
                {
                    CMDbProperty currentProperty = (CMDbProperty)subpropertiesAndSelf.get(subpropertyIdx);
                    
	                // Each subproperty must belong to one of the class's tables, or
	                // IllegalStateException is thrown.
	                CMDbStoreAddDef addDef = 
	                        getAddDef(currentProperty.getColumn(0).getTable(), addDefs);
	                if (addDef == null)
	                {
	                    throw new IllegalStateException(
	                        "property references table not associated with class-"
	                        + prop.getName());
	                }
	                
	                Object value = propValues.get(i);
	                
	                //handle files
	                if (value != null && value instanceof RequestAttachment)
	                {
	                    if(streamProps == null) streamProps = new ArrayList();
	                    //get a stream to the contents from the file
	                    RequestAttachment attachment = (RequestAttachment) value;
	                    try
	                    {
	                        value = attachment.getTempInputStream();
	                    }
	                    catch (Exception e)
	                    {
	                        throw new CMException(e,
	                            "failed to get stream from temp file");
	                    }
	                    streamProps.add(value);
	                    
	                    // Only file-backed attachments are tracked for the cache add action, each
	                    // with its property and the pending data size.
	                    if (attachment.isFile() && attachment instanceof RequestFileAttachment)
	                    {
	                        RequestFileAttachment fileAttachment = (RequestFileAttachment) attachment;
	                        fileAttachment.ensureFileNameExists();
	                        dataTempFiles.add(fileAttachment);
	                        dataFileProperties.add( currentProperty );
	                        dataFileSizes.add(new Long(dataFileSize));
	                        dataFileSize = 0l;
	                    }
	                }
	                // The value is the stream for attachments, otherwise the caller's object.
	                addDef.addColumn(currentProperty, value);
                }
                
                //also assign any indexed version of the property
                if (prop.getIndexProperty() != null)
                {
                    CMDbProperty indexProp =
                        (CMDbProperty)prop.getIndexProperty();
                    CMDbStoreAddDef addDef =
                        getAddDef(indexProp.getColumn(0).getTable(), addDefs);
                    Object value = propValues.get(i);
                    // The index column gets the value derived by CMDbStoreUtil.getIndexValue.
                    addDef.addColumn(indexProp, CMDbStoreUtil.getIndexValue(value));
                }
                
                // Explicitly given properties no longer need a default.
                if (propsWithDefaultValue != null)
                    propsWithDefaultValue.remove(prop);
            }
            
            // A name is required, either as argument or as a NAME/DEFAULTNAME property.
            if (name == null)
            {
                throw new IllegalStateException("Cannot create an object without a name");
            }
            
            CMDbProperty nameProperty = (CMDbProperty)CMProperty.NAME;
            CMDbStoreAddDef nAddDef = getAddDef(nameProperty.getColumn(0).getTable(), addDefs);
            // The name column is added once, to the definition of its table.
            nAddDef.addColumn(nameProperty, name);
    	
            if (!hasOwner) //set owner to logged in user
            {
                String currentUser = CMExecutionContext.get().getCurrentUser();
                if (currentUser != null)//if it's null, there's no owner
                {
                    //the current user is taken from current execution context
                    CMDbStoreBaseClassArray bcArray = new CMDbStoreBaseClassArray();
                    // The owner reference carries the current account's object id and class, and a
                    // select path built from the CAMID.
                    int objID = CMExecutionContext.get().getCurrentUserAccountObjectID();                    
                    CMObjectClass objClass =
                        CMExecutionContext.get().getStore().getObjectClass(objID);
                    bcArray.add(new CMDbStoreObjectReference(objID, objClass,
                        CMCAMIDHelper.SelectFromCAMID(currentUser)));
                    ownerValue = bcArray;
                    
                    CMDbProperty prop = (CMDbProperty)CMProperty.OWNER;
                    CMDbStoreAddDef addDef = 
                            getAddDef(prop.getColumn(0).getTable(), addDefs);
                    if (addDef == null)
                    {
                        throw new IllegalStateException(
                            "property references table not associated with class-"
                            + prop.getName());
                    }         
                    addDef.addColumn(prop, ownerValue);
                }
            }
	        
            // Remaining properties that have a default, a column and a table among the class's
            // tables get their default string value.
            if(propsWithDefaultValue != null && !propsWithDefaultValue.isEmpty())
            {
                for(Iterator iter = propsWithDefaultValue.iterator(); iter.hasNext();)
                {
                    CMDbProperty defValueProp = (CMDbProperty)iter.next();
                    if (defValueProp.columnCount() > 0)
                    {
                        CMDbStoreAddDef addDef = getAddDef(defValueProp.getColumn(0).getTable(), addDefs);
                        if (addDef != null)
                        {                            
                            String defValue = defValueProp.getDefaultValue();
                            if(defValue != null)
                                addDef.addColumn(defValueProp, defValue);
                        }
                    }
                }
            }
            
            // add the object to the cache and the database
            boolean bObjectIDCreated = false;
            cache = getCache();
            CMDbStoreStringLocale defaultNameLocale =
                (CMDbStoreStringLocale)defaultName.getLocale();
            // A negative objectID asks the cache to allocate a new object filled with the flags
            // collected above. The add action built here undoes that allocation in finally unless
            // it has been queued.
            if (objectID < 0) {
                objectID = cache.CMCacheCreateObject(tenantID, defaultName.getValue(),
                                    defaultNameLocale.getInternalID(),
                                    hasRecipients,
                                    null, objectClass.getID(), hasPolicies, fDisabled, externalObjectID, hasCredNamespaces,outputLocale,outputFormat,hasRecipientsEMail);
                RequestFileAttachment[] files = new RequestFileAttachment[dataTempFiles.size()];
                files = (RequestFileAttachment[])dataTempFiles.toArray(files);
                CMProperty[] fileProperties = new CMProperty[dataFileProperties.size()];
                fileProperties = (CMProperty[])dataFileProperties.toArray(fileProperties);
                Long[] fileSizes = new Long[dataFileSizes.size()];
                fileSizes = (Long[])dataFileSizes.toArray(fileSizes);
                addAction = new CMDbStoreTAAddToCache(this, objectID, fileProperties, files, fileSizes);
                bObjectIDCreated = true;
            }
            
            String storeId = null;
            
            // keep an existing store ID that starts with 'i', otherwise generate a new one
            boolean needToGenerateStoreId = true;
            // An existing store id starting with 'i' is kept. Otherwise random UUID-based ids are
            // generated until CMCacheSetStoreId accepts one.
            if (objectID >= 0) { 
                    storeId = cache.CMCacheGetStoreId(objectID, true);
                if (storeId != null)
                {
                    char c = storeId.charAt(0);
                    if (c == 'i')
                        needToGenerateStoreId = false;
                }
            }

            if (needToGenerateStoreId) 
            {
                boolean storeIdWorks = false;

                while (!storeIdWorks) 
                {
                    storeId = generateStoreId();
                    storeIdWorks = cache.CMCacheSetStoreId(objectID, storeId);
                }
            }
    
            CMDbProperty propSTOREID = (CMDbProperty)CMProperty.STOREID;
            CMDbStoreAddDef addDefSTOREID = 
                getAddDef(propSTOREID.getColumn(0).getTable(), addDefs);
            if (addDefSTOREID == null)
            {
                // Every class must define the storeID column.
                throw new IllegalStateException(
                    "property storeID is missing from class definition");
            }         
            addDefSTOREID.addColumn(propSTOREID, storeId);
    
            // sort the definitions; the result is the base table definition
            CMDbStoreAddDef baseTableDef = (CMDbStoreAddDef)sortUpdateDefs(addDefs);
            
            // Lock the base table
            lockBaseTable();
            
            // Sibling names are checked before any INSERT runs.
            if (checkNameUniqueness)
            {
                // The method for checking the name uniqueness only works for
                // a CMDbStoreLocalizedStringArray
                if (name instanceof CMDbStoreLocalizedStringArray)
                {
                    CMDbStoreLocalizedStringArray namesArray =
                        (CMDbStoreLocalizedStringArray)name;
                    NameUniqueness.check(this,
                        objectID, namesArray, parentID);
                }
            }
            
			//add item to the database
			for (int i = 0; i < addDefs.length; i++)
			{
			    // Definitions run in sorted order, CMOBJECTS first.
			    addDefs[i].execute(connection_, objectID);
			}
            
            //add owner to the CMRecipient table when recipients are set
            if ((hasRecipients || hasRecipientsEMail) && ownerValue != null)
            {
                // The owner is also written as an _OTHERRECIPIENTS entry when recipients are set.
                CMDbProperty prop = (CMDbProperty)CMProperty._OTHERRECIPIENTS;
                CMDbStoreAddDef addDef = new CMDbStoreAddArrayDef(prop.getColumn(0).getTable());
                addDef.addColumn(prop, ownerValue);
                addDef.execute(connection_, objectID);
            }
            
            //add the object names to the cache
        	ArrayList namesForCache = new ArrayList();
        	ArrayList localesForCache = new ArrayList();
            CMArrayPropertyValue theNames = (CMArrayPropertyValue) name;
            int strCount = theNames.getSize();
            for (int strIdx = 0; strIdx != strCount; strIdx++) {
                CMDbStoreLocalizedString str =
                    (CMDbStoreLocalizedString) theNames.getItem(strIdx);
                namesForCache.add(str.getValue());
                localesForCache.add(new Integer(str.getLocaleIDForCache()));
            }
			// Names are written to the cache only for newly allocated objects.
			if (bObjectIDCreated)
			{
				cache.CMCacheSetAllNames(
					objectID,
					namesForCache,
					localesForCache);
			}
            
            if (hasUCPolicies)
            {
                CMUserCapabilityPoliciesHandler.policyUpdated(new Integer(objectID), !hasUCPolicies);
            }
            
            // Immediately update deploymentDetails items in cache
            if(objectClass == CMObjectClass.DEPLOYMENTDETAIL)
            {
                // The deployment flags are written to the cache immediately; they match the
                // message and usage columns that the cache load SELECT reads.
                cache.CMCacheUpdateBooleanProperty(objectID, 13, hasMessage);
                cache.CMCacheUpdateIntProperty(objectID, 14, deployedObjectUsage);
            }
            
            // Adding a child stamps the parent's modification time with the child's creation date,
            // unless the caller supplied a creation time.
            if (!settingCreateTime && bObjectIDCreated && baseTableDef!=null) //update the parent's modification time
            {
                CMDbStoreUpdateDef parentUpdate = new CMDbStoreBaseTableUpdateDef(false);
                parentUpdate.addColumn((CMDbProperty)CMProperty.MODIFICATIONTIME, ((CMDbStoreBaseTableAddDef)baseTableDef).getCreationDate());
                parentUpdate.execute(connection_, parentID);
            }
            
            //only update cache at the end of the action if the object was created
            if (bObjectIDCreated && baseTableDef!= null)
            {
                // Creation time in UTC milliseconds, cut to whole seconds: 1234567 becomes
                // 1234000.
                long creationTime = CMDateUtils.getUTCTimeFromTimestamp(
                    ((CMDbStoreBaseTableAddDef)baseTableDef).getCreationDate()) / 1000 * 1000;
                
                String sCAMID = null;
                // An internal CAMID is created only for classes that need one and have no external
                // id; it is also written to the database ID column.
                if ((externalObjectID == null)&& (objectClass.needNorbeviaNSCAMID()))
                    sCAMID = cache.CMCacheGetInternalCAMID(objectID, creationTime);
                
                //this is the final commit for the object!
                cache.CMCacheCommitObject(objectID, parentID, sCAMID);
                if (sCAMID != null)
                    updateInternalCAMIDInDB(sCAMID, objectID);
                // Once queued, the add action belongs to the transaction; clearing the variable
                // keeps finally from rolling it back.
                addTransactionAction(addAction);
                addAction = null;
                
                // add notification
                if(CMDbStoreNotificationObservers.notifyObject(objectClass.getID()))
                {
                    // Watched classes also get an add notification.
                    CMDbStoreNotification notification = new CMDbStoreNotification(storeId, objectClass, 1);
                    addTransactionAction(new CMDbStoreNotificationTA(notification));
                }
                
                NotificationBuilder builder = module_.newNotificationBuilder(this);
                List<Notification> notifications = builder.getNotifications(objectClass, new ArrayList<CMProperty>(properties), "add", objectID, parentID, null);
                if (notifications != null && notifications.size() > 0)
                {
                    addTransactionAction(module_.newNotificationTA(notifications));
                }
            }
            
            // generate, and save for later, any affected notifications
            EventNotificationManager enm = EventNotificationManager.getInstance();
            // Every created object is registered, even when an existing objectID was passed.
            if (enm.registerEventObject("add", objectClass, storeId, null)){//Update any affected notifications
                addTransactionAction( enm.getCMNotificationTable() );
            }  
            
            return new CMDbStoreAddResults(this, objectID);
        }
        catch (SQLException e)
        {
            //get path and use to logEntry in trace
            String searchPath = null;
            // The path for the error report is best effort.
            try
            {
                searchPath = cache.CMCacheGetNameOnlyPath(objectID, CMDbStoreCacheUtil.getCacheSearchLocales());
            }
            catch (CMCacheException ex)
            {}
            
            // If the handler returns without throwing, null is returned.
            CMDbStoreExceptionUtil.handleSQLExceptionForNewObject(connection_, e, "cmStoreUnexpectedCreateObj", true, objectID, searchPath, "cmFailedToRollbackAdd");
            return null;
        }
        catch (CMCacheException e)
        {
        	// Cache failures are logged before being rethrown.
        	CMException cmex = new CMException("cmErrCacheIn", new CMException.Parm("Location", "createObject"));
        	CMIndications.logException(cmex);
            throw new CMStoreUnexpected(e, "cmStoreUnexpectedCreateObj");
        }
        finally
        {
            // undo the cache add if the object was not committed
            if (addAction!=null)
                addAction.rollback();
                
     		// close all stream properties
      		if (streamProps!=null) {
      			// Attachment streams are closed whatever the outcome.
      			for (int i=0;i<streamProps.size();i++) {
      				Object x = streamProps.get(i);
      				try {
      				    ((InputStream)x).close();
      				} catch (Exception ex) {
      				    // can't do anything with the stream
      				}
                }
      		}
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_ADD_ENTER, "add object");
        }    
    }

 // Store's cache

    private static boolean g_bUseCacheProxy_;

    /**
     * Local function to update internal CAMID in database.
     * 
     * @param sCAMID
     *            internal CAMID to be set in database
     * @param objectID
     *            ID of object
     */
    private void updateInternalCAMIDInDB(String sCAMID, int objectID)
            throws SQLException, CMException
    {
        // Writes the CAMID into the ID property's column for the object.
        CMDbProperty prop = (CMDbProperty) CMProperty.ID;
        CMDbStoreUpdateDef updateDef = new CMDbStoreUpdateDef(prop.getColumn(0)
                .getTable());
        updateDef.addColumn(prop, sCAMID);
        updateDef.execute(connection_, objectID);
    }

    /**
     * Create a copy of an object with the same properties under the given
     * parent. If newname is not null, the copy gets that name; otherwise the
     * names of the source object are copied. Returns the ID of the new object,
     * or -1 if the SQL error handling does not throw.
     */
    int createCopyObject(int srcID, int parentID,
            CMDbStoreLocalizedStringArray newname, boolean checkNameUniqueness,
            boolean lockParent
    ) throws CMException
    {
        // Copies the source's base row and names (or writes the new name) and every property table
        // of its class by copy statements, assigns a fresh store id and rewrites an internal CAMID
        // to the new id. The new cache object is deleted again in finally unless the copy
        // completed.
        CMDbStorePrepStmtCache stmtCache = connection_.stmtCache_;
        PreparedStatement stmt = null;
        Statement stmt2 = null;
        int objectID = -1;
        boolean successful = false;
        CMCache cache = null;
        String searchPath = null;
        CMDbObjectClasses classes = (CMDbObjectClasses) getObjectClasses();
        try
        {
            cache = getCache();
            CMObjectClass srcObjectClass = getObjectClasses().getClassByID(
                    cache.CMCacheGetClass(srcID));

            // create the new object
            objectID = cache.CMCacheDuplicateObject(srcID, null, cache.CMCacheGetTenantID(srcID));

            // The cache first duplicates the source under the same tenant and returns the new id.
            // The statement parameters are new id, new parent, tenant and source id.
            PreparedStatement copyBaseStmt = stmtCache
                    .getPreparedStatement(CMDbStorePrepStmtCache.STMT_COPY_BASE_TABLE_PROPS);

            copyBaseStmt.setInt(1, objectID);
            copyBaseStmt.setInt(2, parentID);
            copyBaseStmt.setInt(3, cache.CMCacheGetTenantID(srcID));
            copyBaseStmt.setInt(4, srcID);
            CMDbConnection.executeUpdate(copyBaseStmt);

            if (newname != null)
            {
                CMDbStoreArrayTableUpdateDef newName = new CMDbStoreArrayTableUpdateDef(
                        "CMOBJNAMES");
                newName.addColumn((CMDbProperty) CMProperty.NAME, newname);
                newName.execute(connection_, objectID);
            }
            else
            {
                PreparedStatement copyNameStmt = stmtCache
                        .getPreparedStatement(CMDbStorePrepStmtCache.STMT_COPY_NAME);
                copyNameStmt.setInt(1, objectID);
                copyNameStmt.setInt(2, srcID);
                CMDbConnection.executeUpdate(copyNameStmt);
            }

            // With a new name, the new names are checked; otherwise the copied names of the new
            // object are.
            if (checkNameUniqueness)
            {
                if (newname != null)
                {
                    NameUniqueness.check(this,
                            objectID, newname, parentID);
                }
                else
                {
                    NameUniqueness.check(this,
                            new int[] { objectID }, parentID);
                }
            }

            CMDbObjectClass currentObjectClass = (CMDbObjectClass) classes
                    .getClassByID(cache.CMCacheGetClass(srcID));
            // Only the copy statements whose table is in the class's mask run.
            BitSet tableMask = currentObjectClass.getTableMask();

            int i;
            // copy property values (actual SQL issuing)
            for (i = 0; i < stmtCache
                    .getStmtArraySize(CMDbStorePrepStmtCache.STMT_ARRAY_COPY_PROPS); i++)
            {
                PreparedStatement copyStmt = stmtCache
                        .getPreparedStatement(
                                CMDbStorePrepStmtCache.STMT_ARRAY_COPY_PROPS, i);

                // only tables used by the object's class
                if (tableMask.get(stmtCache.getTableIndex(i)))
                {
                    copyStmt.setInt(1, objectID);
                    copyStmt.setInt(2, srcID);
                    CMDbConnection.executeUpdate(copyStmt);
                }
            }

            String storeId = null;
            // generate store ids until the cache accepts one
            do
            {
                // Store ids are generated until the cache accepts one.
                storeId = CMDbStore.generateStoreId();
            } while (!cache.CMCacheSetStoreId(objectID, storeId));
            CMDbProperty storeIdProp = (CMDbProperty) CMProperty.STOREID;
            CMDbStoreUpdateDef updateIdDef = new CMDbStoreUpdateDef(storeIdProp
                    .getColumn(0).getTable());
            updateIdDef.addColumn(storeIdProp, storeId);
            updateIdDef.execute(connection_, objectID);

            // Internal objects that need an internal CAMID get the source's CAMID with the object
            // id replaced; a null replacement leaves the copied value in place.
            if (!cache.CMCacheIsObjectExternal(srcID)
                    && srcObjectClass.needNorbeviaNSCAMID())
            {
                String srcCAMID = CMCAMIDHelper
                        .CAMIDFromSearchPath(cache.CMCacheGetSecurityReference(srcID));

                String targetCAMID = CMCAMIDHelper
                        .replaceObjIDInInternalCAMID(objectID, srcCAMID);
                if (targetCAMID != null)
                {
                    updateInternalCAMIDInDB(targetCAMID, objectID);
                }
            }

            successful = true;

            return objectID;
        }
        catch (SQLException e)
        {
            // Path for the error report: the source's path when the name is kept, otherwise parent
            // path + '/' + the new default name.
            try
            {
                if (newname == null)
                {
                    searchPath = cache.CMCacheGetNameOnlyPath(srcID,
                            CMDbStoreCacheUtil.getCacheSearchLocales());
                }
                else
                {
                    searchPath = cache.CMCacheGetNameOnlyPath(parentID,
                            CMDbStoreCacheUtil.getCacheSearchLocales())
                            + "/"
                            + newname
                                    .getDefault(CMExecutionContext.get()
                                            .getCurrentUserContentLocale());
                }
            }
            catch (CMCacheException exx)
            {
                // nothing to do.
            }

            CMDbStoreExceptionUtil.handleSQLExceptionForNewObject(
                    connection_, e, "cmStoreUnexpectedNoCopyNoParent", true,
                    objectID, searchPath, "cmFailedToRollbackAdd");
            // If the handler returns, -1 signals that no copy was made.
            return -1;
        }
        catch (CMCacheException e)
        {
            CMException cmex = new CMException("cmErrCacheIn",
                    new CMException.Parm("Location", "createCopyObject"));

            CMIndications.logException(cmex);

            throw new CMStoreUnexpected(e, "cmStoreUnexpectedCreateObj");
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            CMDbStoreUtil.safeCloseStatement(stmt2);
            // objectID > 0 means a cache object was created; if the copy did not complete it is
            // removed again.
            if (!successful && objectID > 0)
            {
                // remove the object from the cache
                try
                {
                    cache.CMCacheDeleteObject(objectID);
                }
                catch (CMCacheException e)
                {
                    // No Op
                }
            }
        }
    }

    public void copyReferencesInGroup(Object groupsSet, int group,
            CMIntList sourceIdsList, CMIntList targetIdsList,
            CMIntList correctOwnerIdsList, CMStorePath ownerUser)
            throws CMException
    {
        // After copying, references among the copies are pointed at the copies. The source/target
        // pairs go into a temp table keyed by group; each copy-update table rewrites references
        // except OWNER and _OTHERRECIPIENTS; then owners, and the recipients of some copies, are
        // set to the new owner.
        CMDbConnection con = getConnection();
        int[] sourceIds = sourceIdsList.toArray();
        int[] targetIds = targetIdsList.toArray();
        int[] correctOwnerIds = correctOwnerIdsList.toArray();

        try
        {

            CMDbStoreCopyDef.insertCopyCMIDs(con, group, sourceIds, targetIds,
                    getTempTableId());

            CMDbPropertySets propSets = getDbPropertySets();
            List<String> tables = propSets.getUpdateOnCopyTables();
            int tableCount = tables.size();

            CMDbProperty ownerProperty = (CMDbProperty) CMProperty.OWNER;
            CMDbProperty otherrecipientsProperty = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
            // Only properties with a PROPID can be excluded, so the array has two, one or no
            // entries.
            int numExclude = 0;
            if (ownerProperty.hasPropertyID())
                numExclude++;
            if (otherrecipientsProperty.hasPropertyID())
                numExclude++;
            int[] excludePROPIDs = new int[numExclude];
            numExclude = 0;
            if (ownerProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = ownerProperty.getPropertyID();
            if (otherrecipientsProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = otherrecipientsProperty
                        .getPropertyID();

            int i;

            for (i = 0; i < tableCount; i++)
            {
                CMDbStoreCopyDef copyDef = new CMDbStoreCopyDef(tables.get(i));
                copyDef.copyCorrectedReferences(con, group, null, excludePROPIDs,
                        getTempTableId());
            }

            // Set the corrected owner properties; ownerUser may be null
            int objID = 0;
            String currentUser; // CAMID of the user who becomes the owner
            // With an explicit owner path, its first step's CAMID names the owner, and the path is
            // cut to that step to find the account's internal object. Otherwise the current user
            // and their account are used.
            if (ownerUser != null)
            {
                int size = ownerUser.size();
                currentUser = ownerUser.getCAMIDFromFirstStep();
                for (; size > 1; size--)
                {
                    // Keep only the first step of the path
                    ownerUser = ownerUser.removeStep(size - 1);
                }

                CMStorePath internalPath = CMCAMIDHelper
                    .getInternalPathFromCAMID(ownerUser);
                objID = getObjectID(internalPath);
            }
            else
            {
                currentUser = CMExecutionContext.get().getCurrentUser();
                if (currentUser != null)
                {
                    objID = CMExecutionContext.get()
                            .getCurrentUserAccountObjectID();
                }
            }

            // Only when there is an owner to set
            if (correctOwnerIds.length > 0 && currentUser != null)
            {
                // Refresh the owner to recreate a refreshed internal CAMID
                CMDbStoreBaseClassArray owner = new CMDbStoreBaseClassArray();
                // Owners are rewritten only for ids marked for correction and only when an owner
                // CAMID is known.
                CMObjectClass objClass = CMExecutionContext.get().getStore()
                        .getObjectClass(objID);

                owner.add(new CMDbStoreObjectReference(objID, // ID of the user
                        objClass, // the object class
                        CMCAMIDHelper.SelectFromCAMID(currentUser)));
                CMDbProperty prop = (CMDbProperty) CMProperty.OWNER;
                CMDbStoreArrayTableUpdateDef updater = new CMDbStoreArrayTableUpdateDef(
                        prop.getColumn(0).getTable());
                updater.addColumn(prop, owner);
                updater.execute(connection_, correctOwnerIds);

                // Process also recipients to refresh the internal CAMIDs
                // First collect the targets whose source has bursting enabled
                int[] tempBurstOutputs = new int[targetIds.length];
                // Entry i of targetIds is the copy of entry i of sourceIds, so the source's cache
                // flag is read at the same index.
                int burstCount = 0;
                for (i = 0; i < targetIds.length; i++)
                {
                    if (correctOwnerIdsList.contains(targetIds[i]))
                    {
                        boolean isBurst = getCache()
                                .CMCacheGetBooleanProperty(sourceIds[i],
                                        1);
                        if (isBurst)
                            tempBurstOutputs[burstCount++] = targetIds[i];
                    }
                }
                // The chosen copies also get the new owner as recipient.
                if (burstCount > 0) // Update the recipient
                {
                    int[] burstOutputs = new int[burstCount];
                    System
                            .arraycopy(tempBurstOutputs, 0, burstOutputs, 0,
                                    burstCount);
                    CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
                    CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreArrayTableUpdateDef(
                            recipProp.getColumn(0).getTable());
                    updateDef.addColumn(recipProp, owner);
                    updateDef.execute(connection_, burstOutputs);
                }
            }
        }
        catch (SQLException ex)
        {
            // SQL errors become cmStoreUnexpected.
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    public void updateReferencesBetweenGroups(Object groupsSet)
            throws CMException
    {
        // Runs updateCorrectedReferences for each copy-update table over the temp table, excluding
        // the same OWNER and _OTHERRECIPIENTS property ids as copyReferencesInGroup.
        CMDbConnection con = getConnection();

        try
        {
            CMDbPropertySets propSets = getDbPropertySets();
            List<String> tables = propSets.getUpdateOnCopyTables();
            int tableCount = tables.size();

            CMDbProperty ownerProperty = (CMDbProperty) CMProperty.OWNER;
            CMDbProperty otherrecipientsProperty = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
            int numExclude = 0;
            if (ownerProperty.hasPropertyID())
                numExclude++;
            if (otherrecipientsProperty.hasPropertyID())
                numExclude++;
            int[] excludePROPIDs = new int[numExclude];
            numExclude = 0;
            if (ownerProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = ownerProperty.getPropertyID();
            if (otherrecipientsProperty.hasPropertyID())
                excludePROPIDs[numExclude++] = otherrecipientsProperty
                        .getPropertyID();

            int i;

            for (i = 0; i < tableCount; i++)
            {
                CMDbStoreCopyDef copyDef = new CMDbStoreCopyDef(tables.get(i));
                copyDef.updateCorrectedReferences(con, null, excludePROPIDs,
                        getTempTableId());
            }
        }
        catch (SQLException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    public void cleanReferenceGroups() throws CMException
    {
        // Deletes the copy id rows inserted by copyReferencesInGroup from the temp table.
        CMDbConnection con = getConnection();

        try
        {
            CMDbStoreCopyDef.deleteCopyCMIDs(con, getTempTableId());
        }
        catch (SQLException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    public CMDbConnection getConnection() throws CMException
    {
        // Obtained from the factory on first use and kept until released.
        if (connection_ == null)
        {
            connection_ = CMDbStoreFactory.getConnection();
        }

        return connection_;
    }

    public ICMDbConnection getICMDbConnection() throws CMException
    {
        return getConnection();
    }

    public void releaseICMDbConnection() throws CMException
    {
        // Leaves any transaction state untouched; only the connection goes back to the factory.
        if ( connection_ != null )
        {
            CMDbStoreFactory.releaseConnection( connection_ );
            connection_ = null;
        }
    }

    public CMDbTempTableId getTempTableId() throws CMException
    {
        // Taken from the connection once and kept even after the connection is released.
        if (tempTableId == null)
        {
            tempTableId = getConnection().getTmpTableId();
        }

        return tempTableId;
    }

    public CMCache getCache()
    {
        // Built once per store instance. g_bUseCacheProxy_ is set by initializeCache, so caches
        // built before that are not wrapped.
        if (cache_ == null)
        {
            // Construct an SDK Cache proxy layer if we need it.
            CMFactory cmFactory = getMetadata().getFactory();
            cache_ = cmFactory.newCache(this);

            if (g_bUseCacheProxy_)
            {
                cache_ = getProxyCMCache(cache_);
            }
        }
        return cache_;
    }

     /**
      * Falls back to the real cache if the proxy cannot be built, and prints the error to standard
      * output.
      */
     private synchronized CMCache getProxyCMCache(CMCache realCMCache)
     {
         CMCache proxyCMCache = realCMCache;

         try
         {
         CMFactory cmFactory = getMetadata().getFactory();
         proxyCMCache = cmFactory.newCacheProxy(realCMCache);
         }
         catch (Exception ex)
         {
         System.out
         .println("CM INTERNAL ERROR: Unable to create proxy for CMCache object. Will use original object.  Execution continues.");
         ex.printStackTrace(System.out);
         }

         return proxyCMCache;
     }    

    /**
     * '/' plus the cached name of the class's configuration object, so a name 'configuration'
     * gives '/configuration'.
     */
    String getRootObjectPath(CMObjectClass objectClass) throws CMException
    {
        try
        {
            CMCache cache = getCache();
            int objectID = cache
                    .CMCacheGetConfigurationObject(objectClass.getID());
            String name = cache.CMCacheGetName(objectID,
                    CMDbStoreCacheUtil.getCacheSearchLocales());
            return "/" + name;
        }
        catch (CMCacheException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
        }
    }

    public void initializeContentIndependentBeforeLock() throws CMException
    {
        // The before-lock setup runs once per process; the tracing switch is then set for all
        // instances.
        if (!CMDbStoreFactory.initedContentIndependentBeforeLock_)
        {
            java.sql.Connection con = CMDbStoreFactory
                    .initContentIndependentBeforeLock();
            CMDbStoreSysProperties.initializeSysPropTable(con);
            CMDbStoreFactory.closeInitialConnection(con);
        }

        if (CMIndications.CMMessageEnabled("cmTrcExecuteQuery"))
            g_bLogExecuteCalls_ = true;
    }

    public void initializeContentIndependentAfterLock(boolean readOnly,
            CMStoreConnectionProblemReporter connectionProblemReporter)
            throws CMException
    {
        // Content-dependent init is always read-write here. With standby readers enabled the cache
        // is also loaded, with the pre-cache and post-init actions around it.
        if (!CMDbStoreFactory.initedContentIndependentAfterLock_)
            CMDbStoreFactory.initContentIndependentAfterLock(
                    connectionProblemReporter);

        if (!CMDbStoreFactory.initedContentDependent_)
            CMDbStoreFactory.initContentDependent(true);

        if (AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS)
        {
            try
            {
                CMDeferredInitActionUtils
                        .addDeferredAction(
                                new CMDbStoreUtil.CMDbStoreMethodInvoker(
                                        CMDbStoreSelectDef.class,
                                        CMDbStoreSelectDef.class
                                                .getDeclaredMethod("init",
                                                        null), null),
                                "PRECACHEINITACTIONS", null);
            }
            catch (Exception ex)
            { /*
                 * ignored
                 */
            }

            CMDeferredInitActionUtils.executeDeferredInitActions(
                    getConnection(), "PRECACHEINITACTIONS");

            initializeCache();

            try
            {
                CMDeferredInitActionUtils.addDeferredAction(
                        new CMMethodInvoker(null, CMDbStoreMembership.class
                                .getDeclaredMethod("initialize", null), null),
                        "POSTINITACTIONS", null);
            }
            catch (Exception ex)
            {
                throw new CMStoreUnexpected(ex, "cmUnexpectedError");
            }

            CMDeferredInitActionUtils.executeDeferredInitActions(
                    getConnection(), "POSTINITACTIONS");
        }

        if (CMIndications.CMMessageEnabled("cmTrcExecuteQuery"))
            g_bLogExecuteCalls_ = true;
    }

    public int initializeContentDependent(boolean readOnly,
            CMStoreConnectionProblemReporter connectionProblemReporter)
            throws CMException
    {
        // Startup order: before-lock and after-lock setup if not done, content-dependent init,
        // pre-cache actions, a startup consistency check unless the init state is 2, cache load,
        // post-init actions, and an upgrade consistency check when the state is 2. Returns the
        // init state.
        if (!CMDbStoreFactory.initedContentIndependentBeforeLock_)
        {
            java.sql.Connection con = CMDbStoreFactory
                    .initContentIndependentBeforeLock();
            CMDbStoreSysProperties.initializeSysPropTable(con);
            CMDbStoreFactory.closeInitialConnection(con);
        }

        if (!CMDbStoreFactory.initedContentIndependentAfterLock_)
            CMDbStoreFactory.initContentIndependentAfterLock(
                    connectionProblemReporter);

        if (!CMDbStoreFactory.initedContentDependent_)
            CMDbStoreFactory.initContentDependent(readOnly);

        if (CMIndications.CMMessageEnabled("cmTrcExecuteQuery"))
            g_bLogExecuteCalls_ = true;

        try
        {
            CMDeferredInitActionUtils
                    .addDeferredAction(
                            new CMDbStoreUtil.CMDbStoreMethodInvoker(
                                    CMDbStoreSelectDef.class,
                                    CMDbStoreSelectDef.class.getDeclaredMethod(
                                            "init", null), null),
                            "PRECACHEINITACTIONS", null);
        }
        catch (Exception ex)
        { /*
             * ignored
             */
        }
        CMDeferredInitActionUtils.executeDeferredInitActions(getConnection(),
                "PRECACHEINITACTIONS");

        if (CMDbStoreFactory.dbInitializationState_ != 2)
        {
            CMDbConnection con = getConnection();
            CMDbStoreConsistency consistency = new CMDbStoreConsistency(con);
            consistency.performConsistencyCheckAtStartup();
        }

        initializeCache();

        try
        {
            CMDeferredInitActionUtils.addDeferredAction(new CMMethodInvoker(
                    null, CMDbStoreMembership.class
                            .getDeclaredMethod("initialize", null), null),
                    "POSTINITACTIONS", null);
        }
        catch (Exception ex)
        {
            throw new CMStoreUnexpected(ex, "cmUnexpectedError");
        }
        CMDeferredInitActionUtils.executeDeferredInitActions(getConnection(),
                "POSTINITACTIONS");

        // perform consistency check
        if (CMDbStoreFactory.dbInitializationState_ == 2)
        {
            CMDbConnection con = getConnection();
            CMDbStoreConsistency consistency = new CMDbStoreConsistency(con);
            consistency.performConsistencyCheckAtUpgrade();
        }

        return CMDbStoreFactory.dbInitializationState_;
    }


	
	///////////////////////////////////////////////////// 
	//
	// private methods
	//
	/////////////////////////////////////////////////////
	
	private void initializeCache() throws CMException
	{
		// initialize the flag to use the cache proxy implementation first
		if ( ! g_bDoneStaticInit)
		{
			// Runs once per process: the cache proxy manager is initialized and decides whether
			// getCache wraps caches in a proxy.
			g_bDoneStaticInit = true;
			g_bUseCacheProxy_ = false;
			
			// init the cache manager
			CMCacheProxy.init();
			
			if (CMCacheProxy.isRequired())
			{
				g_bUseCacheProxy_ = true;
			}
		}

		Statement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			IConfiguration config = CMConfiguration.getConfig();

			// initialize the locale table
			CMCache cache = getCache();
			// -2 marks an invalid locale, and a mapped id of -1 (no mapping) is also turned into
			// -2 before it reaches the cache.
			String serverLocale = CMServlet.getServerLocale().toString();
			int serverLocaleID = -2;  // set to invalid locale.
			int serverLocaleIDMapped = -2;  // set to invalid locale.
			if (serverLocale != null)
			{
				CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale) CMDbStoreStringLocales.findLocale(serverLocale);
				serverLocaleID = sysLocale.getInternalID();
				serverLocaleIDMapped = sysLocale.getMappedID();
				//If mapped to something, use it on return, otherwise, the internal locale is used.
				if( serverLocaleIDMapped == -1 )
					serverLocaleIDMapped = -2;
			}
			
			// Pass both the ID of locale and its mapped one to the cache
			cache.CMCacheInitSystemLocale(serverLocaleID, serverLocaleIDMapped, 0);
						
			// initialize the reference table from the object class table
			stmt = getConnection().createStatement();
			// Class ids and names go into the cache's reference table before the objects load.
			rs = stmt.executeQuery("select CLASSID, NAME FROM CMCLASSES ORDER BY CLASSID");
			cache.CMCacheInitReferenceTable(0,rs);
			stmt = null;
			rs = null;
			// The main SELECT text comes from the connection's SQL generator.
			String   cacheInitSelectString = getConnection().getSqlGenerator().createCacheInitSelectSql();
			String useCMLargeResultSet = System.getProperty( "useCMLargeResultSet" );
			// Ranged loading needs the useCMLargeResultSet system property set to "true" and a
			// maximum CMID above 100000. Example: a maximum of 250000 with the property unset
			// still uses one plain query.
			int maxCMID = getMaximumCMID();
			// large stores may be read in CMID ranges
			if ( ( "true".equalsIgnoreCase(useCMLargeResultSet) ) &&
				 ( maxCMID > 100000 ) ) 
			{
				// Receives the same SELECT, the order-by text and a half-open CMID range
				// predicate, with fetchIncremental as its step.
				CMDbLargeResultSet largeRS = new com.norbevia.cm.dbstore.CMDbLargeResultSet( cacheInitSelectString,
																   getConnection(),
																   "order by b.CMID", 
																   "and b.cmid >=  ? and b.cmid < ?" );
				largeRS.setFetchIncremental(fetchIncremental);
				largeRS.setMaximumCMID(maxCMID);
				rs = largeRS;
			}
			else
			{
				stmt = getConnection().createStatement();
				rs = stmt.executeQuery( cacheInitSelectString );
			}

			// CMCheckPolicies = "1" also initializes the cache's access manager after loading.
			String sCheckPolicies = config.getInternalProp("CMCheckPolicies");
			int iNumObjects = cache.initialize(rs);
			if ((sCheckPolicies != null) && sCheckPolicies.equals("1"))
				cache.initAccMan(CMServlet.getAccManInitializeDocument());
			
			CMIndications.CMTrace("cmCacheInitComplete", new CMException.Parm("NumObjects", Integer.toString(iNumObjects)));
			stmt = null;
			rs = null;
		}
		catch (CMCacheException e)
		{
			// Cache failures become cmNoCache with the load cause attached.
			CMConfigurationException configE = 
				new CMConfigurationException(e, "cmErrCacheOnLoad");
			CMException cmex =
				new CMException(configE, "cmNoCache");
			CMIndications.logException(cmex);
			throw cmex;
		}
		catch (SQLException e)
		{
			CMException configE = new CMException(e, "cmErrCacheOnLoad");
			CMIndications.logException(configE);

			// An unavailable database is rethrown as is; any other SQL error becomes a
			// configuration exception.
			CMException ex = CMDbStoreExceptionUtil.analyzeSQLException(
				connection_, e, "cmNoCache");
			if (ex instanceof CMStoreNotAvailable)
				throw ex;
			else
				throw new CMConfigurationException(configE, "cmNoCache");
		}
		finally
		{
			// Closes the statement behind the last result set.
			CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
		}
		
		// schedule the membership initialization as a deferred post-init action
		try 
		{
			
			// Membership initialization is queued as a post-init action.
			CMDeferredInitActionUtils.addDeferredAction(new CMMethodInvoker( null,		// null object
               CMDbStoreMembership.class.getDeclaredMethod("initialize", null),		// method to be invoked
               null					// arguments for method
			   ),
			   "POSTINITACTIONS",
			   null);
		}
		catch (Exception ex)
		{
			throw new CMStoreUnexpected(ex, "cmUnexpectedError");
		}
	}

	private int getMaximumCMID()
	{
		// 0 on any error or for an empty table, which keeps loading on the plain path.
		int ret = 0;

		try
		{
			Statement stmt = getConnection().createStatement();
			ResultSet rs = stmt.executeQuery("select max(CMID) from CMOBJECTS");
			if (rs.next())
			{
				ret = rs.getInt(1);
			}			
		}
		catch (SQLException e) {;}
		catch (CMException e) {;}

		return ret;
	}
	
	/**
	 * Repeats the one-time proxy setup, if it has not run, before clearing the cache, so getCache
	 * builds the right kind of cache.
	 */
	private void deinitializeCache() throws CMException
	{
		// initialize the flag to use the cache proxy implementation first
		if ( ! g_bDoneStaticInit)
		{
			g_bDoneStaticInit = true;
			g_bUseCacheProxy_ = false;
			
			// init the cache manager
			CMCacheProxy.init();
			
			if (CMCacheProxy.isRequired())
			{
				g_bUseCacheProxy_ = true;
			}
		}
		
		try 
		{
			CMCache cache = getCache();
			cache.CMCacheClear();
		}
		catch (CMCacheException e)
		{
			CMConfigurationException configE = 
				new CMConfigurationException(e, "cmErrCacheOnLoad");
			CMException cmex =
				new CMException(configE, "cmNoCache");
			CMIndications.logException(cmex);
			throw cmex;
		}
	}

	// helper method that generates the string for the main cache initialization SELECT
	private String getCacheInitSelectString()
	{
		// Chooses one of seven SELECT texts. Id-based reference columns are used only when both
		// _RECIPIENTS and CREDENTIALNAMESPACES are store-id based. DBMS_SYBASE and DBMS_DERBY have
		// their own variants in both groups, DBMSSUBTYPE_DB2ZOS only in the id-based group, and
		// every other database uses the generic text.
		if (CMProperty._RECIPIENTS.isStoreIDBased()  && CMProperty.CREDENTIALNAMESPACES.isStoreIDBased())
		{
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE)
			{
				// BLOB columns are tested with datalength(x) < 1
				return
					"select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, "
						+ "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), "
						+ "b.DISABLED, "
						+ "case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, "
						+ "(case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), "
						+ "(case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b"
						+ " left outer join CMOBJPROPS6 d on b.CMID=d.CMID"
						+ " left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID"
						+ " left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID"
						+ " left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID"
						+ " left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID"
						+ " left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID"
						+ " left outer join CMSTOREIDS sid on sid.CMID=b.CMID"
						+ " left outer join CMREFNOORD2 owner on owner.CMID=b.CMID,"
						+ " CMPOLICIES p, CMOBJNAMES c"
						+ " where b.CMID=p.CMID and b.CMID=c.CMID"
						+ " order by b.CMID";
			}
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY)
			{
				return
					"select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, "
						+ "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), "
						+ "b.DISABLED, case when b.CLASSID = 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) else (case when b.CLASSID = 111 then (p11.EVENTID) else coalesce(derbyP2.OBJID, d.DISPATCHERPATH) end ) end, "
						+ "(case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), "
						+ "(case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b"
						+ " left outer join CMOBJPROPS6 d on b.CMID=d.CMID"
						+ " left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID"
						+ " left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID"
						+ " left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID"
						+ " left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID"
						+ " left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID"
						+ " left outer join CMOBJPROPS1 derbyP2 on derbyP2.CMID=b.CMID"
						+ " left outer join CMSTOREIDS sid on sid.CMID=b.CMID"
						+ " left outer join CMREFNOORD2 owner on owner.CMID=b.CMID,"
						+ " CMPOLICIES p, CMOBJNAMES c"
						+ " where b.CMID=p.CMID and b.CMID=c.CMID"
						+ " order by b.CMID";
			}
			// The subtype test comes after the DBMS_SYBASE and DBMS_DERBY checks.
			if(CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMSSUBTYPE_DB2ZOS)
			{
				return
					"select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, "
						+ "(case when (select count(*)  from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) >0 then 1 else 0 end), "
						+ "b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, "
						+ "(case when (select count(*)  from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) >0 then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID, 0) end), coalesce(p2.FORMAT, 15), "
						+ "(case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b"
						+ " left outer join CMOBJPROPS6 d on b.CMID=d.CMID"
						+ " left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID"
						+ " left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID"
						+ " left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID"
						+ " left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID"
						+ " left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID"
						+ " left outer join CMSTOREIDS sid on sid.CMID=b.CMID"
						+ " left outer join CMREFNOORD2 owner on owner.CMID=b.CMID,"
						+ " CMPOLICIES p, CMOBJNAMES c"
						+ " where b.CMID=p.CMID and b.CMID=c.CMID"
						+ " order by b.CMID";		
			}
			return
					"select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, "
					+ "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), "
					+ "b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, "
					+ "(case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), "
					+ "(case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b"
					+ " left outer join CMOBJPROPS6 d on b.CMID=d.CMID"
					+ " left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID"
					+ " left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID"
					+ " left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID"
					+ " left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID"
					+ " left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID"
					+ " left outer join CMSTOREIDS sid on sid.CMID=b.CMID"
					+ " left outer join CMREFNOORD2 owner on owner.CMID=b.CMID,"
					+ " CMPOLICIES p, CMOBJNAMES c"
					+ " where b.CMID=p.CMID and b.CMID=c.CMID"
					+ " order by b.CMID";
		}
		else
		{
			// Column-based group: the owner comes from CMOBJECTS.OWNER and credential namespaces
			// from the CREDNAMESPACES column.
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE)
			{
				// BLOB columns are tested with datalength(x) < 1
				return
					"select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, "
						+ "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), "
						+ "b.DISABLED, "
						+ "case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, "
						+ "(case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), "
						+ "(case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, b.OWNER from CMOBJECTS b"
						+ " left outer join CMOBJPROPS6 d on b.CMID=d.CMID"
						+ " left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID"
						+ " left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID"
						+ " left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID"
						+ " left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID"
						+ " left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID"
						+ " left outer join CMSTOREIDS sid on sid.CMID=b.CMID,"
						+ " CMPOLICIES p, CMOBJNAMES c"
						+ " where b.CMID=p.CMID and b.CMID=c.CMID"
						+ " order by b.CMID";
			}
			if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY)
			{
				return
					"select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, "
						+ "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), "
						+ "b.DISABLED, case when b.CLASSID = 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) else (case when b.CLASSID = 111 then (p11.EVENTID) else coalesce(derbyP2.OBJID, d.DISPATCHERPATH) end ) end, "
						+ "(case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), "
						+ "(case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, b.OWNER from CMOBJECTS b"
						+ " left outer join CMOBJPROPS6 d on b.CMID=d.CMID"
						+ " left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID"
						+ " left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID"
						+ " left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID"
						+ " left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID"
						+ " left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID"
						+ " left outer join CMOBJPROPS1 derbyP2 on derbyP2.CMID=b.CMID"
						+ " left outer join CMSTOREIDS sid on sid.CMID=b.CMID,"
						+ " CMPOLICIES p, CMOBJNAMES c"
						+ " where b.CMID=p.CMID and b.CMID=c.CMID"
						+ " order by b.CMID";
			}

			return
				"select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, "
				+ "(case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), "
				+ "b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, "
				+ "(case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), "
				+ "(case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, b.OWNER from CMOBJECTS b"
				+ " left outer join CMOBJPROPS6 d on b.CMID=d.CMID"
				+ " left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID"
				+ " left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID"
				+ " left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID"
				+ " left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID"
				+ " left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID"
				+ " left outer join CMSTOREIDS sid on sid.CMID=b.CMID,"
				+ " CMPOLICIES p, CMOBJNAMES c"
				+ " where b.CMID=p.CMID and b.CMID=c.CMID"
				+ " order by b.CMID";
		}
	}

		
	
	public void deinitializeContentDependent() throws CMException
	{
		// shutdown the cache
		deinitializeCache();
		
		// Resets the shared init state to 0 for all stores.
		CMDbStoreFactory.dbInitializationState_ = 0;
	}
	
	
	
	///////////////////////////////////////////////////// 
	//
	// static members
	//
	/////////////////////////////////////////////////////
	
	static private boolean g_bDoneStaticInit = false;



    // Set to true after a base table was locked (within a transaction); reset at transaction end.
    private boolean                baseTableLock_ = false;
    
  
    /**
	 * Get the children of an object from the cache.
	 * 
	 * @param obj_idParent Parent Id 
	 * @return A ResultSet containing 8 columns:
	 * <ul>
	 * 		<li>object id
	 * 		<li>parent id
	 * 		<li>name
	 * 		<li>class id
	 * 		<li>empty string
	 * 		<li>1 if the object has policies, otherwise 0
	 * 		<li>0
	 * 		<li>disabled flag
	 * </ul>
	 */
   public ResultSet getCacheObjectChildren(int obj_idParent) throws CMStoreNotAvailable,  CMException, CMConfigurationException
   {
    
      try
      {
        CMDbConnection con = getConnection();
        // The statement is returned open behind its result set, so the caller must close it.
        PreparedStatement stmt = con.prepareStatement(
                                                       "select b.CMID, b.PCMID, b.NAME, b.CLASSID,'', 0, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.PCMID = ? "
                                                       + "UNION select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL AND b.PCMID = ? ORDER BY b.CMID"   
                                                       );

        stmt.setInt(1, obj_idParent);
        stmt.setInt(2, obj_idParent);

        // Honors cancel and timeout before the query runs.
        CMExecutionContext.checkCancelOrTimeOut();

        ResultSet rs = stmt.executeQuery();

        return rs;
      }
      catch (SQLException e)
      {
        CMException configE = new CMException(e, "cmErrCacheOnLoad");
        CMIndications.logException(configE);

        CMException ex = CMDbStoreExceptionUtil.analyzeSQLException(connection_,e,"cmErrCacheOnLoad");
        if (ex instanceof CMStoreNotAvailable )
          throw ex;
        else
        {
          throw new CMConfigurationException(configE, "cmNoCache");
        }
      }
    }

    /**
     * Get a set of cm objects from the cache.
     * 
     * @param obj_idStart starting id of object set (inclusive)
     * @param obj_idEnd last id of object set (inclusive)
     * 
     * @return A ResultSet containing 8 columns:
     * <ul>
     * 		<li>object id
     * 		<li>parent id
     * 		<li>name
     * 		<li>class id
     * 		<li>empty string
     * 		<li>1 if the object has policies, otherwise 0
     * 		<li>0
     * 		<li>disabled flag
     * </ul>
     */
    public ResultSet getCacheObjects(int  obj_idStart,int obj_idEnd) throws CMStoreNotAvailable,  CMException, CMConfigurationException
    {
      try
      {
        CMDbConnection con = getConnection();
        // The range is inclusive at both ends and bound into both UNION halves; as above, the
        // caller closes the statement.
        PreparedStatement stmt = con.prepareStatement(
                                                       "select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 0, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.CMID >= ? AND b.CMID <= ?"
                                                       + " UNION select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL  AND b.CMID >= ? AND b.CMID <= ? ORDER BY b.CMID"
                                                       );

        stmt.setInt(1, obj_idStart);
        stmt.setInt(2, obj_idEnd);
        stmt.setInt(3, obj_idStart);
        stmt.setInt(4, obj_idEnd);
        
        ResultSet rs = stmt.executeQuery();

        return rs;
      }
      catch (SQLException e)
      {
        CMException configE = new CMException(e, "cmErrCacheOnLoad");
        CMIndications.logException(configE);
        
        CMException ex = CMDbStoreExceptionUtil.analyzeSQLException(connection_,e,"cmNoCache");
        if (ex instanceof CMStoreNotAvailable )
          throw ex;
        else
        {
          throw new CMConfigurationException(configE, "cmNoCache");
        }
      }
    }
  
    public void beginTransaction() throws CMException
    {
    	// A write transaction cannot start while one is open (-1) or while a read transaction is
    	// active (> 0). In the second case the error message lists where each open read began when
    	// debugging is on.
    	if ( readTransactionCount_ != 0)
    	{
	        if (  readTransactionCount_ == -1 )
	        	throw new IllegalStateException("Transaction already started");
	        else
	        {
		        String msg = "In a read transaction";
				if (dbgGetReadTransStackTrace_ && readTrans_!=null )
				{
					Collection col = readTrans_.values();
					if ( col != null )
					{
					    Iterator iter = col.iterator();
					    while ( iter.hasNext() )
					    {
							msg = msg +"Read transaction started at -\n"+(String)iter.next()+"\n";
					    }
					    
						msg = msg + "End of read transaction list\n";
					}
				}
	    		throw new IllegalStateException(msg);
	        }
    	}
        try
        {
          // The state becomes -1 only after the connection has begun; a failure goes to the
          // exception helper.
          getConnection().beginTransaction();
          readTransactionCount_ = -1; // mark beginTransaction centric state
        }
        catch (SQLException e)
        {
            CMDbStoreExceptionUtil.handleSQLException(connection_,e,"cmUnexpectedTransactionFailure");
        }

	     // the counter is stopped in commitTransaction or rollbackTransaction
	    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_TRANSACTION_ENTER, "begin transaction");
	    
    }
    public void commitTransaction() throws CMException
    {
	    CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_TRANSACTION_ENTER, "commit transaction");
        // Database commit first, then the queued actions in order. A SQL failure on commit undoes
        // the actions in reverse instead.
        if ( ! inTransaction())
            throw new IllegalStateException("Not in a transaction");
        
        try
        {
		    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_COMMIT_ENTER, "commit transaction");
          connection_.commitTransaction();
          commitActions();
        }
        catch (SQLException e)
        {
          rollbackActions();
          CMDbStoreExceptionUtil.handleSQLException(connection_,e,"cmUnexpectedTransactionFailure");
        }
        finally
        {
            // Whatever happened, the store leaves transaction state and forgets its actions and
            // its base-table lock.
            readTransactionCount_ = 0;
            transactionActions_.clear();
            baseTableLock_ = false;
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_COMMIT_ENTER, "commit transaction");
        }
    }
    
    public void rollbackTransaction() throws CMException
    {
	    CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_TRANSACTION_ENTER, "rollback transaction");
	    if ( ! inTransaction())
	        throw new IllegalStateException("Not in a transaction");
	    
        try
        {
		    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_ROLLBACK_ENTER, "rollback transaction");
	          // Actions are undone before the database rollback, the last queued first.
	          rollbackActions();
		      connection_.rollbackTransaction();
        }
        catch (SQLException e)
        {
            CMDbStoreExceptionUtil.handleSQLException(connection_,e,"cmUnexpectedTransactionFailure");
        }
        finally
        {
            readTransactionCount_ = 0;
            transactionActions_.clear();
            baseTableLock_ = false;
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_ROLLBACK_ENTER, "rollback transaction");
        }
    }
    
    /**
     * Clean-up only: rolls back a transaction that is still open.
     */
    public void rollbackOpenTransaction() throws CMException
    {
        // Safe to call with no transaction open.
        if (inTransaction())
            rollbackTransaction();
    }

    /**
     * Rolls back the store's own transaction state, without the connection.
     */
    public void doRollbackTransaction()
    {
        // Leaves the connection untouched; only the actions and the store state are reset.
        rollbackActions();
        readTransactionCount_ = 0;
        transactionActions_.clear();
        baseTableLock_ = false;
    }

    public boolean inTransaction()
    {
        // True only for a write transaction; read transactions report false.
        return (readTransactionCount_==-1) ? true : false;
    }
    
    void addTransactionAction(CMDbStoreTransactionAction action)
    {
        // No duplicate check: the same action queued twice runs twice.
        transactionActions_.add(action);
    }
    private void commitActions()
    {
        for ( int i =0; i < transactionActions_.size(); i++)
            ((CMDbStoreTransactionAction)transactionActions_.get(i)).commit();
    }

    private void rollbackActions()
    {
        // Reverse order, so later actions are undone first.
        for ( int i = transactionActions_.size();  i-- >0 ;)
            ((CMDbStoreTransactionAction)transactionActions_.get(i)).rollback();
    
    }
    
    static void releaseReadTransaction(ReadTransactionHandle handle)
    {
        try
        {
            // Null-safe, with errors swallowed, so it can be used in finally blocks.
            if ( handle !=null)
                handle.release();
        }
        catch (Throwable ex)
        {
            // ignore exception
        }
    }
    
    public byte[] getPolicy(int obj_id) {
        Integer objectID = new Integer(obj_id);
    	// When the cache's boolean property 4 is false for the object, null is returned without
    	// SQL.
    	if ( !getCache().CMCacheGetBooleanProperty(obj_id, 4)) 
        {
            return null;
    	}

        // The factory-wide policy cache is tried next; a miss reads CMPOLICIES and stores any
        // non-null result.
        byte[] policy = CMDbStoreFactory.policyCache_.get(objectID);
    	
        if (policy != null) 
        {
        	return policy;
        }
        
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ReadTransactionHandle rtHandle = null;
        
        try
        {
            // Null when a write transaction is open, which releaseReadTransaction accepts.
            rtHandle = beginReadTransaction();

            CMDbConnection con = getConnection();
            stmt = con.prepareStatement("select CMID, POLICIES from CMPOLICIES WHERE CMID IN (?)");
            stmt.setInt(1, obj_id);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                policy = (byte[]) CMDbStorePropertySerialization.getColumnByProperty(rs, 2, CMProperty.POLICIES);
                if (policy != null)
                	CMDbStoreFactory.policyCache_.add(objectID, policy);
            }
        }

    	catch (Exception e)
    	{
    	}
    	finally
    	{
    	    // Any exception above is swallowed, and the method returns whatever policy holds at
    	    // that point.
    	    CMDbStoreUtil.safeCloseStatement(stmt);
            releaseReadTransaction(rtHandle);
        }
    	return policy;
    }  
    
    
    public ResultSet getPolicies(int[] obj_ids) throws Exception
    {
        // Empty input returns null rather than an empty result.
        if (obj_ids.length == 0)
            return null;

        CMDbStorePolicyResultSet policyRS = new CMDbStorePolicyResultSet();

        // do a cache look up to see which objects already have their policies cached.
        int[] noCachedPolicyObjectIDs = new int[obj_ids.length];
        int noCachedPolicyObjectIDsCount = 0;
        // Ids are sorted into three groups: those without a policy (skipped), those in the policy
        // cache (added directly) and those to read from the database.
        for ( int i=0; i<obj_ids.length; i++)
        {
            Integer objectID = new Integer(obj_ids[i]);

            if ( !getCache().CMCacheGetBooleanProperty(obj_ids[i], 4)) 
            {
                continue;
            }

            byte[] policy = CMDbStoreFactory.policyCache_.get(objectID);

            if ( policy == null )
                noCachedPolicyObjectIDs[noCachedPolicyObjectIDsCount++] = obj_ids[i];
            else
                policyRS.addEntry(objectID, policy);
        }
        
        ResultSet rs = null;
        ReadTransactionHandle rtHandle = null;
        PreparedStatement stmt = null;

        try
        {
            rtHandle = beginReadTransaction();
            int previousBindObjectIDsNumber = -1;
            StringBuffer command = new StringBuffer();
            // Ids are read in groups of getMaxObjectsInline, and the statement is re-prepared only
            // when the group size changes. Example: 250 ids with a limit of 100 run groups of 100,
            // 100 and 50, preparing twice.
            final int maxObjectsInGroup = CMDbConnection.getMaxObjectsInline();
            for (int j = 0; j < noCachedPolicyObjectIDsCount; j+=maxObjectsInGroup )
            {
                int maxObjectIndex = Math.min(noCachedPolicyObjectIDsCount, j+maxObjectsInGroup);
                int bindObjectIDsNumber = maxObjectIndex - j;
                if ( bindObjectIDsNumber != previousBindObjectIDsNumber )
                {
                    CMDbStoreDMLDef.constructStatementWithCMIDBindVariables(getConnection(), command, "select CMID, POLICIES from CMPOLICIES WHERE ", bindObjectIDsNumber);

                    previousBindObjectIDsNumber = bindObjectIDsNumber;
                    CMDbStoreUtil.safeCloseStatement(stmt);

                    stmt = getConnection().prepareStatement(command.toString());
                }
                // Binds the ids from index j up to, but not including, maxObjectIndex.
                CMDbStoreDMLDef.bindCMIDs(1,stmt, noCachedPolicyObjectIDs,j,maxObjectIndex);
                
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    Integer objectID = new Integer(rs.getInt(1));
                    byte[] policy = (byte[]) CMDbStorePropertySerialization.getColumnByProperty(rs, 2, CMProperty.POLICIES);
                    if (policy != null)
                    {
                        CMDbStoreFactory.policyCache_.add(objectID, policy);
                        policyRS.addEntry(objectID, policy);
                    }
                }
            }
        }
        catch (SQLException ex)
        {
            CMDbConnection con = getConnection();
            CMException exception = CMDbStoreExceptionUtil.analyzeSQLException(con, ex, "cmStoreUnexpectedErrAquirePolicy");
            
            // When the database is unavailable, the connection is handed back and cleared, so the
            // next getConnection fetches a new one.
            if ( exception instanceof CMStoreNotAvailable)
            {
                CMDbStoreFactory.releaseConnection(con);
                connection_ = null;
            }
            
            throw exception;
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
            releaseReadTransaction(rtHandle);
        }
        return policyRS;
      }
    
   /**
     * Get the path for the specified object.
     */    
       public String getPathUsingId(int id) throws CMException {

           try {
               CMCache cache = getCache();
               // Name-only path in the cache search locales.
               return cache.CMCacheGetNameOnlyPath(id, CMDbStoreCacheUtil.getCacheSearchLocales());
           } catch (CMCacheException ex) {
               throw new CMStoreUnexpected(ex, "cache exception");
           }
       }

       
 /**
  * Determines whether the credential path refers to a credential object or an account object and then determines whether
  * the credential can be accessed by the current user.
  * 
  * @param credentialPath Path to a credential object or to an account object.
  * @param pathIsAccount If true, the credentialPath parameter refers to an account object.  If false,
  *   the credential parameter refers to a credential object.
  * @return Whether or not the credential can be accessed by the current user.
  * 
  * @throws CMException
  */
       public boolean currentUserCanAccessCredential(String credentialPath, boolean pathIsAccount) throws CMException
       {
           boolean bFoundCredential = false;
           CMStoreQueryResults credentialresults = null;
           try
           {
               // For an account path the credential child is addressed. The query matches only
               // with read or execute permission, and true also needs a non-null CREDENTIALS
               // value.
               if(pathIsAccount)
               {
                   credentialPath += "/credential";
               }
               
               CMStoreXPath credentialContext = new CMStoreXPath(credentialPath + "[permission(\"read\") or permission(\"execute\")]",
                                                                 10);
               CMProperty[] props = new CMProperty[1];
               props[0] = CMProperty.CREDENTIALS;
               credentialresults = this.executeQuery(credentialContext, props, null, CMStore.OP_QUERY, CMStore.PERM_NOTRAVERSE,
                                                     null);
               if(credentialresults!=null)
               {
                   if (credentialresults.next()) 
                   {
                       Object credentialValueObject = credentialresults.getValue(0);
                       if(credentialValueObject!=null)
                           bFoundCredential = true;
                   }
               }
           }
           finally
           {
               if(credentialresults!=null)
               {
                   credentialresults.release();
               }
           }
           
           return bFoundCredential;
       }

       /**
        * Get the ancestor objects for a store path.
        * 
        * @param storePath Store path for which ancestors are to be found
        * 
        * @return Object ids of ancestors.
        */
           public int[] getAncestorObjects(ICMStorePath storePath) throws CMException
           {
               int[] ancestors = null;
               CMCacheQueryInstance cachQinst = null;

               try 
               {
                   // Null when the path matches nothing; otherwise the ancestors of the first
                   // match. Access denial counts as an unexpected error here.
                   cachQinst = getCache().executeAdminQuery(storePath, 0);
                   if(cachQinst.count() <= 0)
                   {
                       return ancestors;
                   }
                   else
                   {
                       ancestors = cachQinst.getAncestorObjects(0);
                       return ancestors;
                   }
               } catch (CMCacheException ex) {
                   throw new CMStoreUnexpected(ex, "cache exception");
               }
               catch (CMCacheAccessDenied exad)
               {
                   throw new CMStoreUnexpected(exad, "cache denial exception");
               }
               finally
               {
                   try
                   {
                       if ( cachQinst != null )
                       {
                           cachQinst.release();
                       }
                   }
                   catch (CMCacheException rele)
                   {
                   }
               }
           }

           /**
            * Determines whether the first store path is a descendant or self of the second store path.
            * 
            * @param storePathA Candidate descendant or self-instance store path.
            * @param storePathB Ancestor store path.
            * 
            * @return true if A is a descendant or self instance of B.
            * 
            * @throws CMException
            */
           public boolean isDescendantOrSelf(ICMStorePath storePathA, ICMStorePath storePathB) throws CMException
           {
               CMCacheQueryInstance cachQinst = null;
               int objectBId = 0;
               // B must resolve to exactly one object, then A too. A qualifies when it equals B
               // and is not 0, or when B appears in A's ancestor list.
               try
               {
                   // get the CMID id from path B
                   cachQinst = getCache().executeAdminQuery(storePathB, 0);
                   if(cachQinst.count() != 1)
                   {
                           return false;
                   }
                   else
                   {
                       objectBId = cachQinst.resultObjects()[0];
                   }
               }
               catch (CMCacheException ex)
               {
                   throw new CMStoreUnexpected(ex, "cache exception");
               }
               catch (CMCacheAccessDenied exad)
               {
                   throw new CMStoreUnexpected(exad, "cache denial exception");
               }
               finally
               {
                   try
                   {
                       if(cachQinst != null)
                       {
                           cachQinst.release();
                       }
                   }
                   catch (CMCacheException rele)
                   {
                   }
               }

               // now get path A
               try
               {
                   cachQinst = getCache().executeAdminQuery(storePathA, 0);
                   if(cachQinst.count() != 1)
                   {
                           return false;
                   }
                   int objectAId = cachQinst.resultObjects()[0];
            
                   if(objectAId != 0 && objectAId == objectBId)
                   {
                           // B and A are the same
                           return true;
                   }
                
                   // look if the id of B is in the ancestor list of A
                   int [] ancestors = cachQinst.getAncestorObjects(0);
                   if(ancestors != null)
                   {
                       for (int i = 0 ; i < ancestors.length ; i ++)
                       {
                           if (ancestors[i] == objectBId)
                           {
                               return true;
                           }
                       }
                   }
               }
               catch (CMCacheException ex)
               {
                   throw new CMStoreUnexpected(ex, "cache exception");
               }
               catch (CMCacheAccessDenied exad)
               {
                   throw new CMStoreUnexpected(exad, "cache denial exception");
               }
               finally
               {
                   try
                   {
                       if(cachQinst != null)
                       {
                           cachQinst.release();
                       }
                   }
                   catch (CMCacheException rele)
                   {
                   }
               }
               return false;
           }
    
           
           // CMStore method for getting the display path for an object specified by its search path
           public String getDisplayPathFromSearchPath(CMStorePath storePath) throws CMException
           {
               // Null when the search path yields no data.
               CMIPFData data = getIPFDataFromSearchPath(storePath);
               if(data == null)
               {
                   return null;
               }
               else 
               {
                   return data.getDisplayPath();
               }
           }
    
           // get a data object which holds several pieces of information with a search path as input
           public CMIPFData getIPFDataFromSearchPath(CMStorePath storePath) throws CMException
           {
               try
               {
                   // Denied access converts, and null is returned if no exception follows.
                   return getCache().getIPFDataFromSearchPath(storePath, CMDbStoreCacheUtil.getCacheSearchLocales());
               }
               catch (CMCacheAccessDenied e)
               {
                   CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
                   return null;
               }
           }
        
           public void terminate() throws CMException
           {
               CMDbStoreFactory.terminate();
           }
           
           public String getRunningContentStoreName() throws CMException
           {
               return CMDbStoreMultipleCMsUtil.getInstance().getRunningContentStoreName();
           }

           public void addedContentManagerService(int obj_id, Object dispatcherPath, Object dispatcherCapacity) throws CMException
           {
               // A null dispatcher path does nothing.
               if (dispatcherPath != null)
               {
                   final String path = dispatcherPath.toString();
                   final CMDbConnection con = getConnection();
      	        CMDbStoreMultipleCMsUtil.getInstance().addedContententManagerService(con, obj_id, path, dispatcherCapacity);
               }
           }

           public void updatedCapacityProperty(int[] objectIds, Double capacity) throws CMException
           {
               // For each updated object, every dispatcher at or below it gets its service
               // capacity rewritten; a dispatcher's own CAPACITY wins over the new value. Example:
               // with a new capacity of 2.0, a dispatcher without a value gets 2.0 and one with
               // 1.5 keeps 1.5.
               for(int i = 0; i < objectIds.length; i ++)
               {
                   String searchPath = this.getObjectSearchPath(objectIds[i]);
    		   
                   // get a list of the dispatcher path property values of all dispatchers below the one having the new capacity
    		   CMStorePath p = new CMStoreXPath(searchPath);
                   CMStorePath descendantQuery = new CMStoreXPath(p, "descendant-or-self::*[@objectClass = 'dispatcher']", false);
    	       
                   int operation = 0;
                   int permissions = 512;
                   CMProperty[] properties = { CMProperty.DISPATCHERPATH, CMProperty.CAPACITY };
                   CMStoreQueryResults descendantResults = this.executeQuery(descendantQuery, properties, null,
                               operation, permissions, null);
    	   			
                   // for each dispatcher path, update the capacity
                   CMDbConnection con = getConnection();
                   PreparedStatement updateStmt = null;
                   try
                   {
                       updateStmt = CMDbStoreMultipleCMsUtil.getInstance().createUpdateCapacityStatement(con);
                       while (descendantResults.next()) 
                       {
                           Object dispatcherPathObject = descendantResults.getValue(0);
                           if(dispatcherPathObject != null)
                           {
                               Object dispatcherCapacityObject = descendantResults.getValue(1);
                               Double dispatcherCapacity = (dispatcherCapacityObject == null) ? capacity : new Double(dispatcherCapacityObject.toString());
    					
                               CMDbStoreMultipleCMsUtil.getInstance().executeUpdateCapacityStatement(updateStmt, dispatcherPathObject.toString(), dispatcherCapacity);
                           }
                       }
                   }
                   finally
                   {
                        // release the result set and statement
                       CMDbStoreUtil.safeCloseStatement(updateStmt);
                       // The update statement and the query results are released each iteration.
                       descendantResults.release();
                   }
               }
           }

           public void updatedDispatcherPathProperty(ArrayList oldDispatcherPathes, Object newDispatcherPathObject) throws CMException
           {
               // Each old path is renamed to the new one.
               CMDbConnection con = getConnection();
               for(int i = 0; i < oldDispatcherPathes.size(); i ++)
               {
                   CMDbStoreMultipleCMsUtil.getInstance().updatedDispatcherPath(con, (String)oldDispatcherPathes.get(i), newDispatcherPathObject.toString());
               }
           }


    
	private ArrayList getDispatcherPaths(int[] objectIds) throws CMException
	{	
	   // Reads DISPATCHERPATH for the objects by id. Values delivered as a Reader are read fully
	   // into a string and closed; other values use toString, and nulls are skipped.
	   ArrayList dispatcherPaths = new ArrayList();
       CMProperty[] properties = { CMProperty.DISPATCHERPATH };
	   CMStoreQueryResults queryResults = executeQuery(objectIds,properties,null,CMStore.OP_QUERY,CMStore.PERM_ADMINQUERY,null);
	   
	   if (queryResults != null)
	   {
	   	  while (queryResults.next())
	   	  {	   	      	  	
	   	  	 Object valueObject = queryResults.getValue(0);
	   	  	 
	   	  	 String dispatcherPathValue = null;
	   	  	 if (valueObject != null)
	   	  	 {
	   	  	   if (valueObject instanceof java.io.Reader)
	   	  	   {
	   	  	 	  Reader stream = null;
	   	  	 	  stream = (Reader)valueObject;
	   	  	 	  
		          try
		          {
		          	dispatcherPathValue = CMStreamUtils.readReaderIntoString(stream);
		          	stream.close();
		          	stream = null;
		          }
		          catch (IOException ex)
		          {} 
		          finally
		          { 
		          	 if (stream != null)
		             {
		                try
		                {
		                	stream.close();
		                }
		                catch (IOException exTemp)
		                {}
		             }			 	
		          }
	   	  	   }
	   	  	   else
	   	  	   {
	   	  	   	   dispatcherPathValue = valueObject.toString();
	   	  	   }
	   	  	   
	   	  	   if (dispatcherPathValue != null)
	   	  	   {
                  dispatcherPaths.add(dispatcherPathValue);       	  	   	
	   	  	   }
	   	  	 }
	   	  }  		   			
	   }
	   
	   return dispatcherPaths;
	}
		

  
   public void updatedDefaultActiveCMProperty(int[] objectIds) throws CMException
   {
   	  // For each content manager service, the dispatcher path of its parent ('/..' of its search
   	  // path) selects which service becomes the unique default.
   	  CMDbConnection con = getConnection();
   	  
   	  for (int i=0; i<objectIds.length; i++)
      {
	      String contentManagerServicePathString = getObjectSearchPath(objectIds[i]);
	                
	      // Determine the owner via the parent search path.
	      if (contentManagerServicePathString != null)
	      { 
	      	CMStorePath dispatcherPath = new CMStoreXPath(contentManagerServicePathString + "/..");
	      	
	      	CMProperty[] properties = { CMProperty.DISPATCHERPATH };
	      	CMStoreQueryResults cmQresults = null;
	      	cmQresults = executeQuery(dispatcherPath,properties,null,CMStore.OP_QUERY,CMStore.PERM_ADMINQUERY,null);
	      	
	      	if ((cmQresults != null) && (cmQresults.next()))
	        {	        	
	      	   Object valueObject = cmQresults.getValue(0);
	      	   String dispatcherPathValue = null;
	      	   if (valueObject != null)
	           {
	      	   	 if (valueObject instanceof java.io.Reader)
	           	 {
	           	 	Reader stream = null;
	           	 	stream = (Reader)valueObject;
		          
                    try
		            {
	           	 	   dispatcherPathValue = CMStreamUtils.readReaderIntoString(stream);
		          	   stream.close();
		          	   stream = null;
		            }
		            catch (IOException ex)
		            {} 
		            finally
		             { 
		          	    if (stream != null)
		                {
		                  try
		                  {
		          	        stream.close();
		                  }
		                  catch (IOException exTemp)
		                  {}
		                }			 	
		             }
	           	 }
	           	 else
            	 {
	           	    dispatcherPathValue = valueObject.toString();
            	 }
            	   
            	 if (dispatcherPathValue != null)
            	 {
            	   	CMDbStoreMultipleCMsUtil.getInstance().makeUniqueDefaultContentManagerService(con, objectIds[i], dispatcherPathValue); 
            	 }
	      	   }
	        }
	      }
      }  
   }
   
   public static String generateStoreId() throws CMException {
	  // Random-based UUID in store id form; callers retry if the cache rejects it.
	  return CMUUIDGenerator.getInstance().generateRandomBasedUUID().toStoreID();
   }
   
   public String getDirectoryStoreID() throws CMException
   {
   	  // Cached in the static field after the first successful lookup; it stays null, and the
   	  // lookup is repeated, while /directory is not found.
   	  if( null == m_directoryStoreID ){
   	    CMStoreQueryResults results = null;
   	    try
        {
           CMStoreXPath xpath = new CMStoreXPath("/directory"); 
           results = executeQuery(xpath,null,null,CMStore.OP_QUERY,CMStore.PERM_ADMINQUERY,null);
            
           if (results.next())
           {
             m_directoryStoreID = getObjectStoreID(results.getObjectID());
           }
    	} finally {
    	  CMQueryUtils.safeQueryResultsRelease( results );
    	}
   	  }
      return m_directoryStoreID;
   } 
   
  
   /*
    *  This method is responsible for analyzing the exception
    *  and returns the appropriate CMException object
    *  @param ex
    *  @return CMException
    */
   public CMException analyzeException( Exception ex )
   {
     // CMExceptions pass through; SQL errors are classified by the SQL helper, or the connection
     // failure itself is returned; anything else becomes cmUnexpectedError.
     if ( ex instanceof CMException )
     {
        return (CMException) ex;
     }
     if ( ex instanceof SQLException )
     {
       try
       {
         return CMDbStoreExceptionUtil.analyzeSQLException( getConnection(), (SQLException)ex, "cmUnexpectedError" );
       }
       catch(CMException cmex)
       {
          return cmex;
       }
     }
          
     return new CMStoreUnexpected(ex, "cmUnexpectedError");
   }
   
   /*
    *  This method is responsible for reordering the addDefs
    *  The CMOBJECTS def is always first
    *  The rest are sorted by table name
    *  @param  addDefs definitions of DML
    *  @return CMDbStoreDMLDef CMOBJECTS def
    */
   private CMDbStoreDMLDef sortUpdateDefs(CMDbStoreDMLDef[] addDefs)
   {
   	  // Reorders the array in place: the CMOBJECTS definition first, then the others by ascending
   	  // table name, with null entries moved to the end. Returns the CMOBJECTS definition, or null.
   	  // Example: [CMOBJPROPS2, CMOBJECTS, CMOBJNAMES] becomes [CMOBJECTS, CMOBJNAMES,
   	  // CMOBJPROPS2].
   	  Object[] addDefsSorted = new Object[addDefs.length];
   	  int count = 0;
   	  final String sql="CMOBJECTS";
   	  CMDbStoreDMLDef CMOBJECTSDef = null;
   	  
      for(int i=0; i<addDefs.length; i++)
      {
         if( addDefs[i] != null && addDefs[i].getTableName().equalsIgnoreCase(sql) )
         {
         	addDefsSorted[count] = addDefs[i];
         	count++;
         	CMOBJECTSDef = addDefs[i];
         }
      }
      
      //Add from the rest
      int startSortFrom = count;
      for(int i=0; i<addDefs.length; i++)
      {
      	 if( addDefs[i] != null && !addDefs[i].getTableName().equalsIgnoreCase(sql) )
      	 {
      	    addDefsSorted[count] = addDefs[i];
      	    count++;
      	 }
      }
      
      int i = startSortFrom;
      int t = 1;
      
      //Sort starting from startSortFrom
      while( i < count - 1)
      {
      	 // Bubble pass: the largest remaining name moves to the end of the unsorted range, so
      	 // after pass t the last t entries are fixed.
      	 for(int j=startSortFrom; j < count - t; j++)
      	 {
      	 	if(((CMDbStoreDMLDef)addDefsSorted[j+1]).getTableName().compareTo(((CMDbStoreDMLDef)addDefsSorted[j]).getTableName()) <0)
      	 	{
      	 		Object tmp = addDefsSorted[j+1];
      	 		addDefsSorted[j+1] = addDefsSorted[j];
      	 		addDefsSorted[j] = tmp;
      	 	}
      	 }
      	 
      	 i++;
      	 t++;
      }
      
      for(int i1=0; i1<addDefs.length; i1++)
      {
      	addDefs[i1] = (CMDbStoreDMLDef)(addDefsSorted[i1]);
      }
            
      return CMOBJECTSDef;
   }
   
   /**
    * This method gathers scheduling notification objects for deleted Schedule objects
    * @param scheduleObjectIDs
    * @return the notifications, or null if there are none
    * @throws CMException
    */
   private ArrayList getDeletedScheduleNotifications(CMIntList scheduleObjectIDs) throws CMException
   {
      // Builds one notification per schedule with a non-empty STOREID and TASKID, carrying the
      // task id; returns null when none qualify.
      CMStoreQueryResults scheduleResults = null;
      String storeID, taskID;
      ArrayList notifications = null;
      
      try
      {
    	  scheduleResults = executeQuery(          		
          		scheduleObjectIDs.toArray(),
          		new CMProperty[] {CMProperty.STOREID, CMProperty.TASKID},
          		null, 
          		CMStore.OP_QUERY, 
          		CMStore.PERM_ADMINQUERY, 
          		null);
    	   
         if (scheduleResults != null && scheduleResults.next())
         {           
        	 do
            {
        	   storeID = null;
        	   Object value = scheduleResults.getValue(0);
        	   if (value != null)
        	   {
        	      storeID = value.toString();
        	   }        
        	   
        	   taskID = null;
        	   value = scheduleResults.getValue(1);
        	   if (value != null)
        	   {
        		   taskID = value.toString();
        	   }
        	    
        	   if (storeID != null && storeID.length() > 0 && taskID != null && taskID.length() > 0)
        	   {
        	      HashMap propValues = new HashMap();
        	      propValues.put(CMProperty.TASKID, taskID);
        	      
        	      CMDbStoreNotification notification = new CMDbStoreNotification(
        	            storeID,
        	            CMObjectClass.SCHEDULE,
        	            2,
        	            propValues);
        	   
        	      if (notifications == null)
        	      {
        	         notifications = new ArrayList();      
        	      }
        	      
        	      notifications.add(notification);   
        	   }             
            }
         	while (scheduleResults.next());
         }     
      }
      finally
      {
         if (scheduleResults != null)
         {
            scheduleResults.release();
         }
      }
      
      return notifications;
   }
   
   
   public ArrayList getIDs( final CMStorePathStep firstStep, OrderByField[] orderByFields) throws CMException
   {
  	  // Builds SQL directly from one path step, bypassing the cache, and returns CMObjectID pairs
  	  // of CMID and store id in the given order.
  	  final ArrayList IDList = new ArrayList();
  	  ResultSet rs = null;
  	  
  	  try
      {  		        
	  	   CMProperty[] props = { CMProperty.STOREID };
	  	   // Generate the SQL definition
	  	   CMDbStoreSelectDef descendantQuery = 
	  	   	new CMDbStoreSelectDef( getConnection(), firstStep, props, orderByFields, false, false, null, false, null, null, true, 0 );
	  	   // Execute the query
	  	  rs = descendantQuery.execute(getConnection());
	    		  			
  		  while (rs.next())
  		  {  		  	
  		  	 // Column 1 is CMID and column 2 STOREID, the only property requested.
  		  	 CMObjectID idObj = new CMObjectID( rs.getInt(1), rs.getString(2) );
  		  	 
  		  	 //Add to the list
  		  	 IDList.add(idObj);
  		  }  		  			
      }
      catch (SQLException ex)
      {
         CMDbStoreExceptionUtil.handleSQLException(
            getConnection(), ex, "cmUnexpectedResultProcessingFailure");
      }
  	  finally
      {
         CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
      }

  	  return IDList;
  }
  
   
   private void lockBaseTable() throws SQLException
   {
      // Only DBMS_DERBY issues an explicit exclusive lock on CMOBJECTS; elsewhere only the flag is
      // set. The lock is taken once per transaction, and commit and rollback clear the flag.
      if( inTransaction() == false )
         throw new IllegalStateException("The lockBaseTable() method must be called within a transaction");
      
      if( baseTableLock_ == false )
      {      
         String lockTableStr = null;
         
         if( CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY )
         {
            lockTableStr = "lock table CMOBJECTS in exclusive mode";
         }
         
         if( lockTableStr != null )
         {
            PreparedStatement lockStmt = null;
            try
            {
               lockStmt = connection_.prepareStatement(lockTableStr);
               lockStmt.execute();
            }
            finally
            {
               CMDbStoreUtil.safeCloseStatement(lockStmt);
            }
         }
         
         baseTableLock_ = true;
      }
   }
   
   public void lockObjectsInDatabase(int[] objectIds) throws CMException
   {  
	   final String msg = "The lockObjectsInDatabase method must be called within a transaction";
	   		  
      // Row locks need an open transaction.
      if( inTransaction() == false )
         throw new IllegalStateException(msg);     
        
	   try
      {
         CMDbStoreUtil.lockObjectsInDatabase(connection_, objectIds);
      }
	   catch (SQLException ex)
      {
         CMException cmex = CMDbStoreExceptionUtil.analyzeSQLException(connection_, ex, "cmStoreUnexpected");
         throw cmex;
      }      
   }
   
   public CMStoreMetadata getMetadata()   
   {
   	  if( metadata_ == null )   		  		     	                
   	     metadata_ = CMDbStoreFactory.getMetadata();
      if( metadata_ == null )
         throw new IllegalStateException("CMStoreMetadata has not been initialized");
      return metadata_;
   }
   

   public CMDbProperty getDbProperty(CMProperty prop)
   {
   	  // A plain cast; any property that is not a CMDbProperty throws ClassCastException.
   	  return (CMDbProperty)prop;
   }

   public Plugin getSearchPathFunction(String funcName)           	
   {
      // Returns whatever the plugin factory registers for the name; executeQuery treats null as no
      // plugin.
      return pluginFactory_.getSearchPathFunction(this,funcName);
   }
   
   public PropertyPlugin getPropertyFunction(String propName)
   {
   	  return pluginFactory_.getPropertyFunction(this,propName);
   } 
   

   public CMProperty getProperty( String propName, CMObjectClass objectClass )
   {
   	return CMDbStoreFactory.propertySets_.getPropertySet().getProperty( propName, objectClass );
   }

   /* (non-Javadoc)
    * @see com.norbevia.cm.store.CMStore#getAAA()
    */
   public AAAProvider getAAA() {
      return CMServlet.AAA;
   }

   /* (non-Javadoc)
    * @see com.norbevia.cm.store.CMStore#getLockManager()
    */
   public ICMLockManager getLockManager() {
      // The lock manager belongs to the cache, so this call builds the cache if needed.
      return getCache().getLockManager();
   }

   public TenantRegistry getTenantRegistry() {
      return tenantRegistry_;
   }

   public String getImplementation() {
      return getCache().getImplementation();
   }

   public String generateUniqueName(int objectID) {
      return getCache().CMCacheGenerateUniqueName(objectID);
   }

   /**
    * Returns the number of references cleared because their objects no longer exist.
    */
   public int removeReferencesToNonexistentObjects() throws CMException {
      // The count of references removed is returned.
      return new CMDbStoreIDReferencesUtil().deleteInconsistentReferences(this);
   }
   /**
    * Shared by all instances; -1 until objectInNorbeviaNamespace finds the ':' namespace.
    */
   private static int norbeviaNSId_ = -1;
   
   /**
    * Read once when the class loads; only the presence of the key matters, and setting it later
    * has no effect.
    */
   static
   {
   	  //Check the system property once to decide whether read transactions are debugged
	  Properties sysProps = System.getProperties();
	  if (sysProps.containsKey("CM.debugReadTrans"))
	  {
		  dbgGetReadTransStackTrace_ = true;
	  }
	  else
	  {
		  dbgGetReadTransStackTrace_ = false;
	  }
   }
}
