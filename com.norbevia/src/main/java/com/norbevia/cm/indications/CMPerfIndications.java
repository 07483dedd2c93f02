/*
 * Measures the time spent in named sections of request handling and reports each measurement as a
 * performance indication through the IPF logging path. A static block gives every CTR_PERF_
 * constant a consecutive index and builds a matching PerfCounterDescr in g_vPerfCounterDescr. init
 * and reconfigure then copy each descriptor's logger-derived enabled flag into g_vEnabled. Callers
 * bracket work with StartCounter and StopCounter, which test g_vEnabled cheaply and then route
 * into _PerfCounterOp. That method keeps a per-request PerfCounterInstance array on the
 * CMExecutionContext, reference-counts nested starts, and hands each finished LogPerfIndication to
 * _LogPerfIndication for session and request tagging.
 */
package com.norbevia.cm.indications;

import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.util.CMExternalUtils;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogResourceCounterSet;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.perfMonitor.PerfTimer;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * All state here is static and shared by every thread: the descriptor array and enabled flags are
 * process-wide, while per-request timing data lives in the execution context.
 */
public class CMPerfIndications
{
    /**
     * Private so the class is used only through its static members.
     */
    private CMPerfIndications()
    {
    }

    // List of system property names that are checked by this class
    public  static final String sDebugPerfKey = "CM.debugPerf";

    // Debug flags
    public static boolean g_bDebugPerf = false;
    /**
     * Read in _PerfCounterOp next to each descriptor's bPrintStacktrace_; if either is true, a
     * stack trace is appended to the log data of every logged indication.
     */
    public static boolean g_bPrintStacktraces = false;

    // Valid operations on CM performance counters
    public static final int PERF_COUNTERENABLED_OP  = 1;
    /**
     * The op codes are compared in _PerfCounterOp. The two enabled-query codes return at once,
     * start and stop update the reference count, and any other value raises an exception that the
     * catch block prints.
     */
    public static final int PERF_STARTCOUNTER_OP    = 2;
    public static final int PERF_STOPCOUNTER_OP     = 3;
    public static final int PERF_COUNTERENABLED_DEBUG_OP = 4;

    // Whether the indication is issued from within indication processing itself.
    public static final boolean PERF_RECURSIVE_INDICATION = true;
    /**
     * Passed as bRecursiveIndication. Every public wrapper here passes the non-recursive value,
     * which lets _PerfCounterOp stop the IPF timer in its finally block.
     */
    public static final boolean PERF_NONRECURSIVE_INDICATION = false;

    // Valid values for the nOperation_ field in the PerfCounterDescr object
    private static final int PERF_NOOP                  = -1;
    /**
     * Stored in nOperation_. PERF_CALL yields CALL and RETURN statuses, PERF_ENTER yields ENTER
     * and EXIT, and any other value yields BEGIN and FINISH.
     */
    private static final int PERF_CALL                  = 1;
    private static final int PERF_ENTER                 = 2;

    // Indication levels used by perf monitor indications
    private static final int PERF_COMPONENT_LEVEL       = 50000;
    /**
     * Passed to Level.toLevel when deciding whether a counter's category is enabled, and stamped
     * on each indication. The component counter uses the highest value and the request module
     * counter the middle one. All other counters use PERF_FUNC_LEVEL, which also gates the
     * .stacktrace sub-category.
     */
    private static final int PERF_MODULE_LEVEL          = 40000;
    private static final int PERF_FUNC_LEVEL            = 10000;

    // Component IDs used by perf monitor indications
    public  static final String PERF_DATABASE_COMP      = "DBMS";
    public  static final String PERF_AAA_COMP           = "AAA";
    public  static final String PERF_SDS_COMP           = "SDS";

    // Module IDs used by perf monitor indications
    public  static final String PERF_REQUEST_MOD        = "Request";
    public  static final String PERF_STORE_MOD          = "Store";
    public  static final String PERF_CACHE_MOD          = "Cache";
    public  static final String PERF_CONNS_MOD          = "Cache";
    public  static final String PERF_CAM_MOD            = "CAM";
    public  static final String PERF_IPF_MOD            = "IPF";

    // Perf counter categories - component level
    public  static final String LOG_PERF_CM				= "Perf.CM";

    // Perf counter categories - module and function level
    public  static final String LOG_PERF_CM_REQUEST		        = "Perf.CM.Request";
    /**
     * Each category string names the logger that a descriptor obtains in its init, and is the
     * prefix of its ".stacktrace" sub-category. Changing a string therefore changes which logging
     * configuration turns the counter on.
     */
    public  static final String LOG_PERF_CM_REQUEST_PARSE		    = "Perf.CM.Request.Parse";
    public  static final String LOG_PERF_CM_REQUEST_AUTHENTICATE	    = "Perf.CM.Request.Authenticate";
    public  static final String LOG_PERF_CM_REQUEST_ANALYZE		    = "Perf.CM.Request.Analyze";
    public  static final String LOG_PERF_CM_REQUEST_ADD		    = "Perf.CM.Request.Add";
    public  static final String LOG_PERF_CM_REQUEST_QUERY		    = "Perf.CM.Request.Query";
    public  static final String LOG_PERF_CM_REQUEST_QUERYCOUNT	    = "Perf.CM.Request.QueryCount";
    public  static final String LOG_PERF_CM_REQUEST_UPDATE		    = "Perf.CM.Request.Update";
    public  static final String LOG_PERF_CM_REQUEST_DELETE		    = "Perf.CM.Request.Delete";
    public  static final String LOG_PERF_CM_REQUEST_DELETE2		    = "Perf.CM.Request.Delete2";
    public  static final String LOG_PERF_CM_REQUEST_MOVE		    = "Perf.CM.Request.Move";
    public  static final String LOG_PERF_CM_REQUEST_COPY		    = "Perf.CM.Request.Copy";
    public  static final String LOG_PERF_CM_REQUEST_LISTARCHIVES	    = "Perf.CM.Request.ListArchives";
    public  static final String LOG_PERF_CM_REQUEST_EXPORT		    = "Perf.CM.Request.Export";
    public  static final String LOG_PERF_CM_REQUEST_GETDEPLOYMENTOPTIONS	= "Perf.CM.Request.GetDeploymentOptions";
    public  static final String LOG_PERF_CM_REQUEST_IMPORT		            = "Perf.CM.Request.Import";
    public  static final String LOG_PERF_CM_REQUEST_DELETEARCHIVE		    = "Perf.CM.Request.DeleteArchive";
    public  static final String LOG_PERF_CM_REQUEST_ENDSESSION		            = "Perf.CM.Request.EndSession";
    public  static final String LOG_PERF_CM_REQUEST_RESPOND		            = "Perf.CM.Request.Respond";
    public  static final String LOG_PERF_CM_REQUEST_GETACTIVECONTENTMANAGER	    = "Perf.CM.Request.GetActiveContentManager";
    public  static final String LOG_PERF_CM_REQUEST_ACTIVATE		            = "Perf.CM.Request.Activate";
    public  static final String LOG_PERF_CM_REQUEST_ELECT		            = "Perf.CM.Request.Elect";

