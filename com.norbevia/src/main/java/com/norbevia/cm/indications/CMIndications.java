package com.norbevia.cm.indications;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExceptionMessage;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.util.CMIPFData;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.norbevia.cmutils.xml.XMLUtils;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogTypedLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Access to the logging system.
 */
public class CMIndications extends LogAuditAccessIndication
{
    private static final long serialVersionUID = 8786021979797915193L;

    public static final boolean IFDEF_DEBUG_BUILD = false;

    public static LoggingSystem getLoggingSystem()
    {
        return logSys_;
    }

    public static void setLoggingSystem(LoggingSystem logSys)
    {
        logSys_ = logSys;
    }

    /**
     * An IPF logging system is in place from class load. setLoggingSystem replaces it for every
     * static call in this class.
     */
    protected static LoggingSystem logSys_ = new IPFLoggingSystem();

    public static final int IPF_LEVEL_DEBUG = 10000;
    public static final int IPF_LEVEL_TRACE = 20000;
    public static final int IPF_LEVEL_REQUEST = 30000;
    public static final int IPF_LEVEL_SESSION = 40000;
    public static final int IPF_LEVEL_SERVICE = 50000;

    /**
     * These levels reuse the numeric values of the levels above. INFO equals TRACE, WARN equals
     * REQUEST, ERROR equals SESSION, and FATAL equals SERVICE.
     */
    public static final int IPF_LEVEL_INFO = 20000;
    public static final int IPF_LEVEL_WARN = 30000;
    public static final int IPF_LEVEL_ERROR = 40000;
    public static final int IPF_LEVEL_FATAL = 50000;
    /**
     * OFF is the largest int, so no message level can reach it.
     */
    public static final int IPF_LEVEL_OFF = Integer.MAX_VALUE;

    protected static final String SYS = "SYS";
    protected static final String CFG = "CFG";
    protected static final String REQ = "REQ";
    protected static final String TR1 = "TR1";
    protected static final String TRQ = "TRQ";
    protected static final String TIN = "TIN";
    protected static final String SDS = "SDS";
    protected static final String INDEX = "INDEX";
    protected static final String SYNCHROMESH = "SYNCHROMESH";
    protected static final String CRAWLER = "CRAWLER";
    protected static final String SQL = "SQL";
    protected static final String TCH = "TCH";
    protected static final String TLM = "TLM";
    protected static final String SES = "SES";
    protected static final String PRF = "PRF";
    protected static final String DEP = "DEP";
    protected static final String ERR = "ERR";
    protected static final String ELECT = "ELECT";
    protected static final String TASK = "TASK";
    protected static final String REP = "REP";
    protected static final String MIME = "MIME";
    protected static final String CAM = "CAM";

    public static final String AUDIT_LOG = "Audit";

    protected static final String AUDIT_RTUSAGE_PREFIX = "Audit.RTUsage.CM";
    protected static final String AUDIT_ADMIN_PREFIX = "Audit.Admin.CM";
    protected static final String AUDIT_OTHER_PREFIX = "Audit.Other.CM";

    static final String AUDIT_REQUEST_SUFFIX = ".Request";

    /**
     * This evaluates to "Audit.CM" and is the category used for the service-level audit messages
     * in this class.
     */
    public static final String AUDIT_CM_LOG = AUDIT_LOG + ".CM";
    public static final String AUDIT_RTUSAGE_LOG = AUDIT_RTUSAGE_PREFIX;
    public static final String AUDIT_ADMIN_LOG = AUDIT_ADMIN_PREFIX;
    public static final String AUDIT_OTHER_LOG = AUDIT_OTHER_PREFIX;

    protected static final String TRACE_PREFIX = "Trace.CM.";

