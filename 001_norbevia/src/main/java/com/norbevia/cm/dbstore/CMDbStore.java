package com.norbevia.cm.dbstore;
import com.norbevia.cm.dbstore.plugins.PluginFactory;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

public class CMDbStore
implements CMStore
{
  private boolean bInitialized_;
  private CMStoreMetadata metadata_;
  private PluginFactory pluginFactory_;
  public CMDbStore(CMStoreMetadata metadata, PluginFactory pluginFactory) {
    metadata_ = metadata;
    pluginFactory_ = pluginFactory;
    // The store counts as initialized only when both metadata and plugin factory are non-null.
    if ((metadata != null) && (pluginFactory != null)) {
      bInitialized_ = true;
    }
    tempTableId = null;
  }

  static final int fetchIncremental = 100000;

  /**
   * Returns 0 when the CAMID matches no object or more than one, and also when access is denied.
   */
  int getInternalIdFromCAMID(String camid) throws CMException {
    CMStorePath path = new CMStoreXPath("/directory//*[@id='" + CMStoreXPath.attributeEncodeString(camid) + "']", 10);

    CMCacheQueryInstance query = null;
    try {
      CMExecutionContext.checkCancelOrTimeOut();
      query = getCache().executeQuery(path, 0, null, (String)null);

      int[] results = query.resultObjects();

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
      // Errors from release are ignored so they cannot replace the result or the exception already
      // in flight.
      if (query != null) {
        try {
          query.release();
        } catch (Exception ignore) {
        }
      }
    }
    return 0;
  }

  /**
   * Unlike getInternalIdFromCAMID, this takes the first match even if there are several; 0 means
   * none.
   */
  int lockInternalIdFromCAMID(String camid) throws CMException {
    CMStorePath path = new CMStoreXPath("/directory//*[@id='" + CMStoreXPath.attributeEncodeString(camid) + "']", 10);

    CMStoreQueryResults results = null;
    try {
      CMProperty[] props = { CMProperty.OBJECTCLASS };
      results = executeQuery(path, props, null, 0, 41472, null, 0, 1);
      if (results.next()) {
        int cmid = results.getObjectID();
        return cmid;
      }
    }
    catch (CMCacheException cmce) {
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

  public int getOwnerObjectID(int srcObjectID)
    throws CMException
  {
    int objectID = getCache().CMCacheGetIntegerProperty(srcObjectID, 17);
    if (-1 == objectID)
    {
      return 0;
    }
    // A value below -1 means the owner is not cached yet, so it is read from the database; -1 is
    // the cached "no owner" marker and any other value is the cached owner ID.
    if (-1 > objectID)
    {
      PreparedStatement stmt = null;
      try
      {
        // The statement text is static and built once on first use, then shared by every instance.
        if (selectOwnerStatement_ == null) {
          CMDbProperty ownerProperty = (CMDbProperty)CMProperty.OWNER;

          StringBuffer selectString = new StringBuffer();

          selectString.append("select ");
          selectString.append(ownerProperty.getColumn(0).getName());
          selectString.append(" from ");
          selectString.append(ownerProperty.getColumn(0).getTable());
          selectString.append(" where CMID=?");
          // The PROPID filter is added only when the owner property has a property ID.
          if (ownerProperty.hasPropertyID()) {
            selectString.append(" and PROPID=");
            selectString.append(ownerProperty.getPropertyID());
          }

          selectOwnerStatement_ = selectString.toString();
        }

        stmt = getConnection().prepareStatement(selectOwnerStatement_);

        stmt.setInt(1, srcObjectID);

        CMExecutionContext.checkCancelOrTimeOut();
        ResultSet rs = stmt.executeQuery();
        objectID = 0;
        if (rs.next())
        {
          objectID = rs.getInt(1);
          if (rs.wasNull())
          {
            objectID = 0;
          }
        }

        // Caching -1 when there is no owner lets later calls return 0 at the check above without
        // querying again.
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
        CMException cmex = new CMException(e, "cmErrSQLIn", new CMException.Parm[] {
          new CMException.Parm("Location", "hasChildren") });
        CMIndications.logException(cmex);
      } finally {
        CMDbStoreUtil.safeCloseStatement(stmt);
      }
      return 0;
    }
    return objectID;
  }

  /**
   * Returns null when no row exists, when CREATED is null, or when a SQL error occurs (the error
   * is logged).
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
   * Returns false for a step without wildcards; otherwise true unless the CAMID names an account,
   * role or group.
   */
  private boolean isCAMQueryStep(String camid, CMStorePath path, CMStorePathStep step)
    throws CMException
  {
    if (step.TestContainsWildCards()) {
      // With deferred locking, a non-null but empty cacheResults_ returns true without looking up
      // the CAMID.
      if ((AdvancedSettings.CAMSEARCHDEFERREDLOCKING) && (path.cacheResults_ != null) && (path.cacheResults_.length == 0))
      {
        return true;
      }
      int internalObjectID = getInternalIdFromCAMID(camid);

      if (internalObjectID != 0) {
        try {
          int classID = getCache().CMCacheGetClass(internalObjectID);

          if ((classID == CMObjectClass.ACCOUNT.getID()) || (classID == CMObjectClass.ROLE.getID()) || (classID == CMObjectClass.GROUP.getID()))
          {
            return step.searchingForOnlyExternalClasses();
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

    return false;
  }

  private static final short BO_BOTH_PROPS_CLEARED = -2;
  private static final short BO_ONLY_ONE_PROP_CLEARED = -1;
  /**
   * Returns null when a transaction is already open, so callers must accept a null handle.
   */
  ReadTransactionHandle beginReadTransaction() throws CMException, SQLException { if (inTransaction())
    {
      return null;
    }
    // Only the outermost read begins a transaction, and only when dbms_ is 3 or 5; nested reads
    // just raise the count.
    if ((readTransactionCount_ == 0) && (
      (CMDbConnection.dbms_ == 3) || (CMDbConnection.dbms_ == 5)))
    {
      getConnection().beginTransaction();
    }

    readTransactionCount_ += 1;

    return new ReadTransactionHandle();
  }

  final class ReadTransactionHandle
  {
    private boolean released_;

    ReadTransactionHandle()
    {
      if (CMDbStore.dbgGetReadTransStackTrace_) {
        if (CMDbStore.this.readTrans_ == null) {
          CMDbStore.this.readTrans_ = new HashMap();
        }
        CMDbStore.this.readTrans_.put(this, CMIndications.getStacktraceText_Trimmed());
      }
    }

    /**
     * Safe to call more than once: released_ is set in finally, so even if endReadTransaction
     * throws, a second call cannot decrement the count again.
     */
    public void release() throws CMException, SQLException {
      try {
        if (!this.released_)
          CMDbStore.this.endReadTransaction();
      }
      finally {
        this.released_ = true;
      }

      // Skipped when endReadTransaction throws, so the debug map then keeps this handle's stack
      // trace.
      if (CMDbStore.dbgGetReadTransStackTrace_)
        CMDbStore.this.readTrans_.remove(this);
    }
  }

  private HashMap readTrans_ = null;

  /**
   * Must be paired with beginReadTransaction; an unbalanced call throws IllegalStateException
   * instead of letting the count go negative.
   */
  void endReadTransaction() throws CMException, SQLException {
    if (readTransactionCount_ <= 0) {
      throw new IllegalStateException("Read transaction not active");
    }

    readTransactionCount_ -= 1;

    // Commits only when the last nested read ends and the connection is still in a transaction.
    if ((readTransactionCount_ == 0) && (
      (CMDbConnection.dbms_ == 3) || (CMDbConnection.dbms_ == 5)))
    {
      CMDbConnection con = getConnection();

      if ((con != null) && (con.inTransaction()))
        con.commitTransaction();
    }
  }

  private int readTransactionCount_;

  private CMDbTempTableId tempTableId;

  private static boolean dbgGetReadTransStackTrace_;

  private static final String sDebugReadTransKey_ = "CM.debugReadTrans";

  private static String selectOwnerStatement_ = null;

  private static String m_directoryStoreID = null;

  /**
   * All five cache-load statements return the same columns in the same order and are sorted by
   * CMID; a change to one must be made in the others. The fourth column packs the name locale:
   * LOCALEID, plus 1 for a default name, plus MAPDLOCALEID times 65536. For example, LOCALEID 10,
   * default, MAPDLOCALEID 3 gives 10 + 1 + 196608 = 196619. The output-locale column packs
   * OLOCALEID the same way, or is 0 when there is none, and FORMAT defaults to 15.
   */
  static final String stmtCacheInitSelect = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, b.OWNER from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Unlike the statement above, this one derives HASCREDNAMESPACES from CMREFNOORD1 rows and the
   * owner from CMREFNOORD2 instead of columns in CMOBJPROPS6 and CMOBJECTS.
   */
  static final String stmtCacheInitSelect_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Same as the ID-based statement, but uses count(*) > 0 in place of exists.
   */
  static final String stmtCacheInitSelectDB2zOS_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when (select count(*)  from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) >0 then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when (select count(*)  from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) >0 then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID, 0) end), coalesce(p2.FORMAT, 15), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Uses datalength tests, so an empty POLICIES, MESSAGE or RECIPSEMAIL value counts as absent as
   * well as a null one.
   */
  static final String stmtCacheInitSelectSybase = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, b.OWNER from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
  /**
   * Combines the datalength tests with the ID-based credential-namespace and owner lookups.
   */
  static final String stmtCacheInitSelectSybase_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 15), (case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, owner.REFCMID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
}