    public  static final String LOG_PERF_CM_STORE		= "Perf.CM.Store";
    public  static final String LOG_PERF_CM_STORE_SQL		= "Perf.CM.Store.SQL";
    public  static final String LOG_PERF_CM_STORE_READLOCK	= "Perf.CM.Store.ReadLock";
    public  static final String LOG_PERF_CM_STORE_WRITELOCK	= "Perf.CM.Store.WriteLock";
    public  static final String LOG_PERF_CM_STORE_ADD		= "Perf.CM.Store.Add";
    public  static final String LOG_PERF_CM_STORE_UPDATE	= "Perf.CM.Store.Update";
    public  static final String LOG_PERF_CM_STORE_MOVE		= "Perf.CM.Store.Move";
    public  static final String LOG_PERF_CM_STORE_COPY		= "Perf.CM.Store.Copy";
    public  static final String LOG_PERF_CM_STORE_DELETE	= "Perf.CM.Store.Delete";
    public  static final String LOG_PERF_CM_STORE_QUERY		= "Perf.CM.Store.Query";
    public  static final String LOG_PERF_CM_STORE_NEXTRESULT	= "Perf.CM.Store.NextResult";
    public  static final String LOG_PERF_CM_STORE_CHECKACCESS	= "Perf.CM.Store.CheckAccess";
    public  static final String LOG_PERF_CM_STORE_TRANSACTION	= "Perf.CM.Store.Transaction";
    public  static final String LOG_PERF_CM_STORE_COMMIT	= "Perf.CM.Store.Commit";
    public  static final String LOG_PERF_CM_STORE_ROLLBACK	= "Perf.CM.Store.Rollback";

    public  static final String LOG_PERF_CM_CACHE		= "Perf.CM.Cache";
    public  static final String LOG_PERF_CM_CACHE_QUERY		= "Perf.CM.Cache.Query";
    public  static final String LOG_PERF_CM_CACHE_PERMISSIONS	= "Perf.CM.Cache.CheckAccess";
    public  static final String LOG_PERF_CM_CACHE_OTHER		= "Perf.CM.Cache.Other";

    public  static final String LOG_PERF_CM_CAM		= "Perf.CM.CAM";
    public  static final String LOG_PERF_CM_CAM_QUERY		= "Perf.CM.CAM.Query";
    public  static final String LOG_PERF_CM_CAM_CHECK		= "Perf.CM.CAM.Check";
    public  static final String LOG_PERF_CM_CAM_AUTHENTICATE	= "Perf.CM.CAM.Authenticate";
    public  static final String LOG_PERF_CM_CAM_OTHER		= "Perf.CM.CAM.Other";

    public  static final String LOG_PERF_CM_CONNS		= "Perf.CM.Cache";
    public  static final String LOG_PERF_CM_CONNS_SDS		= "Perf.CM.Cache.SDS";

    public  static final String LOG_PERF_CM_IPF		= "Perf.CM.IPF";
    public  static final String LOG_PERF_CM_IPF_SEND		= "Perf.CM.IPF.Send";

    // List of CTR_PERF_xxx constants for counter array indexing
    public static final int CTR_PERF_CM_ENTER;
    public static final int CTR_PERF_CM_REQUEST_ENTER;
    public static final int CTR_PERF_CM_REQUEST_PARSE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_AUTHENTICATE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_ANALYZE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_ADD_ENTER;
    public static final int CTR_PERF_CM_REQUEST_QUERY_ENTER;
    public static final int CTR_PERF_CM_REQUEST_QUERYCOUNT_ENTER;
    public static final int CTR_PERF_CM_REQUEST_UPDATE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_DELETE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_DELETE2_ENTER;
    public static final int CTR_PERF_CM_REQUEST_MOVE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_COPY_ENTER;
    public static final int CTR_PERF_CM_REQUEST_LISTARCHIVES_ENTER;
    public static final int CTR_PERF_CM_REQUEST_EXPORT_ENTER;
    public static final int CTR_PERF_CM_REQUEST_GETDEPLOYMENTOPTIONS_ENTER;
    public static final int CTR_PERF_CM_REQUEST_IMPORT_ENTER;
    public static final int CTR_PERF_CM_REQUEST_DELETEARCHIVE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_ENDSESSION_ENTER;
    public static final int CTR_PERF_CM_REQUEST_GETACTIVECONTENTMANAGER_ENTER;
    public static final int CTR_PERF_CM_REQUEST_ACTIVATE_ENTER;
    public static final int CTR_PERF_CM_REQUEST_ELECT_ENTER;
    /**
     * Declared after ELECT, but the static block assigns it right after ENDSESSION, so its index
     * lies between ENDSESSION and GETACTIVECONTENTMANAGER; indexes follow assignment order, not
     * declaration order.
     */
    public static final int CTR_PERF_CM_REQUEST_RESPOND_ENTER;
    public static final int CTR_PERF_CM_STORE_READLOCK_ENTER;
    public static final int CTR_PERF_CM_STORE_WRITELOCK_ENTER;
    public static final int CTR_PERF_CM_STORE_ADD_ENTER;
    public static final int CTR_PERF_CM_STORE_UPDATE_ENTER;
    public static final int CTR_PERF_CM_STORE_MOVE_ENTER;
    public static final int CTR_PERF_CM_STORE_COPY_ENTER;
    public static final int CTR_PERF_CM_STORE_DELETE_ENTER;
    public static final int CTR_PERF_CM_STORE_QUERY_ENTER;
    public static final int CTR_PERF_CM_STORE_NEXTRESULT_ENTER;
    public static final int CTR_PERF_CM_STORE_CHECKACCESS_ENTER;
    public static final int CTR_PERF_CM_STORE_TRANSACTION_ENTER;
    /**
     * Registered in the static block with PERF_CALL, so its indications report CALL and RETURN
     * instead of ENTER and EXIT.
     */
    public static final int CTR_PERF_CM_STORE_SQL_CALL;
    public static final int CTR_PERF_CM_STORE_COMMIT_ENTER;
    public static final int CTR_PERF_CM_STORE_ROLLBACK_ENTER;
    public static final int CTR_PERF_CM_CACHE_QUERY_ENTER;
    public static final int CTR_PERF_CM_CACHE_CHECK_ENTER;
    public static final int CTR_PERF_CM_CACHE_OTHER_ENTER;
    public static final int CTR_PERF_CM_CONNECTORS_SDS_ENTER;
    public static final int CTR_PERF_CM_CAM_QUERY_CALL;
    public static final int CTR_PERF_CM_CAM_CHECK_CALL;
    public static final int CTR_PERF_CM_CAM_AUTHENTICATE_CALL;
    public static final int CTR_PERF_CM_CAM_OTHER_CALL;
    public static final int CTR_PERF_CM_IPF_SEND_CALL;

