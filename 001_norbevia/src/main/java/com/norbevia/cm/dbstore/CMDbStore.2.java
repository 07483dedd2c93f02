package com.norbevia.cm.dbstore;
import com.norbevia.cm.dbstore.plugins.PluginFactory;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class CMDbStore implements CMStore
{
    private static boolean dbgGetReadTransStackTrace_;

    //used only for debugging if/when we need to see the stack trace where a DB
    //read-transaction is acquired
    private HashMap readTrans_ = null;
    final class ReadTransactionHandle
        {
            private boolean released_;

            /**
             * When the debug flag is on, records where this read transaction was acquired, keyed
             * by the handle. The map is created on first use.
             */
            ReadTransactionHandle()
            {
                if (dbgGetReadTransStackTrace_)
                {
                    if (readTrans_ == null)
                    {
                        readTrans_ = new HashMap();
                    }
                    readTrans_.put(this, CMIndications.getStacktraceText_Trimmed());
                }
            }

            /**
             * Safe to call more than once: only the first call ends the read transaction, and
             * later calls just drop the debug entry.
             */
            public void release() throws CMException, SQLException
            {
                try
                {
                    if (!released_)
                    {
                        endReadTransaction();
                    }
                }
                finally
                {
                    // Set in finally so a handle whose endReadTransaction throws still counts as
                    // released; a second release call will not end the transaction again.
                    released_ = true;
                }

                if (dbgGetReadTransStackTrace_)
                {
                    readTrans_.remove(this);
                }
            }

        }
    /**
     * Locale column packs three values: LOCALEID, plus 1 when ISDEFAULT is nonzero, plus
     * MAPDLOCALEID*65536. For example, LOCALEID 12, default, mapped 3 gives 12+1+196608 = 196621.
     * The inner joins to CMPOLICIES and CMOBJNAMES drop objects with no row in either, and rows
     * come back in CMID order.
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

    static final String stmtCacheInitClassTableSelect = "select CLASSID, NAME FROM CMCLASSES ORDER BY CLASSID";
    
    /**
     * Takes four parameters: low and high CMID (inclusive) for the unpolicied half, then the same
     * pair again. Column 6 is 1 only when the object has policies.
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
     * Both placeholders take the same parent CMID, one per half of the UNION.
     */
    static final String stmtCacheGetChildren = 
        "select b.CMID, b.PCMID, b.NAME, b.CLASSID,'', 0, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p " +
        "WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.PCMID = ? " +
        "UNION " +
        "select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED from CMOBJECTS b, CMPOLICIES p " +
        "WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL AND b.PCMID = ? " +
        "ORDER BY b.CMID";
            
    /**
     * The caller supplies the WHERE condition between stmtGetPoliciesBegin and stmtGetPoliciesEnd.
     */
    static final String stmtGetPoliciesBegin = 
        "select CMID, POLICIES from CMPOLICIES WHERE ";
    static final String stmtGetPoliciesEnd = " ORDER BY CMID";

    static final String stmtGetPoliciesOfOneObject = "select CMID, POLICIES from CMPOLICIES WHERE CMID IN (?)";
    
    /**
     * Returns a single row holding NULL when CMOBJECTS is empty.
     */
    static final String stmtGetMaximiumObjectID =  "select max(CMID) from CMOBJECTS";
    private boolean             bInitialized_;
    private CMStoreMetadata     metadata_;

    private PluginFactory pluginFactory_;

    private CMDbConnection connection_;
       
    private CMCache cache_;
    
    /**
     * Passes -1 for both skipObjects and maxObjects.
     */
    public CMStoreQueryResults executeQuery(CMStorePath context, CMProperty properties[], OrderByField orderBy[], int operation, int permissions, ArrayList extraPermission, boolean sqlChunkingHint) throws CMException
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
     * Same as the chunking overload with sqlChunkingHint false.
     */
    public CMStoreQueryResults executeQuery(CMStorePath context, CMProperty properties[], OrderByField orderBy[], int operation, int permissions, ArrayList extraPermission) throws CMException
    {           
        return executeQuery(context, properties, orderBy, operation, permissions, extraPermission, false);
    }

    /**
     * Paged form with sqlChunkingHint false.
     */
    public CMStoreQueryResults executeQuery(CMStorePath context, CMProperty properties[], OrderByField orderBy[], int operation, int permissions, ArrayList extraPermission, int skipObjects, int maxObjects) throws CMException
    {
        return executeQuery(context, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects, false);           
    }
}
