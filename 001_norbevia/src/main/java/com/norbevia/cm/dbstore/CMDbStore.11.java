package com.norbevia.cm.dbstore;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMCacheProxy;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.util.CMDeferredInitActionUtils;
import com.norbevia.cm.util.CMMethodInvoker;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CMDbStore implements CMStore
{
	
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
			// The flag is set before the proxy is initialized, so a failing CMCacheProxy.init() is
			// not retried by a later call. Both flags are static and shared by every CMDbStore.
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
			CMConfiguration config = CMConfiguration.getConfig();

			// initialize the locale table
			CMCache cache = getCache();
			String serverLocale = CMServlet.getServerLocale().toString();
			// -2 is the invalid locale. It is passed on unchanged when no server locale is found.
			int serverLocaleID = -2;  // set to invalid locale.
			int serverLocaleIDMapped = -2;  // set to invalid locale.
			if (serverLocale != null)
			{
				CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale) CMDbStoreStringLocales.findLocale(serverLocale);
				serverLocaleID = sysLocale.getInternalID();
				// A mapped ID of -1 means "not mapped". It becomes -2 so the cache falls back to
				// the internal locale.
				serverLocaleIDMapped = sysLocale.getMappedID();
				//If mapped to something, use it on return, otherwise, the internal locale is used.
				if( serverLocaleIDMapped == -1 )
					serverLocaleIDMapped = -2;
			}
			
			// Pass both the ID of locale and its mapped one to the cache
			cache.CMCacheInitSystemLocale(serverLocaleID, serverLocaleIDMapped, 0);
						
			// initialize the reference table from the object class table
			stmt = getConnection().createStatement();
			// The reference table is loaded in CLASSID order, before the main object load.
			rs = stmt.executeQuery("select CLASSID, NAME FROM CMCLASSES ORDER BY CLASSID");
			cache.CMCacheInitReferenceTable(0,rs);
			stmt = null;
			rs = null;
			String   cacheInitSelectString = getCacheInitSelectString();
			// Only a case-insensitive "true" for this system property turns on ranged reading. The
			// store must also have a maximum CMID above 100000.
			String useCMLargeResultSet = System.getProperty( "useCMLargeResultSet" );
			// This is 0 when CMOBJECTS is empty or the query fails, so the ranged reader is never
			// used in those cases.
			int maxCMID = getMaximumCMID();
			// large stores may be read in CMID ranges
			if ( ( "true".equalsIgnoreCase(useCMLargeResultSet) ) &&
				 ( maxCMID > 100000 ) ) 
			{
				// The range clause starts with "and", so it only works because every variant of
				// the select already has a where clause. The ordering text passed here must match
				// the "order by b.CMID" at the end of those selects.
				rs = new com.norbevia.cm.dbstore.CMDbLargeResultSet( getConnection(),
																   cacheInitSelectString,
																   "order by b.CMID", 
																   "and b.cmid >=  ? and b.cmid < ?",
																   maxCMID,
																   100000 );
			}
			else
			{
				stmt = getConnection().createStatement();
				rs = stmt.executeQuery( cacheInitSelectString );
			}

			// Policy checking is on only when the internal property is exactly "1". A missing
			// property or any other value turns it off.
			String sCheckPolicies = config.getInternalProp("CMCheckPolicies");
			int iNumObjects = cache.initialize(rs, 2, (sCheckPolicies != null) && sCheckPolicies.equals("1") , CMServlet.getAccManInitializeDocument());
			
			CMIndications.CMTrace("cmCacheInitComplete", new CMException.Parm("NumObjects", Integer.toString(iNumObjects)));
			stmt = null;
			rs = null;
		}
		catch (CMCacheException e)
		{
			CMConfigurationException configE = 
				new CMConfigurationException(e, "cmErrCacheOnLoad");
			CMException cmex =
				new CMException(configE, "cmNoCache");
			// Cache failures are logged once, as cmNoCache wrapping the load error, and then
			// rethrown.
			CMIndications.logException(cmex);
			throw cmex;
		}
		catch (SQLException e)
		{
			CMException configE = new CMException(e, "cmErrCacheOnLoad");
			CMIndications.logException(configE);

			// Only a store-not-available result is rethrown as it is. Every other SQL failure
			// becomes a configuration exception that wraps the one just logged.
			CMException ex = CMDbStoreExceptionUtil.analyzeSQLException(
				connection_, e, "cmNoCache");
			if (ex instanceof CMStoreNotAvailable)
				throw ex;
			else
				throw new CMConfigurationException(configE, "cmNoCache");
		}
		finally
		{
			// This closes whatever result set was still assigned when the block exited. It may be
			// the ranged reader or a plain statement's result.
			CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
		}
		
		// schedule the membership initialization as a deferred post-init action
		try 
		{
			
			// Passing a null target and null arguments makes this a call to a static, no-argument
			// CMDbStoreMembership.initialize. It runs in the POSTINITACTIONS phase, after the
			// cache is loaded. A reflection failure, such as a renamed method, surfaces as
			// CMStoreUnexpected.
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

	/**
	 * Returns the largest CMID in CMOBJECTS. It returns 0 if there are no rows, because JDBC
	 * getInt gives 0 for the SQL NULL of max() on an empty table. It also returns 0 on any SQL or
	 * CM failure, which is swallowed.
	 */
	private int getMaximumCMID()
	{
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
	 * This repeats the static proxy setup, so the proxy flag is decided even when the cache is
	 * cleared without ever having been initialized.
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
		// There are eight variants of the same select, and all of them return the same columns in
		// the same order, sorted by b.CMID. Keep them aligned when adding or moving a column. When
		// both properties are store-ID based, credential namespaces and the owner come from
		// CMREFNOORD1 and CMREFNOORD2. Otherwise they come from d.CREDNAMESPACES and b.OWNER.
		if (CMProperty._RECIPIENTS.isStoreIDBased()  && CMProperty.CREDENTIALNAMESPACES.isStoreIDBased())
		{
			if (CMDbConnection.dbms_ == 4)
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
			// For dbms_ 5, the object ID comes from a left join on CMOBJPROPS1 (derbyP2) instead
			// of a correlated subquery inside coalesce. The class test is also written as nested
			// searched cases. Results should stay equivalent to the other variants.
			if (CMDbConnection.dbms_ == 5)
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
			// This subtype tests for references with count(*) > 0 rather than exists. Otherwise it
			// matches the default select.
			if(CMDbConnection.getDbmsInfo().getDbmsSubtype() == 6)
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
			// Column 4 packs the name locale as LOCALEID, plus 1 for the default name, plus
			// MAPDLOCALEID*65536. For example, LOCALEID 10, default, mapped 3 gives 10+1+196608 =
			// 196619. A missing format defaults to 15, and a missing output locale gives 0.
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
			// For dbms_ 4, an empty BLOB counts the same as a null one: datalength < 1 gives 0.
			if (CMDbConnection.dbms_ == 4)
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
			if (CMDbConnection.dbms_ == 5)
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
		
		// The state is reset only after the cache clears successfully. If CMCacheClear fails, the
		// state is left unchanged.
		CMDbStoreFactory.dbInitializationState_ = 0;
	}
	
	
	
	///////////////////////////////////////////////////// 
	//
	// static members
	//
	/////////////////////////////////////////////////////
	
	static private boolean g_bDoneStaticInit = false;
	static private boolean g_bUseCacheProxy_ = false;
	
	
	
	
	private CMDbConnection connection_;	// the database connection
}