    public static final String TRACE_REQ_LOG = TRACE_PREFIX + REQ;
    public static final String TRACE_SDS_LOG = TRACE_PREFIX + SDS;
    public static final String TRACE_INDEX_LOG = TRACE_PREFIX + INDEX;
    public static final String TRACE_SYNCHROMESH_LOG = TRACE_PREFIX + SYNCHROMESH;
    public static final String TRACE_CRAWLER_LOG = TRACE_PREFIX + CRAWLER;
    public static final String TRACE_SQL_LOG = TRACE_PREFIX + SQL;
    public static final String TRACE_TCH_LOG = TRACE_PREFIX + TCH;
    public static final String TRACE_TIN_LOG = TRACE_PREFIX + TIN;
    public static final String TRACE_TLM_LOG = TRACE_PREFIX + TLM;
    public static final String TRACE_TR1_LOG = TRACE_PREFIX + TR1;
    public static final String TRACE_TRQ_LOG = TRACE_PREFIX + TRQ;
    public static final String TRACE_SYS_LOG = TRACE_PREFIX + SYS;

    public static final String TRACE_CFG_LOG = TRACE_PREFIX + CFG;
    public static final String TRACE_SES_LOG = TRACE_PREFIX + SES;
    public static final String TRACE_PRF_LOG = TRACE_PREFIX + PRF;
    public static final String TRACE_DEP_LOG = TRACE_PREFIX + DEP;
    public static final String TRACE_ERR_LOG = TRACE_PREFIX + ERR;
    public static final String TRACE_FOV_LOG = TRACE_PREFIX + ELECT;
    public static final String TRACE_TASK_LOG = TRACE_PREFIX + TASK;
    public static final String TRACE_REP_LOG = TRACE_PREFIX + REP;
    public static final String TRACE_MIME_LOG = TRACE_PREFIX + MIME;
    public static final String TRACE_CAM_LOG = TRACE_PREFIX + CAM;

    public static final String TRACE_DBG_GNL_LOG = TRACE_PREFIX + "DBG.GNL";
    public static final String TRACE_DBG_SAX_LOG = TRACE_PREFIX + "DBG.SAX";
    public static final String TRACE_DBG_TMP_LOG = TRACE_PREFIX + "DBG.TMP";
    public static final String TRACE_DBG_ECM_LOG = TRACE_PREFIX + "DBG.ECM";

    public static final String PERF_PREFIX = "Perf.CM.";

    public static final String STACKTRACE = "stacktrace";
    /**
     * The constant value is ".stacktrace". PERF_STACKTRACE_LOG and TRACE_STACKTRACE_LOG end with
     * the same name.
     */
    public static final String STACKTRACE_SUFFIX = "." + STACKTRACE;

    public static final String PERF_DEBUG_LOG = PERF_PREFIX + "debug";
    public static final String PERF_STACKTRACE_LOG = PERF_PREFIX + STACKTRACE;

    public static final String TRACE_STACKTRACE_LOG = TRACE_PREFIX + STACKTRACE;

    public static String g_sDefaultIPFCategory;
    public static String g_sDefaultIPFOperation;
    public static boolean g_bPrintTraceStacktraces = false;

    public static int g_nBuildNumber_; // global build number.

    static final boolean USE_AUDIT_INDICATION = false;
    static final boolean USE_AUDITACCESS_INDICATION = true;

    /*
     * AuditAccessFilters - set up once by AuditAccessFiltersLoader.load() from auditAccessFilters.xml
     */
    private static HashMap<String, AuditAccessFilter> auditAccessFilters;

    /**
     * Illegal level used to indicate no logging level set.
     */
    protected static final int CMIND_NOT_A_LEVEL = -111;

    public static void reconfigure()
    {
        logSys_.reconfigure();
    }

    public static void initialize() throws CMConfigurationException
    {
        try
        {
            logSys_.initialize();
        }
        catch (ConfigurationException e)
        {
            throw new CMConfigurationException(e);
        }
    }