    // Variable g_vPerfCounterDescr holds array of result data.
    // For every counter, there is a counter description.
    public static Object[] g_vPerfCounterDescr = null;

    // Variable g_vEnabled gives quick access to enabled/disabled state per counter,
    // so we do not have to traverse the g_vPerfCounterDescr array.
    public static boolean[] g_vEnabled = null;

    // Variable g_nSequenceID is a synchronized counter that provides
    // a new sequence number for every call.
    private static long g_nSequenceID = 10000;

    static {
        // Variable vPerfCounterDescr holds the list of PerfCounterDescr objects during construction
        ArrayList<PerfCounterDescr> vPerfCounterDescr = new ArrayList<PerfCounterDescr>();

        // Each counter takes the next index, and its descriptor is appended in the same step, so
        // every constant equals its position in the list; init checks this. A new counter needs
        // both lines added together at the intended place.
        int nIdx = 0;
        CTR_PERF_CM_ENTER = nIdx++;
        // The component-wide counter gets PERF_COMPONENT_LEVEL and the request module gets
        // PERF_MODULE_LEVEL. The two-argument constructor used for most other counters defaults to
        // PERF_FUNC_LEVEL with PERF_ENTER.
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_ENTER, LOG_PERF_CM, PERF_COMPONENT_LEVEL));

        CTR_PERF_CM_REQUEST_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_ENTER, LOG_PERF_CM_REQUEST, PERF_MODULE_LEVEL));

        CTR_PERF_CM_REQUEST_PARSE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_PARSE_ENTER, LOG_PERF_CM_REQUEST_PARSE));

        CTR_PERF_CM_REQUEST_AUTHENTICATE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_AUTHENTICATE_ENTER, LOG_PERF_CM_REQUEST_AUTHENTICATE));

        CTR_PERF_CM_REQUEST_ANALYZE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_ANALYZE_ENTER, LOG_PERF_CM_REQUEST_ANALYZE));

        CTR_PERF_CM_REQUEST_ADD_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_ADD_ENTER, LOG_PERF_CM_REQUEST_ADD));

        CTR_PERF_CM_REQUEST_QUERY_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_QUERY_ENTER, LOG_PERF_CM_REQUEST_QUERY));

        CTR_PERF_CM_REQUEST_QUERYCOUNT_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_QUERYCOUNT_ENTER, LOG_PERF_CM_REQUEST_QUERYCOUNT));

        CTR_PERF_CM_REQUEST_UPDATE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_UPDATE_ENTER, LOG_PERF_CM_REQUEST_UPDATE));

        CTR_PERF_CM_REQUEST_DELETE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_DELETE_ENTER, LOG_PERF_CM_REQUEST_DELETE));

        CTR_PERF_CM_REQUEST_DELETE2_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_DELETE2_ENTER, LOG_PERF_CM_REQUEST_DELETE2));

        CTR_PERF_CM_REQUEST_MOVE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_MOVE_ENTER, LOG_PERF_CM_REQUEST_MOVE));

        CTR_PERF_CM_REQUEST_COPY_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_COPY_ENTER, LOG_PERF_CM_REQUEST_COPY));

        CTR_PERF_CM_REQUEST_LISTARCHIVES_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_LISTARCHIVES_ENTER, LOG_PERF_CM_REQUEST_LISTARCHIVES));

        CTR_PERF_CM_REQUEST_EXPORT_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_EXPORT_ENTER, LOG_PERF_CM_REQUEST_EXPORT));

        CTR_PERF_CM_REQUEST_GETDEPLOYMENTOPTIONS_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_GETDEPLOYMENTOPTIONS_ENTER, LOG_PERF_CM_REQUEST_GETDEPLOYMENTOPTIONS));

        CTR_PERF_CM_REQUEST_IMPORT_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_IMPORT_ENTER, LOG_PERF_CM_REQUEST_IMPORT));

        CTR_PERF_CM_REQUEST_DELETEARCHIVE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_DELETEARCHIVE_ENTER, LOG_PERF_CM_REQUEST_DELETEARCHIVE));

        CTR_PERF_CM_REQUEST_ENDSESSION_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_ENDSESSION_ENTER, LOG_PERF_CM_REQUEST_ENDSESSION));

        CTR_PERF_CM_REQUEST_RESPOND_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_RESPOND_ENTER, LOG_PERF_CM_REQUEST_RESPOND));

        CTR_PERF_CM_REQUEST_GETACTIVECONTENTMANAGER_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_GETACTIVECONTENTMANAGER_ENTER, LOG_PERF_CM_REQUEST_GETACTIVECONTENTMANAGER));

        CTR_PERF_CM_REQUEST_ACTIVATE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_ACTIVATE_ENTER, LOG_PERF_CM_REQUEST_ACTIVATE));

        CTR_PERF_CM_REQUEST_ELECT_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_REQUEST_ELECT_ENTER, LOG_PERF_CM_REQUEST_ELECT));

        CTR_PERF_CM_STORE_READLOCK_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_READLOCK_ENTER, LOG_PERF_CM_STORE_READLOCK));

        CTR_PERF_CM_STORE_WRITELOCK_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_WRITELOCK_ENTER, LOG_PERF_CM_STORE_WRITELOCK));

        CTR_PERF_CM_STORE_ADD_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_ADD_ENTER, LOG_PERF_CM_STORE_ADD));

        CTR_PERF_CM_STORE_UPDATE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_UPDATE_ENTER, LOG_PERF_CM_STORE_UPDATE));

        CTR_PERF_CM_STORE_MOVE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_MOVE_ENTER, LOG_PERF_CM_STORE_MOVE));

        CTR_PERF_CM_STORE_COPY_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_COPY_ENTER, LOG_PERF_CM_STORE_COPY));

        CTR_PERF_CM_STORE_DELETE_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_DELETE_ENTER, LOG_PERF_CM_STORE_DELETE));

        CTR_PERF_CM_STORE_QUERY_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_QUERY_ENTER, LOG_PERF_CM_STORE_QUERY));

        CTR_PERF_CM_STORE_NEXTRESULT_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_NEXTRESULT_ENTER, LOG_PERF_CM_STORE_NEXTRESULT));

        CTR_PERF_CM_STORE_CHECKACCESS_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_CHECKACCESS_ENTER, LOG_PERF_CM_STORE_CHECKACCESS));

        CTR_PERF_CM_STORE_TRANSACTION_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_TRANSACTION_ENTER, LOG_PERF_CM_STORE_TRANSACTION));

        CTR_PERF_CM_STORE_SQL_CALL = nIdx++;
        // The four-argument form keeps function level but selects PERF_CALL, so this counter logs
        // CALL and RETURN.
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_SQL_CALL, LOG_PERF_CM_STORE_SQL, PERF_FUNC_LEVEL, PERF_CALL));

        CTR_PERF_CM_STORE_COMMIT_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_COMMIT_ENTER, LOG_PERF_CM_STORE_COMMIT));

        CTR_PERF_CM_STORE_ROLLBACK_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_STORE_ROLLBACK_ENTER, LOG_PERF_CM_STORE_ROLLBACK));

        CTR_PERF_CM_CACHE_QUERY_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CACHE_QUERY_ENTER, LOG_PERF_CM_CACHE_QUERY));

        CTR_PERF_CM_CACHE_CHECK_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CACHE_CHECK_ENTER, LOG_PERF_CM_CACHE_PERMISSIONS));

        CTR_PERF_CM_CACHE_OTHER_ENTER = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CACHE_OTHER_ENTER, LOG_PERF_CM_CACHE_OTHER));

        CTR_PERF_CM_CONNECTORS_SDS_ENTER = nIdx++;
        // Registered as a PERF_CALL counter even though its constant ends in _ENTER, so it logs
        // CALL and RETURN.
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CONNECTORS_SDS_ENTER, LOG_PERF_CM_CONNS_SDS, PERF_FUNC_LEVEL, PERF_CALL));

        CTR_PERF_CM_CAM_QUERY_CALL = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CAM_QUERY_CALL, LOG_PERF_CM_CAM_QUERY, PERF_FUNC_LEVEL, PERF_CALL));

        CTR_PERF_CM_CAM_CHECK_CALL = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CAM_CHECK_CALL, LOG_PERF_CM_CAM_CHECK, PERF_FUNC_LEVEL, PERF_CALL));

        CTR_PERF_CM_CAM_AUTHENTICATE_CALL = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CAM_AUTHENTICATE_CALL, LOG_PERF_CM_CAM_AUTHENTICATE, PERF_FUNC_LEVEL, PERF_CALL));

        CTR_PERF_CM_CAM_OTHER_CALL = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_CAM_OTHER_CALL, LOG_PERF_CM_CAM_OTHER, PERF_FUNC_LEVEL, PERF_CALL));

        CTR_PERF_CM_IPF_SEND_CALL = nIdx++;
        vPerfCounterDescr.add(new PerfCounterDescr(CTR_PERF_CM_IPF_SEND_CALL, LOG_PERF_CM_IPF_SEND, PERF_FUNC_LEVEL, PERF_CALL));

        // Convert the list into the descriptor array
        g_vPerfCounterDescr = vPerfCounterDescr.toArray();
    }

    /**
     * Reads the debug system property, checks the counter array indexes
     * and loads the enabled states of the counters.
     */
    public static void init()
    {
        // Only the presence of the key matters: any value turns performance debugging on, and
        // nothing here turns it off again.
        Properties sysProps = System.getProperties();
        if (sysProps.containsKey(sDebugPerfKey)) {
            g_bDebugPerf = true;
        }

        // Check if counter array indexes were correctly set
        for (int i=0; i < g_vPerfCounterDescr.length; i++) {
            PerfCounterDescr pcd = (PerfCounterDescr)g_vPerfCounterDescr[i];
            // Validate integrity of g_vPerfCounterDescr array
            if (pcd.nIdx_ != i)
            {
                // A mismatch is only printed, and processing continues. The break means only the
                // first wrong position is reported.
                System.out.println("CM Indications: perf counter array indexes incorrect at position "
                                       + Integer.toString(i) + ".  Will continue.");
                break ;
            }
        }

        // Must run before any counter can fire. Until reconfigure allocates g_vEnabled, every
        // public counter method returns false or does nothing.
        reconfigure();
    }

    /**
     * Reports whether init saw the debug property. g_bDebugPerf is public, so it can also be set
     * directly.
     */
    public static boolean debugPerf()
    {
        return g_bDebugPerf;
    }

    /**
     * Reload the enabled states of all counters from the logger settings.
     */
    public static void reconfigure()
    {
        // Reconfigure perf counter array: enable/disable individual counters
        PerfCounterDescr pcd = null;
        // Re-queries each descriptor's logger so that changes in logging configuration take
        // effect. Instance arrays already created for a running request keep the bEnabled_ values
        // they copied.
        for (int i=0; i < g_vPerfCounterDescr.length; i++) {
            pcd = (PerfCounterDescr)g_vPerfCounterDescr[i];
            pcd.setEnabled();
        }

        if (g_vEnabled == null) {
            // Allocated only on the first call; later calls refill the same array instead of
            // replacing it.
            g_vEnabled = new boolean[g_vPerfCounterDescr.length];
        }

        for (int idx=0; idx < g_vPerfCounterDescr.length; idx++) {
            pcd = (PerfCounterDescr)g_vPerfCounterDescr[idx];
            // The fast-path flag mirrors the descriptor flag. The wrappers test g_vEnabled and
            // _PerfCounterOp tests bEnabled_ again, so both must be true for a counter to run.
            g_vEnabled[idx] = pcd.bEnabled_;
        }
    }

    /**
     * Create a new sequence id
     */
    private static synchronized long getNewSequenceID()
    {
        // Synchronized so that concurrent requests never receive the same number. Starting from
        // 10000, the first call returns 10001, which becomes the sequence id "CM_10001".
        g_nSequenceID++;
        return g_nSequenceID;
    }

    /**
     * Class PerfCounterDescr : description of a single counter in the array.
     */
    public static class PerfCounterDescr
    {
        /**
         * Must equal the descriptor's position in g_vPerfCounterDescr; init reports the first
         * position where it does not.
         */
        public int     nIdx_ = -1;   // counter number
        public boolean bEnabled_ = false; // whether this counter has any output
        public String  sCategory_ = null; // category
        /**
         * init always sets this to "CM", and it becomes the component id of every
         * LogPerfIndication this counter creates.
         */
        public String  sCompID_ = null;   // component id for CM indications
        /**
         * Decides the enabled state in setEnabled and is also the level set on each indication
         * this counter logs.
         */
        public int     nLevel_ = -1;  // level that we output indications at
        public int     nOperation_ = -1; // type of operation, PERF_xxx constant
        /**
         * Fetched once per descriptor and reused for every indication this counter sends.
         */
        public LogTypedLogger tl_ = null; // cached logger instance

        /**
         * Computed from the category's ".stacktrace" logger. When true, a stack trace is added to
         * the log data, and this is the value CounterEnabled_Debug reports.
         */
        public boolean bPrintStacktrace_ = false;

        // Standard constructor.
        public PerfCounterDescr(
            int    nCounterIdx,
            String sCategory,
            int    nLevel,
            int    nOperation)
        {
            // All three constructors funnel into init, which also fetches the logger and computes
            // both flags, so a descriptor is usable as soon as it is built.
            init(nCounterIdx, sCategory, nLevel, nOperation);
        }

        // Non-function-level constructor: operation is PERF_ENTER.
        public PerfCounterDescr(
            int    nCounterIdx,
            String sCategory,
            int    nLevel)
        {
            init(nCounterIdx, sCategory, nLevel, PERF_ENTER);
        }

        // Short form constructor: function level, operation PERF_ENTER.
        public PerfCounterDescr(
            int    nCounterIdx,
            String sCategory)
        {
            init(nCounterIdx, sCategory, PERF_FUNC_LEVEL, PERF_ENTER);
        }

        private void init(
            int    nCounterIdx,
            String sCategory,
            int    nLevel,
            int    nOperation)
        {
            nIdx_ = nCounterIdx;
            sCategory_ = sCategory;
            nLevel_ = nLevel;
            nOperation_ = nOperation;
            sCompID_ = "CM";  // default component_id

            // The logger must exist before setEnabled runs, because setEnabled reads tl_.
            tl_ = LogTypedLogger.getInstance(sCategory_, LogPerfIndication.class);

            setEnabled();
        }

        /**
         * Enabled is true when the logger category is enabled for the counter's level.
         * Stack traces are printed when the category's ".stacktrace" sub-category
         * has a level set and is enabled at PERF_FUNC_LEVEL.
         */
        private void setEnabled()
        {
            // Uses the counter's own level, so a module counter and a function counter can differ
            // in state under the same logging setting.
            bEnabled_ = tl_.isEnabledFor(Level.toLevel(nLevel_));

            String sSTCat = sCategory_ + ".stacktrace";
            // Looked up afresh on each call, so reconfigure picks up a newly configured
            // sub-category. For Perf.CM.Store.SQL the lookup is Perf.CM.Store.SQL.stacktrace.
            LogTypedLogger sttl = LogTypedLogger.getInstance(sSTCat, LogPerfIndication.class);
            // Requires a level set on the sub-category itself (getLevel non-null) and the
            // sub-category enabled at function level. Otherwise the flag is cleared, so turning
            // the sub-category off takes effect on the next reconfigure.
            if (sttl != null &&
                sttl.getLevel() != null &&
                sttl.isEnabled(PERF_FUNC_LEVEL))
                {
                    bPrintStacktrace_ = true;
                }
            else
                {
                    bPrintStacktrace_ = false;
                }
        }

        /**
         * Is this counter enabled for IPF processing ?
         */
        public boolean isEnabled()
        {
            // Returns the flag as of the last setEnabled call; it is not recomputed here.
            return bEnabled_;
        }

    } // class PerfCounterDescr

    /**
     * Class PerfCounterInstance : a counter instance.
     *
     * Each request holds an array of these, one per entry in the
     * CMPerfIndications.g_vPerfCounterDescr array.
     */
    public static class PerfCounterInstance
    {
        /**
         * Set once when the array is built, and always equal to the instance's own slot.
         */
        public int nDescrIdx_ = -1;   // array index of perf counter description
        /**
         * Copied when the per-request array is created and not refreshed afterwards.
         * _PerfCounterOp consults the descriptor's flag rather than this copy.
         */
        public boolean bEnabled_ = false; // copied from the counter description
        /**
         * Counts nested starts of this counter within one request. Only the change from 0 to 1,
         * and the change back to 0, produce indications.
         */
        public int nRefCount_ = 0;

        // Specific data fields are only used if counter is enabled
        public long nTicksAtStart_ = 0;
        public long nTicksAtFinish_ = 0;
        public long nSystemMillisAtStart_ = 0;
        public long nSystemMillisAtFinish_ = 0;
        /**
         * Assigned at the outermost start and kept until the matching stop, so both indications
         * carry the same id.
         */
        public String sSequenceID_ = null;
        /**
         * Kept so that a failure during stop can print where the counter was started.
         */
        public String sStacktraceAtStart_ = null;

        // Data for IPF tracking, if we are tracking this counter
        public LogResourceCounterSet rcs_ = null;
        /**
         * Created at the outermost start and reused for the stop. Logging the stop overwrites the
         * status, log data and sequence fields of the same object.
         */
        public LogPerfIndication pind_ = null;

        // Optional name field
        public String sName_ = null;

        /**
         * Clears per-measurement data but leaves nDescrIdx_, bEnabled_ and nRefCount_, which
         * belong to the slot rather than to one measurement.
         */
        public void init()
        {
            // Specific data fields are only used if counter is enabled
            nTicksAtStart_ = 0;
            nTicksAtFinish_ = 0;
            nSystemMillisAtStart_ = 0;
            nSystemMillisAtFinish_ = 0;
            sSequenceID_ = null;
            sStacktraceAtStart_ = null;

            // Data for IPF tracking, if we are tracking this counter
            rcs_ = null;
            pind_ = null;

            // Optional name field
            sName_ = null;
        }
    } // class PerfCounterInstance


    /**
     * Create array of counter instances.
     *
     * Create an array of counter instances, based on the
     * counter descriptor array.
     *
     * This array holds the IPF data for a single request and
     * is stored in the execution context (CMExecutionContext).
     */
    private static PerfCounterInstance[] createPerfCounterInstanceArray()
    {
        // One instance per descriptor, in the same order, so a counter index addresses both
        // arrays.
        PerfCounterInstance[] pciArray = new PerfCounterInstance[g_vPerfCounterDescr.length];

        for (int i=0; i < g_vPerfCounterDescr.length; i++) {
            PerfCounterDescr pcd = (PerfCounterDescr)g_vPerfCounterDescr[i];
            PerfCounterInstance pci = new PerfCounterInstance();
            pciArray[i] = pci;
            pci.nDescrIdx_ = i;
            pci.bEnabled_ = pcd.bEnabled_;
        }

        return pciArray;
    }

    /**
     * Return enabled state of a counter.
     *
     * @param nCounterIdx - index in g_vPerfCounterDescr
     *
     * @return true if this counter will be enabled for tracking data
     */
    public static boolean CounterEnabled(int nCounterIdx)
    {
        // nCounterIdx must be a valid CTR_PERF_ index, because g_vEnabled is indexed here before
        // _PerfCounterOp checks the range. When both tests pass, the result is the descriptor's
        // bEnabled_, which reconfigure keeps equal to g_vEnabled.
        if (g_vEnabled != null && g_vEnabled[nCounterIdx]) {
            return _PerfCounterOp(PERF_COUNTERENABLED_OP,
                                  nCounterIdx, null, null, PERF_NONRECURSIVE_INDICATION);
        }
        return false;
    }

    /**
     * Return whether stack traces are printed for an enabled counter.
     */
    public static boolean CounterEnabled_Debug(int nCounterIdx)
    {
        // Reports the stacktrace flag only for enabled counters; a disabled counter reports false
        // even if its .stacktrace category is on.
        if (g_vEnabled != null && g_vEnabled[nCounterIdx]) {
            return _PerfCounterOp(PERF_COUNTERENABLED_DEBUG_OP,
                                  nCounterIdx, null, null, PERF_NONRECURSIVE_INDICATION);
        }
        return false;
    }

    /**
     * Start a counter that has no function call context
     */
    public static void StartCounter(int nCounterIdx)
    {
        // With no context string, the start indication's log data carries no context element.
        if (g_vEnabled != null && g_vEnabled[nCounterIdx]) {
            _PerfCounterOp(PERF_STARTCOUNTER_OP,
                           nCounterIdx, null, null, PERF_NONRECURSIVE_INDICATION);
        }
    }

    /**
     * Start a counter that has function call context.  Context can
     * be arguments passed to the function, etc.
     */
    public static void StartCounter(int nCounterIdx, String sContextInfo)
    {
        // The context string goes into the <context> element of the start indication only; the
        // stop indication gets whatever StopCounter supplies.
        if (g_vEnabled != null && g_vEnabled[nCounterIdx]) {
            _PerfCounterOp(PERF_STARTCOUNTER_OP,
                           nCounterIdx, sContextInfo, null, PERF_NONRECURSIVE_INDICATION);
        }
    }

    /**
     * Start a counter with function call context and a name
     * that is logged with the indication.
     */
    public static void StartCounter(int nCounterIdx, String sContextInfo, String sName)
    {
        // The name is stored on the instance, so unlike the context it also appears in the
        // matching stop indication.
        if (g_vEnabled != null && g_vEnabled[nCounterIdx]) {
            _PerfCounterOp(PERF_STARTCOUNTER_OP,
                           nCounterIdx, sContextInfo, sName, PERF_NONRECURSIVE_INDICATION);
        }
    }

    /**
     * Stop a counter that has no function call context
     */
    public static void StopCounter(int nCounterIdx)
    {
        if (g_vEnabled != null && g_vEnabled[nCounterIdx]) {
            // Must pair with an earlier start of the same counter in the same request; a stop with
            // no outstanding start is ignored.
            _PerfCounterOp(PERF_STOPCOUNTER_OP,
                           nCounterIdx, null, null, PERF_NONRECURSIVE_INDICATION);
        }
    }

    /**
     * Stop a counter that has function call context.  Context can
     * be return values, etc.
     */
    public static void StopCounter(int nCounterIdx, String sContextInfo)
    {
        if (g_vEnabled != null && g_vEnabled[nCounterIdx]) {
            // Context given here appears only in the stop indication.
            _PerfCounterOp(PERF_STOPCOUNTER_OP,
                           nCounterIdx, sContextInfo, null, PERF_NONRECURSIVE_INDICATION);
        }
    }

    /**
     * Implementation of all counter operations.
     */
    public static boolean _PerfCounterOp(
        int nOpType,
        int nCounterIdx,
        String sContextInfo,
        String sName,
        boolean bRecursiveIndication)
    {
        // Stays true on every path except the explicit false returns. Start and stop callers
        // ignore the result, so a failure is never reported back to them.
        boolean bRet = true;
        PerfCounterInstance pci = null;
        //
        // All code is in one try {} block: no error is ever thrown back to the caller.
        //
        PerfTimer timerIpfPerf = IPFLoggingSystem.PERF_IN_IPF;
        // The IPF timer starts for every operation, but the finally block stops it only for
        // non-recursive calls.
        timerIpfPerf.start();
        try
            {
                // Checked inside the try, so a bad index is printed by the catch block instead of
                // being thrown to the caller.
                if (nCounterIdx >= g_vPerfCounterDescr.length || nCounterIdx < 0) {
                    throw new Exception("Counter index out of range: " +
                                        nCounterIdx +
                                        ". Max="+
                                        g_vPerfCounterDescr.length);
                }

                PerfCounterDescr pcd = (PerfCounterDescr)g_vPerfCounterDescr[nCounterIdx];
                // Enabled queries answer from the descriptor without touching the execution
                // context, so they also work outside a request.
                if (nOpType == PERF_COUNTERENABLED_OP) {
                    return pcd.bEnabled_;
                }
                else if (nOpType == PERF_COUNTERENABLED_DEBUG_OP) {
                    return pcd.bPrintStacktrace_;
                }

                // Filter out counters that are disabled
                if (!pcd.bEnabled_) {
                    // A disabled counter skips all per-request bookkeeping, and bRet is true here.
                    return bRet;
                }

                CMExecutionContext ctx = CMExecutionContext.get();
                // A missing or empty context ends a recursive call with false. A non-recursive
                // call looks the context up again and goes on whenever it is not null, even if
                // hasContext is false.
                if (ctx == null || (ctx != null && !ctx.hasContext())) {
                    if (bRecursiveIndication) {
                        // CM indications calling CM indications
                        return false;
                    }
                    // Not within a request: fetch the context again.
                    ctx = CMExecutionContext.get();
                    if (ctx == null) {
                        // No context available, nothing to log against.
                        return false;
                    }
                }

                // The instance array is created on the first enabled start or stop in a request
                // and stored on the context, so every later counter in that request shares it.
                Object pciData = ctx.getIPFPerfCounterData();
                if (pciData == null)
                    {
                        pciData = createPerfCounterInstanceArray();
                        ctx.setIPFPerfCounterData(pciData);
                    }
                // The context holds the data as a plain object; it is cast back to the instance
                // array built by createPerfCounterInstanceArray.
                PerfCounterInstance[] pciArray = (PerfCounterInstance[]) pciData;
                pci = pciArray[nCounterIdx];

                // Resets a negative count so it cannot block later starts. The stop path itself
                // never lowers the count below zero.
                if (pci.nRefCount_ < 0) {
                    // Sanity-check. Should never be negative.
                    pci.nRefCount_ = 0;
                }
                LogTypedLogger tl = pcd.tl_;

                if (nOpType == PERF_STARTCOUNTER_OP)
                    {
                        // Trace: Start, Start, Stop, Stop moves the count to 1, 2, 1 and 0, so
                        // only the first start and the last stop reach the logging code below.
                        pci.nRefCount_++;
                        if (pci.nRefCount_ > 1) {
                            // Nested call: only the outermost call is measured.
                            return bRet;
                        }

                        // Top-level call for this counter: set up the
                        // data required to measure the call.
                        pci.init();

                        // Each outermost start gets a new counter set and indication, so nothing
                        // carries over from an earlier measurement of the same counter.
                        pci.rcs_ = new LogResourceCounterSet("Execution", null);
                        pci.pind_ = new LogPerfIndication(pcd.sCompID_,
                                                          CMIndications.g_nBuildNumber_,
                                                          pci.rcs_);
                        // Cleared first so that both ids stay null when no calling method can be
                        // found.
                        pci.pind_.setClassId(null);
                        pci.pind_.setMethodId(null);

                        // Derive the IPF class and method ids from the stacktrace.
                        pci.sStacktraceAtStart_ = CMIndications.getStacktraceText_Complete();
                        String sStacktrace_trimmed = CMIndications.trimStacktrace(pci.sStacktraceAtStart_);

                        // Calc name of calling function from stacktrace
                        String sFullMethodName = CMIndications.getStacktraceTopMethod(sStacktrace_trimmed);
                        // For example, "com.x.Store.add" splits at the last dot into class
                        // "com.x.Store" and method "add". A name without a dot leaves both ids
                        // null.
                        if (sFullMethodName != null) {
                            // Get class id, method id
                            int nIdx_LastDot = sFullMethodName.lastIndexOf(".");
                            if (nIdx_LastDot > -1) {
                                String sClassName = sFullMethodName.substring(0, nIdx_LastDot);
                                String sMethodName = sFullMethodName.substring(nIdx_LastDot+1);
                                pci.pind_.setClassId(sClassName);
                                pci.pind_.setMethodId(sMethodName);
                            }
                        }

                        // Records both a tick count and wall-clock time; only the ticks feed the
                        // duration computed at stop.
                        pci.nTicksAtStart_ = CMExternalUtils.getTicks();
                        pci.nSystemMillisAtStart_ = System.currentTimeMillis();
                        pci.sSequenceID_ = "CM_" + getNewSequenceID();
                        // The name set here is also used when the matching stop logs.
                        pci.sName_ = sName;

                        // Log ENTER or CALL status
                        if (pcd.nOperation_ == PERF_CALL) {
                            pci.pind_.setStatus("CALL");
                        }
                        else if (pcd.nOperation_ == PERF_ENTER) {
                            pci.pind_.setStatus("ENTER");
                        }
                        else {
                            pci.pind_.setStatus("BEGIN");
                        }

                        // Turn on resource counters.
                        pci.rcs_.enableResourceCounter();
                    }
                else if (nOpType == PERF_STOPCOUNTER_OP)
                    {
                        // Ignores a stop with no matching start in this request, which would
                        // otherwise drive the count negative.
                        if (pci.nRefCount_ == 0) {
                            // Stopped without having been started.
                            return bRet;
                        }

                        pci.nRefCount_--;
                        if (pci.nRefCount_ > 0) {
                            // Not yet at top-level.
                            return bRet;
                        }

                        // Leaving the top-level call: store final results in IPF indication.
                        pci.nTicksAtFinish_ = CMExternalUtils.getTicks();
                        pci.nSystemMillisAtFinish_ = System.currentTimeMillis();

                        // Split the duration into whole milliseconds and thousandths
                        // of a millisecond for the integer resource counters.
                        long nDurationTicks = pci.nTicksAtFinish_ - pci.nTicksAtStart_;
                        double nDurationMillis = CMExternalUtils.ticksToMillis(nDurationTicks);

                        // Example: 12.3456 ms gives an integer part of 12 and a fraction of
                        // 0.3456, which becomes 345 after multiplying by 1000 and truncating.
                        int nDurationIntegerPart = (int)nDurationMillis;
                        double nDurationFraction = nDurationMillis - nDurationIntegerPart;
                        int nDurationFractionPart = (int)(nDurationFraction * 1000);

                        // Increment the resource counter with the <duration> value.
                        pci.rcs_.updateResource((byte) 2, nDurationIntegerPart);
                        pci.rcs_.updateResource((byte) 3, nDurationFractionPart);

                        // Now turn off the resource counters again.
                        pci.rcs_.disableResourceCounter();

                        // Log EXIT or RETURN status
                        if (pcd.nOperation_ == PERF_CALL) {
                            pci.pind_.setStatus("RETURN");
                        }
                        else if (pcd.nOperation_ == PERF_ENTER) {
                            pci.pind_.setStatus("EXIT");
                        }
                        else {
                            pci.pind_.setStatus("FINISH");
                        }
                    }
                else
                    {
                        // Reached only for op codes other than start and stop. The catch block
                        // prints the exception and the method still returns true.
                        throw new Exception("Unexpected operation: " + nOpType);
                    }
 
                // Here we get for every top-level invocation of a counter.
                String sLogData = null;
                StringBuffer sb = new StringBuffer(100);
                // Example: name "q1" and context "id=5" give
                // <logData><name>q1</name><context>id=5</context></logData>, with the stack trace
                // inserted before the closing tag when it is enabled.
                sb.append("<logData>");
                if (pci.sName_ != null)
                    {
                        sb.append("<name>");
                        sb.append(pci.sName_);
                        sb.append("</name>");
                    }
                if (sContextInfo != null)
                    {
                        sb.append("<context>");
                        sb.append(sContextInfo);
                        sb.append("</context>");
                    }
                if (g_bPrintStacktraces || pcd.bPrintStacktrace_)
                    {
                        CMIndications.appendStacktraceToSB(sb);
                    }
                sb.append("</logData>");
                sLogData = sb.toString();

                pci.pind_.setLogData(sLogData);
                // The start and stop indications share this sequence id, which lets the two be
                // matched in the log.
                pci.pind_.setSequenceId(pci.sSequenceID_);
                pci.pind_.setLevel(pcd.nLevel_);

                _LogPerfIndication(tl,
                                   pci.pind_,
                                   bRecursiveIndication);
            }
        catch (Throwable th)
            {
                // Never propagate errors to the caller.
                System.out.println("*** CM Indications threw an exception: '"
                                       + th.toString() + "\r\n"
                                       + "***    executing StartCounter()");
                // Only a failing stop also prints where the counter was started, using the trace
                // saved at its outermost start.
                th.printStackTrace(System.out);
                if (nOpType == PERF_STOPCOUNTER_OP
                    && pci != null
                    && pci.sStacktraceAtStart_ != null)
                    {
                        System.out.println("*** Stacktrace when counter started:");
                        System.out.println(pci.sStacktraceAtStart_);
                    }
                // Returning from the catch block still runs finally, so the timer is stopped for
                // non-recursive calls.
                return bRet;
            }
        finally
            {
                // Runs on every exit, including the early returns inside the try, so each
                // non-recursive call stops the timer it started.
                if (!bRecursiveIndication) timerIpfPerf.stop();
            }

        return bRet;
    } // _PerfCounterOp()


    // Log a perf indication. Perform CM-specific processing
    // and then send it through to CMIndications.
    private static void _LogPerfIndication(
        LogTypedLogger tl,
        LogPerfIndication pind,
        boolean bRecursiveIndication)
    {
        // The context is read again here rather than passed in. Without an active context, no
        // session, request or step ids are set by this call.
        CMExecutionContext ctx = CMExecutionContext.get();
        if (ctx != null && ctx.hasContext())
            {
                String sSessionID = ctx.getSessionContext();
                // An empty session id falls back to the service id, and a null one leaves the
                // session unset.
                if (sSessionID != null && sSessionID.equals(""))
                    {
                        // Empty session context: fall back to the service id.
                        sSessionID = ctx.getServiceId();
                    }
                if (sSessionID != null)
                    {
                        // Trimmed, so surrounding spaces in the context values never reach the
                        // indication.
                        pind.setSessionID(sSessionID.trim());
                    }
                // Request and step ids are set on each call, so the stop indication gets the step
                // that is active when the counter stops.
                pind.setRequestID(ctx.getRequestContext().trim());
                pind.setStepID(ctx.getStepContext());

                // Use the context's IPF timestamp when one is set.
                long ctxTimestamp = ctx.getIPFTimestamp();
                // Zero means the context has no timestamp, and the indication keeps its own time.
                if (ctxTimestamp != 0)
                    {
                        pind.setTime(ctx.getIPFTimestamp());
                    }
            }

        // Always forwarded, whether or not any context tags were applied above.
        IPFLoggingSystem._logToIPF(tl, pind, bRecursiveIndication);
    } // _LogPerfIndication

} // class CMPerfIndications