    public static void loadAuditAccessFilters(CMObjectClasses classes)
    {
        InputStream is = null;
        try
        {
            CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
            String fileName = "/WEB-INF/cm/auditAccessFilters.xml";
            is = resourceLoader.getResourceInputStream(fileName);
            // A missing filter file is not an error. The filters stay as they were and nothing is
            // logged.
            if (is == null)
            {
                return;
            }
            AuditAccessFiltersLoader loader = new AuditAccessFiltersLoader(classes);
            // The filters are replaced only after the whole file loads. If loading throws, the
            // exception is logged and the previous filters remain in place.
            auditAccessFilters = loader.load(is);
            Audit_Message_FreeFormText("cmAuditAccessFiltersLoaded", null, IPF_LEVEL_SERVICE, "StartService",
                    "ContentManagerService", "", "Info", null);
        }
        catch (Exception e)
        {
            CMException ex = new CMException(e, "cmErrorLoadingAuditAccessFilters");
            ex.setErrorLevel(CMIndications.IPF_LEVEL_ERROR);
            logException(ex);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    // A failure to close the stream is ignored, because the filters have already
                    // been read or the error has already been logged.
                    is.close();
                }
                catch (IOException e)
                { 
                }
            }
        }
    }

    public static boolean isInitialized()
    {
        return logSys_.isInitialized();
    }

    public static void shutdown()
    {
        logSys_.shutdown();
    }

    public static void logThrowable(Throwable ex)
    {
        logSys_.log(ex);
    }

    public static void logException(Throwable ex)
    {
        logThrowable(ex);
    }

    public static void logException(String category, int level, Exception e)
    {
        // The check comes first so that a disabled category never pays for building the stack
        // trace text.
        if (!logEnabled(category, level))
        {
            return;
        }
        // Exceptions in audit categories go through the full exception logging, not plain trace
        // text.
        if (category.startsWith("Audit"))
        {
            logThrowable(e);
            return;
        }
        // The trace text is the exception's toString followed by its full stack trace.
        String text = e.toString() + CMConstants.NEW_LINE_SEPERATOR + getStacktraceText_Complete(e);
        logSys_.traceText(category, level, text);
    }

    public static void logException(Throwable ex, String request)
    {
        logException(ex, request, null, null, null);
    }

    public static void logException(Throwable ex, String request, String sOperation, String sObjectType,
            String sObjectPath)
    {
        logSys_.logException(ex, request, sOperation, sObjectType, sObjectPath);
    }

    public static void logData(String xmlData)
    {
        logSys_.logData(xmlData);
    }

    /**
     * Returns the logging level for the specified category.
     * 
     * @param sCategory String hierarchy of category.
     * @return logging level.
     */
    public static int getLogLevel(String sCategory)
    {
        return logSys_.getLogLevel(sCategory);
    }

    /**
     * Check whether logging is enabled for the specified category. When writing logging code, you should always call
     * this first so that you can avoid costly work that will then get thrown away by disabled logging.
     * 
     * @param sCategory String hierarchy of category.
     * @return true if logging is enabled at the debug level.
     */
    public static boolean logEnabled(String sCategory)
    {
        return logEnabled(sCategory, IPF_LEVEL_DEBUG);
    }

    /**
     * Check whether logging is enabled for the specified category and at the specified level. When writing logging
     * code, you should always call this first so that you can avoid costly work that will then get thrown away by
     * disabled logging.
     * 
     * @param sCategory
     * @param nLevel
     * @return true if logging is enabled.
     */
    public static boolean logEnabled(String sCategory, int nLevel)
    {
        return logSys_.logEnabled(sCategory, nLevel);
    }

    /**
     * Traces the text in the specified category at the specified level.
     * 
     * @param sCategory
     * @param nLevel
     * @param sMsgText
     */
    public static void CMTraceText(String sCategory, int nLevel, String sMsgText)
    {
        logSys_.traceText(sCategory, nLevel, sMsgText);
    }

    /**
     * Just print to the debug stream.
     * 
     * Should use only in exceptional cases and default to finest level when debugging. Mostly this should be used to
     * troubleshoot code in your local build, printing just so that you can see something, and less at code check-in
     * time.
     * 
     * @param message
     */
    public static void CMDebugTrace(CMExceptionMessage message)
    {
        String msg = CMError.getMessage(message.getCode(), message.getParms());
        CMDebugTrace(msg);
    }

    /**
     * Just print to the debug stream.
     * 
     * Should use only in exceptional cases and default to finest level when debugging. Mostly this should be used to
     * troubleshoot code in your local build, printing just so that you can see something, and less at code check-in
     * time.
     * 
     * @param sMsgText
     */
    public static void CMDebugTrace(String sMsgText)
    {
        logSys_.traceText(TRACE_DBG_GNL_LOG, IPF_LEVEL_DEBUG, "DEBUG: " + sMsgText);
    }

    /**
     * For temporary debugging; traces to Trace.CM.DBG.TMP at the debug level. Otherwise use CMDebugTrace.
     * 
     * @param sMsgText
     */
    public static void CMTempDebugTrace(String sMsgText)
    {
        logSys_.traceText(TRACE_DBG_TMP_LOG, IPF_LEVEL_DEBUG, "TEMP: " + sMsgText);
    }

    /**
     * Traces the message with no logging level set.
     * 
     * @param sMsgCode
     */
    public static void CMTrace(String sMsgCode)
    {
        // Traces with CMIND_NOT_A_LEVEL, since the caller gives only a message code.
        logSys_.trace(CMIND_NOT_A_LEVEL, sMsgCode, null);
    }

    /**
     * Traces the message with no logging level set.
     * 
     * @param sMsgCode
     * @param parm1
     */
    public static void CMTrace(String sMsgCode, CMException.Parm parm1)
    {
        logSys_.trace(CMIND_NOT_A_LEVEL, sMsgCode, new CMException.Parm[]
        { parm1 });
    }

    /**
     * Traces the message with no logging level set.
     * 
     * @param sMsgCode
     * @param parm1
     * @param parm2
     */
    public static void CMTrace(String sMsgCode, CMException.Parm parm1, CMException.Parm parm2)
    {
        logSys_.trace(CMIND_NOT_A_LEVEL, sMsgCode, new CMException.Parm[]
        { parm1, parm2 });
    }

    /**
     * Traces the message with no logging level set.
     * 
     * @param sMsgCode
     * @param listExceptionParms
     */
    public static void CMTrace(String sMsgCode, CMException.Parm[] listExceptionParms)
    {
        logSys_.trace(CMIND_NOT_A_LEVEL, sMsgCode, listExceptionParms);
    }

    public static boolean CMMessageEnabled(String sMsgCode)
    {
        return logSys_.CMMessageEnabled(sMsgCode);
    }

    /**
     * Add the current stack trace, XML-escaped, to the end of the string buffer.
     * 
     * @param sb
     */
    public static void appendStacktraceToSB(StringBuffer sb)
    {
        // The stack trace is XML-escaped so the buffer stays well-formed XML.
        sb.append("<" + STACKTRACE + ">");
        String sStackTrace = getStacktraceText_Trimmed();
        sStackTrace = XMLUtils.escape(sStackTrace);
        sb.append(sStackTrace);
        sb.append("</" + STACKTRACE + ">");
    }

    public static String getStacktraceText_Trimmed()
    {
        // This exception is created only to capture the current call stack. It is never thrown.
        Exception ex = new Exception();
        ex.fillInStackTrace();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        PrintStream ps = new PrintStream(baos);
        ex.printStackTrace(ps);
        String s;
        s = baos.toString();
        s = trimStacktrace(s);
        return s;
    }

    public static String trimStacktrace(String s)
    {
        // Removes the logging calls and the container frames from the stack trace,
        // so that the audit entry doesn't show more of it than needed.

        // drop everything up to the last frame of the logging classes.
        String sTag = "CMIndications.java";
        // These steps must run in this order. Each one cuts at the last frame of its file, so the
        // text left afterwards starts below the logging classes.
        s = removeCodeInJavaClass(s, sTag);

        sTag = "IPFLoggingSystem.java";
        s = removeCodeInJavaClass(s, sTag);

        sTag = "TaskLoggingSystemWrapper.java";
        s = removeCodeInJavaClass(s, sTag);

        // After the cuts above, the string starts partway through a frame line. This moves it
        // forward to the first "at" so that the result starts at a frame.
        int i = s.indexOf("at");
        // above, looking for start of the stack trace.
        if (i > -1)
        {
            s = s.substring(i);
        }

        s = trimStacktraceStart(s, "com.norbevia.cm.store.CMCacheImpl.Log(");
        s = trimStacktraceStart(s, "com.norbevia.cm.indications.CMStatementProxy.logExecute(");
        s = trimStacktraceStart(s, "$Proxy");
        s = trimStacktraceStart(s, "com.norbevia.cm.indications.CMPerfIndications");
        s = trimStacktraceStart(s, "com.norbevia.cm.indications.CMPerfIndications");

        // lose everything below this in the stack....like the org.apache calls.
        s = trimStacktraceEnd(s, "org.apache.catalina");
        s = trimStacktraceEnd(s, "javax.servlet");

        return s;
    }

    private static String removeCodeInJavaClass(String s, String sTag)
    {
        // could be patterned,
        // but are specific for now
        int i = s.lastIndexOf(sTag);
        if (i > -1)
        {
            // Keeps only the text after the last occurrence of the tag, so every frame up to and
            // including the last frame of that file is dropped. If the tag does not occur, the
            // string is returned unchanged.
            s = s.substring(i + sTag.length());
        }
        
        return s;
    }

    protected static String trimStacktraceStart(String sStack, String sToTrim)
    {
        String s = sStack;
        int i = s.indexOf(sToTrim);
        if (i > -1)
        {
            // Trims through the closing parenthesis of the matched frame, so that frame and
            // everything above it are removed. If no ")" follows, the string is left as it is.
            i = s.indexOf(")", i);
            if (i > -1)
            {
                s = s.substring(i + 1);
            }
        }
        return s;
    }

    protected static String trimStacktraceEnd(String sStack, String sToTrim)
    {
        String s = sStack;
        int i = s.indexOf(sToTrim);
        if (i > 6)
        {
            // Cuts five characters before the match so that the line prefix in front of the
            // matched frame is dropped too. A match at index 100 keeps characters 0 to 94. The
            // check "i > 6" keeps the index from going negative and leaves a stack whose match
            // sits at its very start unchanged.
            s = s.substring(0, i - 5);
        }
        return s;
    }

    protected static String getStacktraceTopMethod(String sStacktrace)
    {
        // given a stacktrace in string form this will pull the top line result.
        String sRet = null;
        if (sStacktrace != null)
        {
            // Returns the method name of the first frame. For example, "at a.B.c(B.java:1)" gives
            // "a.B.c". It returns null for a null input or when there is no "at " or no "(" after
            // it.
            int nIdx_Start = sStacktrace.indexOf("at ");
            if (nIdx_Start > -1)
            {
                if (sStacktrace.charAt(3) == ' ')
                {
                    nIdx_Start++;
                }
                int nIdx_End = sStacktrace.indexOf("(", nIdx_Start);
                if (nIdx_End > -1)
                {
                    // skipping the 'at ' prefix.
                    sRet = sStacktrace.substring(nIdx_Start + 3, nIdx_End);
                }
            }
        }
        return sRet;
    }

    public static String getStacktraceText_Complete()
    {
        // The stack includes this method and its caller, because the exception is created here.
        Exception ex = new Exception();
        return getStacktraceText_Complete(ex);
    }

    /**
     * Returns null for a null throwable.
     */
    public static String getStacktraceText_Complete(Throwable t)
    {
        String s = null;
        if (t != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            PrintStream ps = new PrintStream(baos);
            t.printStackTrace(ps);
            s = baos.toString();
        }
        return s;
    }

    /**
     * Auditing entry point for a message given by its code.
     * 
     * @param sMsgCode Code for message in table
     * @param listParms List of parms for this message
     * @param level logging level
     * @param sCategory auditing operation
     * @param sObjType
     * @param sObjPath
     * @param sStatus auditing status
     * @param sErrors array of error codes
     */
    public static void Audit_Message_FreeFormText(String sMsgCode, CMException.Parm[] listParms, int level,
            String sCategory, String sObjType, String sObjPath, String sStatus, String[] sErrors)
    {
        logSys_.audit_Message_FreeFormText(sMsgCode, listParms, level, sCategory, sObjType, sObjPath, sStatus, sErrors);
    }

    /**
     * Audit a config message under the "StartService" operation.
     * 
     * @param msgCode
     * @param listParms
     * @param locale
     * @param status
     * @param errors
     */
    public static void Audit_Message_Config(String msgCode, CMException.Parm[] listParms, Locale locale, String status,
            String[] errors)
    {
        String sMsgText = CMError.getMessage(msgCode, listParms, locale);
        logSys_.audit(true, AUDIT_CM_LOG, IPF_LEVEL_SERVICE, "StartService", sMsgText, "ContentManagerService", "",
                status, errors);
    }

    /**
     * Audit a simple message for configuration/start/mainline messages.
     * 
     * @param sMsgText not null
     */
    public static void Audit_Message(String sMsgText)
    {
        logSys_.audit_Fmt1(true, AUDIT_CM_LOG, IPF_LEVEL_SERVICE, null, null, null, null, null, null, sMsgText, null,
                null, null);
    }

    /**
     * Within the audit, each object in the request is enumerated, and for EVERY object a declaration of access is
     * made. If no objects are defined in the request (e.g. caps), then just an operation audit entry is made.
     */
    @SuppressWarnings("unchecked")
    public static void Audit_Access()
    {
        CMExecutionContext ctx = CMExecutionContext.get();
        ArrayList<CMIPFData> objectsAuditList = null;
        objectsAuditList = ctx.getAuditContext().getEntries();
        // Each object recorded in the request's audit context gets its own access entry. The
        // context is then cleared so those entries are not audited again. With no recorded
        // objects, a single entry is written from the operation, type and path held on the
        // context. The request thread and the policy-update observer may audit the same context
        // at once, so the walk and the clear hold its lock.
        synchronized (ctx.getAuditContext())
        {
            if (objectsAuditList != null && objectsAuditList.size() > 0)
            {
                for (CMIPFData objectIPFData : objectsAuditList)
                {
                    Audit_Access(objectIPFData.getOperation(), objectIPFData.getObjectClass(),
                            objectIPFData.getDisplayPath());
                }
                ctx.getAuditContext().clear();
            }
            else
            {
                Audit_Access(ctx.getIPFOperation(), ctx.getIPFObjectType(), ctx.getIPFObjectPath());
            }
        }
    }

    /**
     * Audits a successful access, unless an audit access filter for the operation matches the object class.
     * 
     * @param operation
     * @param objClass
     * @param objPath
     */
    public static void Audit_Access(String operation, String objClass, String objPath)
    {
        if (USE_AUDITACCESS_INDICATION)
        {
            // The filters stay null until loadAuditAccessFilters succeeds. Until then, or if the
            // filter file is absent, every access is audited.
            if (auditAccessFilters != null)
            {
                // Filters are keyed by operation. An access is skipped only when a filter exists
                // for its operation and that filter matches the object class.
                AuditAccessFilter filter = auditAccessFilters.get(operation);
                if (filter != null && filter.matches(objClass))
                {
                    return;
                }
            }
            // A null category is passed here, unlike the other audit calls, which use
            // AUDIT_CM_LOG.
            logSys_.audit_Fmt1(true, null, IPF_LEVEL_REQUEST, operation, objClass, objPath, "Success", null, null,
                    null, null, null, null);
        }
    }

    /**
     * Audits a request.
     * 
     * @param sReq
     */
    public static void Audit_Request(String sReq)
    {
        logSys_.audit_Fmt4(null, "Request", sReq, null, null, null, null);
    }

    /**
     * Audits a response.
     * 
     * @param sResp
     */
    public static void Audit_Response(String sResp)
    {
        logSys_.audit_Fmt4(null, "Response", sResp, null, null, null, null);
    }

    public static void Audit_Info(String sMsgCode, CMException.Parm[] listParms, String sCategory)
    {
        // A null message code writes nothing.
        if (sMsgCode == null)
            return;

        String sMsgText = CMError.getMessage(sMsgCode, listParms, null);
        _Audit(true, AUDIT_CM_LOG, IPF_LEVEL_INFO, sCategory, sMsgText, "ContentManagerService", "", "Info", null);
    }

    public static void Audit_Info(String msgCode, String category)
    {
        // An empty parm array stands in for "no parameters".
        Audit_Info(msgCode, new CMException.Parm[0], category);
    }

    public static void Audit_Warning(String sMsgCode, CMException.Parm[] listParms, String sCategory)
    {
        Audit_Warning(sMsgCode, listParms, sCategory, null);
    }

    public static void Audit_Warning(String sMsgCode, CMException.Parm[] listParms, String sCategory, Locale locale)
    {
        if (sMsgCode == null)
            return;

        String sMsgText = CMError.getMessage(sMsgCode, listParms, locale);
        _Audit(true, AUDIT_CM_LOG, IPF_LEVEL_WARN, sCategory, sMsgText, "ContentManagerService", "", "Warning", null);
    }

    /**
     * Synchronized, so audit entries written through this method go to the logging system one at a
     * time.
     */
    public static synchronized void _Audit(boolean bAuditAccess, String sCategory, int nLevel, String sOperation,
            String sLogDataXML, String sObjectType, String sObjectPath, String sStatus, String[] vErrorMessages)
    {
        logSys_.audit(bAuditAccess, sCategory, nLevel, sOperation, sLogDataXML, sObjectType, sObjectPath, sStatus,
                vErrorMessages);
    }

    /**
     * Writes an array of message parms to the buffer as XML items.
     * 
     * @param listExceptionParms
     * @param sb
     */
    protected static void _writeParmsToSB(CMException.Parm[] listExceptionParms, StringBuffer sb)
    {
        // A null or empty array writes nothing.
        if (listExceptionParms != null && listExceptionParms.length > 0)
        {
            int nIdx = 0;
            CMException.Parm parm;
            for (nIdx = 0; nIdx < listExceptionParms.length; nIdx++)
            {
                parm = listExceptionParms[nIdx];
                String sKey = parm.getName();
                String sValue = parm.getValue();
                _writeParmToSB(sKey, sValue, sb);
            }
        }
    }

    /**
     * Writes the CMException.Parm objects of a list to the buffer as XML items; other objects are skipped.
     * 
     * @param arrayExceptionParms
     * @param sb
     */
    protected static void _writeParmsToSB(ArrayList<?> arrayExceptionParms, StringBuffer sb)
    {
        if (arrayExceptionParms != null && arrayExceptionParms.size() > 0)
        {
            int nIdx = 0;
            Object obj;
            CMException.Parm parm;
            for (nIdx = 0; nIdx < arrayExceptionParms.size(); nIdx++)
            {
                obj = arrayExceptionParms.get(nIdx);
                // Only CMException.Parm entries are written. Other objects in the list are skipped
                // without notice.
                if (obj instanceof CMException.Parm)
                {
                    parm = (CMException.Parm) obj;

                    String sKey = parm.getName();
                    String sValue = parm.getValue();
                    _writeParmToSB(sKey, sValue, sb);
                }
            }
        }
    }

    /**
     * Print out the parm as an XML item with the value in a CDATA section. A CDATA end marker inside the value is
     * split across two sections.
     * 
     * @param sKey
     * @param sValue
     * @param sb
     */
    protected static void _writeParmToSB(String sKey, String sValue, StringBuffer sb)
    {
        sb.append("<item name=\"");
        sb.append(sKey);
        sb.append("\"><![CDATA[");
        // A "]]>" inside the value would end the CDATA section early, so it is split across two
        // sections. For example, "a]]>b" is written as "a]]]]><![CDATA[>b", which a parser reads
        // back as "a]]>b".
        sb.append(sValue == null ? null : sValue.replace("]]>", "]]]]><![CDATA[>"));
        sb.append("]]></item>");

    }

    /**
     * Writes the message strings of an array to the buffer as message elements.
     * 
     * @param listMessages
     * @param sb
     */
    static void _writeMsgsToSB(String[] listMessages, StringBuffer sb)
    {
        if (listMessages != null && listMessages.length > 0)
        {
            int nIdx = 0;
            String sMsg;
            for (nIdx = 0; nIdx < listMessages.length; nIdx++)
            {
                sMsg = listMessages[nIdx];
                sb.append("<message>");
                // The message text is appended as given, with no escaping.
                sb.append(sMsg);
                sb.append("</message>");
            }
        }
    }

    /**
     * Writes the message strings of a list to the buffer as message elements; other objects are skipped.
     * 
     * @param vMsgs
     * @param sb
     */
    static void _writeMsgsToSB(ArrayList<?> vMsgs, StringBuffer sb)
    {
        if (vMsgs != null && vMsgs.size() > 0)
        {
            int nIdx = 0;
            Object obj;
            String sMsg;
            for (nIdx = 0; nIdx < vMsgs.size(); nIdx++)
            {
                obj = vMsgs.get(nIdx);
                // Only String entries are written. Other objects are skipped.
                if (obj instanceof String)
                {
                    sMsg = (String) obj;
                    sb.append("<message>");
                    sb.append(sMsg);
                    sb.append("</message>");
                }
            }
        }
    }

    /**
     * Prints the category, the level and the current stack trace to standard output. Use sparingly.
     * 
     * @param tl
     * @param nLevel
     */
    public static void _DEBUG_ReportInactiveCategory(LogTypedLogger tl, int nLevel)
    {
        // Writes directly to standard output, bypassing the logging system, because the category
        // is inactive there.
        System.out.println("CM Indication on inactive category " + tl.getName() + " Level=" + nLevel);
        System.out.println(" STACKTRACE: " + getStacktraceText_Complete());
    }

    protected static class ConfigObserver implements Observer
    {
        @Override
        public void update(Observable o, Object arg)
        {
            // Any change reported by the observed configuration reconfigures the logging system.
            // The argument is ignored.
            reconfigure();
        }
    }

    public static void printCDATAEnd(PrintWriter out)
    {
        out.print("]]>");
    }

    public static void printCDATABegin(PrintWriter out)
    {
        // A line separator follows the CDATA start, so the content begins on a new line.
        out.print("<![CDATA[" + CMConstants.NEW_LINE_SEPERATOR);
    }

    public static Throwable printThrowableMessage(Throwable ex, PrintWriter out)
    {
        out.print("FAULT:" + CMConstants.NEW_LINE_SEPERATOR);
        boolean done = false;
        // Walks down the chain of CMException wrappers and prints one message per level. The ex_
        // field is followed before cause_. The loop stops at the first exception that is not a
        // CMException, or at a CMException with neither set. The last exception reached is
        // returned.
        while (!done)
        {
            String msg = null;
            if (ex instanceof CMException)
            {
                CMException cme = (CMException) ex;
                // A null locale asks for the default message text.
                msg = cme.getMessage(null); // get the default errror Message first.

                if (cme.ex_ != null)
                {
                    ex = cme.ex_;
                }
                else if (cme.cause_ != null)
                {
                    ex = cme.cause_;
                }
                else
                {
                    done = true;
                }
            }
            else
            {
                msg = ex.getLocalizedMessage();
                // Exceptions without a message still print a line, using their class name.
                if (msg == null)
                {
                    msg = "Exception: " + ex.getClass().getName();
                }
                done = true;
            }
            out.print(msg);
            out.print(CMConstants.NEW_LINE_SEPERATOR);
        } // while
        return ex;
    }

    public static void printStackTrace(Throwable ex, PrintWriter out)
    {

        out.print(CMConstants.NEW_LINE_SEPERATOR + "STACK:" + CMConstants.NEW_LINE_SEPERATOR);
        StringWriter wrt = new StringWriter();
        ex.printStackTrace(new PrintWriter(wrt));
        String stack = wrt.toString();
        String norbeviaOnlyPackagePrefix = "at com.norbevia.cm";
        String ibmNorbeviaPackagePrefix = "at com.ibm.norbevia.cm";

        // The later of the two package prefixes wins, so the printed stack ends at the deepest
        // product frame. Container and JDK frames below it are left out.
        int idx = stack.lastIndexOf(norbeviaOnlyPackagePrefix);
        int offset = norbeviaOnlyPackagePrefix.length();
        int ibmPackageIdx = stack.lastIndexOf(ibmNorbeviaPackagePrefix);
        if (ibmPackageIdx > idx)
        {
            idx = ibmPackageIdx;
            offset = ibmNorbeviaPackagePrefix.length();
        }
       
        if (idx >= 0)
        {
            // Extends the cut to the end of that frame's line. If no prefix occurs, or no newline
            // follows it, the whole stack is printed.
            idx = stack.indexOf("\n", idx + offset);
        }
        if (idx < 0)
        {
            idx = stack.length();
        }
        out.print(stack.substring(0, idx));
    }

    public static void printErrorMessage(String message, PrintWriter out)
    {
        out.print(CMConstants.NEW_LINE_SEPERATOR + "ERROR:" + CMConstants.NEW_LINE_SEPERATOR);
        out.print(message);
        out.print(CMConstants.NEW_LINE_SEPERATOR);
    }

}
