/*
 * Routes Content Manager trace, audit and exception messages into the IPF logging facility through
 * typed loggers. initialize must run first: it may start IPF, gives several categories a default
 * level, reads the build number and registers a configuration observer; until it has run, the
 * trace and audit paths return without logging. Trace messages with no category take their
 * category and level from the message ID at the front of the text, and some are also copied to the
 * audit log. Audit messages are built as XML fragments, filled in from the thread's execution and
 * diagnostics contexts, and sent as audit or audit-access indications. Loggers are cached per
 * category and indication class, and thread-local timers measure the time spent in these paths.
 */
package com.norbevia.cm.indications;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cm.cmInfo;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.diagnostics.DiagnosticsContext;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.cmutils.xml.XMLUtils;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogIndication;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;
import com.norbevia.pogo.util.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public class IPFLoggingSystem extends LogAuditAccessIndication implements LoggingSystem {

	private static final long serialVersionUID = 1866121753268316396L;
	
	/**
	 * Thread-local timer that is started and stopped around each trace, audit and level check.
	 * _CMTraceText pauses it before calling audit_Fmt1, because audit_Fmt1 starts and stops this
	 * same timer itself.
	 */
	static final PerfTimer	PERF_IN_IPF	= PerfMonitor.getThreadLocalTimer("com.norbevia.cm.function.inIPF",
			"The count and the time spent in IPF",
            5);
	 /**
	  * Second timer that covers only the logger.log call in _logToIPF, and only when the caller
	  * passes bInsideCMIndication as false.
	  */
	 static final PerfTimer	PERF_IN_IPF_OUTSIDE_CM	 = PerfMonitor.getThreadLocalTimer("com.norbevia.cm.function.inIPF.outsideCM",
	            "The count and the time spent in IPF (outside CM)", 5);

	public IPFLoggingSystem() {
		// Passes a fixed component string and build number 0, the same argument shape that audit
		// uses when it builds its own indications with "CM" and the current build number.
		super("XXX", 0);
	}
	
	/**
	 * Static, so it is shared by every instance; shutdown reads it to decide whether it owns IPF
	 * and must stop it.
	 */
	static boolean g_bWeStartedIPF_ = false;
    /**
     * Set at the very start of the first initialize call, before configureLoggingSystem runs, so
     * the audit message written there passes the isInitialized check in audit.
     */
    protected boolean gInit_ = false;
    
    // Caches a loggers that have already been initialized, to
	// save CPU cycles from constantly getting that reference from IPF.
	private ConcurrentHashMap<String,LogTypedLogger> _loggerCache =
		new ConcurrentHashMap<String,LogTypedLogger>();
    
    /**
     * Returns the cached logger or asks LogTypedLogger for one and caches it. For example,
     * "Trace.CM.SYS" with LogTraceIndication gives the key "Trace.CM.SYS" followed by that class's
     * full name. The get and put are separate calls, so two threads that miss at the same moment
     * can each fetch a logger, and the later put replaces the earlier one.
     */
    private LogTypedLogger _getLogger(String loggerName,Class<?> loggerClass)
    {
    	String cacheKey = loggerName + loggerClass.getName();
    	LogTypedLogger logger = _loggerCache.get(cacheKey);
    	if (logger==null) {
    		logger = LogTypedLogger.getInstance(loggerName,loggerClass);
    		_loggerCache.put(cacheKey, logger);
    	}
    	return logger;
    }
    
	@Override
	public void reconfigure ()
	{
		// Runs on every configuration change that ConfigObserver reports, so the global booleans
		// follow the current IPF levels.
		CMIndicationGlobals.setGlobalBooleans();
	}
	@Override
	public void initialize () throws ConfigurationException
	{
		// ContentManager.startedSelf_ decides whether this class configures and starts IPF itself
		// or uses a facility that is already running.
		boolean bDoIPFStart = ContentManager.startedSelf_;
		if ( gInit_ == false )
		{
			// Marked before the rest of the work, so a second call, or a call after a failure
			// further down, does nothing.
			gInit_ = true;

			if ( bDoIPFStart )
			{
				g_bWeStartedIPF_ = true;
		        try {
					configureLoggingSystem();
				} catch (CMException e) {
					 // CMException is wrapped so that initialize keeps its ConfigurationException
					 // contract; the full CM message goes into the new exception.
					 throw new ConfigurationException(e.getFullMessage(), e);		
				}
			} else
			{
				g_bWeStartedIPF_ = false;
			}
			
	        // SetDefaultLevel changes only loggers that have no level yet, so a level set in the
	        // IPF configuration for any of these categories wins over OFF.
	        SetDefaultLevel("Trace.CM.DBG.SAX", Level.OFF);
	        SetDefaultLevel("Trace.CM.DBG.TMP", Level.OFF);
	        SetDefaultLevel("Trace.CM.TCH", Level.OFF);
	        SetDefaultLevel("Trace.CM.TLM", Level.OFF);
	        SetDefaultLevel("Trace.CM.stacktrace", Level.OFF);
	        SetDefaultLevel("Perf.CM.stacktrace", Level.OFF);
	        SetDefaultLevel("Perf.CM.debug", Level.OFF);
	        SetDefaultLevel("Trace.CM.MIME", Level.OFF);

	        LogTypedLogger logger = _getLogger("Trace.CM.stacktrace", LogTraceIndication.class);
	        // Compares the int form with DEBUG_INT. If it matches, every later trace appends a
	        // stacktrace without checking a per-category stacktrace logger.
	        if ( logger != null && ( (logger.getLevel()).toInt() == Level.DEBUG_INT ) )
	        {
	        	System.out.println("CM: Trace.CM.stacktrace is set to \'debug\': CM will print Trace.CM.* stacktraces.");
	        	CMIndications.g_bPrintTraceStacktraces = true;
	        }

	        logger = _getLogger("Perf.CM.stacktrace", LogTraceIndication.class);
	        // Compares the level by reference with Level.DEBUG, and only prints a notice; no flag
	        // is set here.
	        if ( logger != null && ( (logger.getLevel()) == Level.DEBUG) )
	        {
	        	System.out.println("CM: Perf.CM.stacktrace is set to \'debug\': CM will print Perf.CM.* stacktraces.");
	        }

	        logger = _getLogger("Perf.CM.debug", LogTraceIndication.class);
	        if ( logger != null && ( (logger.getLevel()) == Level.DEBUG) )
	        {
	        	System.out.println("CM: Perf.CM.debug is set to \'debug\': CM will print perf counters to console.");
	        }
	        
			try {
				// The build number is the third dot-separated token of the version. For example,
				// "10.2.4711.1" skips "10" and "2" and gives 4711.
				String sVer = cmInfo.getVersion();
				StringTokenizer tok = new StringTokenizer( sVer, "." );
				// skip the major and minor version
				tok.nextToken();
				tok.nextToken();
				String sBuildNum = tok.nextToken();

				Long l = new Long(sBuildNum);
				CMIndications.g_nBuildNumber_ = l.intValue();
			} catch (Exception e) 
			{
				// Any failure, such as fewer than three tokens or a token that is not numeric,
				// leaves the build number at 0 instead of stopping initialization.
				CMIndications.g_nBuildNumber_ = 0;
			}
			 
			// Globals are set once here, and the observer registered next refreshes them through
			// reconfigure whenever IPF reports a configuration change.
			CMIndicationGlobals.setGlobalBooleans();
			LogIPFControl.addConfigObserver(new ConfigObserver());		
		}
	}
	protected void configureLoggingSystem() throws CMException
	{
		try {
	        // Errors from CCL configuration are turned into CMException with code
	        // "cmIPFConfigFailed"; initialize then wraps that again as a ConfigurationException.
	        LogIPFConfigure.serverInit(ConfigurationFactory.getCCLConfig());
	    } catch (CCLConfigurationException ex)
	    {
	    	throw new CMException(ex, "cmIPFConfigFailed");
		}
		
		// A false result from start is treated as fatal: a banner is printed to stderr and the
		// same error code is thrown.
		if ( LogIPFControl.start() == false)
		{
			System.err.println("***** FATAL ERROR *****");
			System.err.println("*** UNABLE TO START Default IPF Client");
            throw new CMException("cmIPFConfigFailed");
		}
		// Works only because gInit_ was already set by initialize; otherwise audit would reject
		// the message as not initialized.
		Audit_Message("ContentManager service has started the IPF logging facility.");
	}
	@Override
	public boolean isInitialized ()
	{
		return gInit_;
	}
	@Override
	public void shutdown()
	{
		// Only stops IPF when initialize started it, so a facility owned by another component
		// keeps running.
		if (g_bWeStartedIPF_)
			LogIPFControl.stop();   // only stop IPF if we started it
	}
	protected void SetDefaultLevel (String sCatName, Level l)
	{
		LogTypedLogger log = _getLogger(sCatName, LogTraceIndication.class);
		// A null level means the category has no level configured, so only unset categories get
		// the default.
		if ( log != null && log.getLevel() == null )
			log.setLevel(l);
	}

	public void logThrowable(Throwable ex) {
		logException(ex,null);
	}
	
	/**
	 * Passes null operation, object type and path, so audit later fills them from the execution
	 * context when the thread has one.
	 */
	public void logException(Throwable ex,String request) {
		logException(ex,request,null,null,null);
	}

	@Override
	public void logException(Throwable ex,String request,String sOperation,String sObjectType,String sObjectPath) {
	    // A CMException gives its system message and its own code; any other Throwable gives its
	    // message plus a full stacktrace under the generic code "cmCMError". Both are audited at
	    // 50000 with status "Warning".
	    String sMsgText = null;
	    String sMsgCode = "cmCMError";
	    if ( ex instanceof CMException )
	    {
	        CMException cmex = (CMException)ex;
	        sMsgText = cmex.getFullMessageSys();    // include code and CM code
	        sMsgCode = cmex.getCode();
	    } else
	    {
	        String sStackTrace = CMIndications.getStacktraceText_Complete(ex);
	        sMsgText = ex.getMessage() + CMConstants.NEW_LINE_SEPERATOR + sStackTrace;
	    }

	    audit_Fmt1 (true, "Audit.CM", 50000, sOperation, sObjectType, sObjectPath, "Warning", null, sMsgCode, sMsgText, request, null, null );
	}
	@Override
	public void logData (String xmlData) {
		// The XML is passed straight through as the log data. The operation is null and the status
		// is "Warning", so audit fills the operation from the context or the default.
		audit(true,"Audit.CM", 50000, null, xmlData, null, null, "Warning", null);
	}
	
	@Override
	public int getLogLevel(String sCategory)
	{
		// Probes from the most verbose level to the least and returns the first enabled one. For
		// example, a category set to WARN fails DEBUG and INFO and returns WARN_INT. If logEnabled
		// fails on every probe, for example for an unknown prefix, the result is OFF_INT.
		if ( logEnabled(sCategory, Level.DEBUG_INT) )
			return Level.DEBUG_INT;
		else if ( logEnabled(sCategory, Level.INFO_INT) )
			return Level.INFO_INT;
		else if ( logEnabled(sCategory, Level.WARN_INT) )
			return Level.WARN_INT;
		else if ( logEnabled(sCategory, Level.ERROR_INT) )
			return Level.ERROR_INT;
		else if ( logEnabled(sCategory, Level.FATAL_INT) )
			return Level.FATAL_INT;
		else 
			return Level.OFF_INT;
	}
	public boolean logEnabled(String sCategory)
	{
		return logEnabled (sCategory, Level.DEBUG_INT);
	}

	@Override
	public boolean logEnabled(String sCategory, int nLevel)
	{
		boolean bRet = false;
		
		PERF_IN_IPF.start();
		
		try {
			Class<?> cls = null;
			// Only the prefixes "Trace", "Perf" and "Audit" are accepted; each selects the
			// indication class used to look up the logger. A null category throws inside the try
			// and is reported the same way.
			if ( sCategory.startsWith("Trace") )
				cls = LogTraceIndication.class;
			else if ( sCategory.startsWith("Perf") )
				cls = LogPerfIndication.class;
			else if ( sCategory.startsWith("Audit") ) 
				cls = LogAuditIndication.class;
			else
				throw new Exception ("Unrecognized category in CMIndications.logEnabled: " + sCategory );
			
			LogTypedLogger logger = _getLogger(sCategory, cls );
			Level	lev = null;
			
			if ( logger == null )
			{
				throw new Exception ("*** CM found no logger for category \'" + 
										sCategory + "\' and class \'" + 
										cls.getName() + "\'");				
			}

			// log4j maps an int it does not recognize to DEBUG, so an unknown nLevel is checked as
			// DEBUG.
			lev = Level.toLevel(nLevel);

			bRet = logger.isEnabledFor(lev);

		} catch (Exception e )
		{
			// Errors are printed to stdout and the method returns false, so a caller that asks
			// about a bad category never gets an exception.
			System.out.println("CM Indications threw an exception:" + e.toString() + "\r\n" + 
					"Indications was checking whether log \'" + sCategory + "\' was enabled.");
			e.printStackTrace(System.out);		
		}

		// Placed after the catch so the timer stops on both the normal and the exception path.
		PERF_IN_IPF.stop();
		
		return bRet;
	}
	/**
	 * Sentinel level meaning "take the level from the digit in the message ID"; the CMTrace
	 * overloads pass it so the message text decides the level.
	 */
	protected final int CMIND_NOT_A_LEVEL = -111;
	public void CMTraceText(String sCategory, int nLevel, String sMsgText)
	{
		traceText (sCategory, nLevel, sMsgText);
	}
	public void CMDebugTrace(String sMsgText)
	{
		traceText ("Trace.CM.DBG.GNL", Level.DEBUG_INT, "DEBUG: " + sMsgText);
	}

	public void CMTempDebugTrace(String sMsgText)
	{
		traceText ("Trace.CM.DBG.TMP", Level.DEBUG_INT, "TEMP: " + sMsgText);
	}
	public void CMTrace (String sMsgCode)
	{
		trace (CMIND_NOT_A_LEVEL, sMsgCode, null);	
	}
	public void CMTrace (String sMsgCode, NameValuePair parm1)
	{
		trace(CMIND_NOT_A_LEVEL, sMsgCode, new NameValuePair[]{parm1});
	}
	public void CMTrace (String sMsgCode, NameValuePair parm1, NameValuePair parm2)
	{
		trace(CMIND_NOT_A_LEVEL, sMsgCode, new NameValuePair[]{parm1,parm2});
	}
	public void CMTrace (String sMsgCode, NameValuePair[] listExceptionParms)
	{
		trace(CMIND_NOT_A_LEVEL, sMsgCode, listExceptionParms);	
	}
	
	@Override
	public boolean CMMessageEnabled (String sMsgCode)
	{
		boolean bRet = false;
		
		PERF_IN_IPF.start();
		
		try {
			// Resolves the code to its text and reads the section and level from the ID at its
			// front. For example, text beginning "CM-SYS-5001" gives the category Trace.CM.SYS and
			// level 50000.
			String sMsgText = CMError.getMessage(sMsgCode, null, null);
			// Unlike _CMTraceText, this takes the section without the format check in _getMsgSect;
			// a short text throws and is caught below, which gives false.
			String sMsgSect = sMsgText.substring(3,6); // REQ, SYS, DBG, etc
			String sCategoryPrefix = "Trace.CM.";
			String sCategory = sCategoryPrefix + sMsgSect;
			Class<?> cls =  LogTraceIndication.class;
			int	nMsgLevel =_getLevel(sMsgText);
			
			LogTypedLogger logTypedLogger = _getLogger(sCategory, LogTraceIndication.class);

			if ( logTypedLogger == null )
			{
				throw new Exception ("*** CM found no logger for category \'" + 
										sCategory + "\' and class \'" + 
										cls.getName() + "\'");				
			}

			bRet = logTypedLogger.isEnabledFor(Level.toLevel(nMsgLevel));
			
		} catch (Exception e )
		{
			System.out.println("CM Indications threw an exception:" + e.toString() + "\r\n" + 
					"Indications was trying to check whether message \'" + sMsgCode + "\' was enabled.");
			e.printStackTrace(System.out);		
		}

		PERF_IN_IPF.stop();
		
		return bRet;
	}

	protected String _getMsgSect(String sMsgText) throws Exception
	{
		// Requires at least 11 characters with '-' at indexes 2 and 6, the shape "CM-DEP-0001". A
		// null argument throws NullPointerException before this check.
		if ( sMsgText.length() < 11 || sMsgText.charAt(2) != '-' || sMsgText.charAt(6) != '-' )
		{
			throw new Exception ("CMIndications: unexpected request for msg sect from \'" + sMsgText + "\'");
		}

		return sMsgText.substring(3,6);
	}
	protected int _getLevel(String sMsgText) throws Exception
	{
		int		nMsgLevel = CMIND_NOT_A_LEVEL;
		// Reads the character at index 7, the first digit after the second dash, and maps 1 to 5
		// onto 10000 to 50000. For example, "CM-CFG-4002" gives 40000, and any other character
		// throws.
		String sMsgLevel = sMsgText.substring(7,8);
		
		if ( sMsgLevel.equals("5") )	nMsgLevel = 50000;
		else if ( sMsgLevel.equals("4") )	nMsgLevel = 40000;
		else if ( sMsgLevel.equals("3") )	nMsgLevel = 30000;
		else if ( sMsgLevel.equals("2") )	nMsgLevel = 20000;
		else if ( sMsgLevel.equals("1") )	nMsgLevel = 10000;
		else
			throw new Exception ("CM: improperly formatted error message: \'" + sMsgText + "\'");

		if ( nMsgLevel == CMIND_NOT_A_LEVEL )
			nMsgLevel = 50000;
		return nMsgLevel;
	}

	@Override
	public void trace (int nLevel, String sMsgCode, NameValuePair[] listExceptionParms)
	{
		_CMTrace (nLevel, sMsgCode, listExceptionParms, false);
	}
	
	
	protected void _CMTrace (int nLevel, String sMsgCode, NameValuePair[] listExceptionParms, boolean bInsideCMIndication)
	{
		String sMsgText = CMError.getMessage(sMsgCode, listExceptionParms, null);
		// Passes a null category so that _CMTraceText takes the category and, for the sentinel
		// level, the level from the message ID.
		_CMTraceText( null, nLevel, sMsgText, bInsideCMIndication);	// number at front tells log level
	}
	
	@Override
	public void traceText (String sCategory, int nLevel, String sMsgText )
	{
		_CMTraceText (sCategory, nLevel, sMsgText, false);
	}
	
	protected void _CMTraceText (String sCategoryP, int nLevel, String sMsgText, boolean bInsideCMIndication )
	{
		// Returns silently before initialize has run, unlike audit, which prints a notice to
		// stderr.
		if (isInitialized() == false)
			return;

		
		PERF_IN_IPF.start();
		
	    String sCategory = sCategoryP;
	    String sCategoryPrefix = null;

		try {
			String sMsgID = null;
			String sMsgSect = null; // REQ, SYS, DBG, etc.
	        int	nMsgLevel = nLevel;
	        LogTraceIndication ind = null;
	        LogTypedLogger logTypedLogger = null;
	        boolean	bSendToAuditLog = false;    // set if the message is one which should also go to Audit log
	        boolean bSendToTraceLog = true;     // start with default
	        
	        DiagnosticsContext diagnosticsCtx = DiagnosticsContext.get();
	        // The requester is read once and used both for the trace indication and for the audit
	        // copy further down.
	        String sRequester = diagnosticsCtx.get(DiagnosticsContext.Param.REQUESTER);
	        
	        if ( sCategory == null )
	        {
				// For texts shorter than 11 characters sMsgID stays null, _getMsgSect then throws,
				// and the Throwable handler prints the message instead of logging it.
				if ( sMsgText.length() >= 11 )
					sMsgID = sMsgText.substring(0,11);
				sMsgSect = _getMsgSect(sMsgID);    // can throw is msg format is bad
				// An explicit level from the caller wins; only the sentinel makes the level come
				// from the ID digit.
				if ( nMsgLevel == CMIND_NOT_A_LEVEL )
					nMsgLevel = _getLevel(sMsgID);	// can throw is msg format is bad

				sCategoryPrefix = "Trace.CM.";

		        // Special case: If some config, system or deprecation, keep in Audit too.
		        // Check for event level: 5=err, 4=warn.
		        if (    (    sMsgSect.equals("SYS")
		                  || sMsgSect.equals("CFG")
		                  || sMsgSect.equals("DEP")
		                ) &&
		                ( nMsgLevel == 50000 || nMsgLevel == 40000 )
			          )
		        {
	           		// For example, a "CM-CFG-4..." message at 40000 goes to both logs, while a
	           		// "CM-SYS-5..." message at 50000 goes only to the audit log. A caller that
	           		// passes its own category never reaches this routing, so its message goes only
	           		// to the trace log.
	           		bSendToAuditLog = true;

	           		if        ( nMsgLevel == 50000 )
	           			bSendToTraceLog = false;	// errors go only to the Audit log
		        }
		        sCategory = sCategoryPrefix + sMsgSect;
		        // Special case: for TRQ messages the caller's component is appended to the category.
		        String sCallerCompID = diagnosticsCtx.get(DiagnosticsContext.Param.COMPONENT);
		        // For example, a TRQ message from a thread whose diagnostics context has the
		        // component "XY" goes to Trace.CM.TRQ.XY instead of Trace.CM.TRQ.
		        if ( sMsgSect.equals("TRQ") && sCallerCompID != null )
		        	sCategory = sCategory + "." + sCallerCompID;
	        }
	        
	        if ( bSendToTraceLog == true )
	        {
	        	Class<?> indClass = LogTraceIndication.class;
	        	logTypedLogger = _getLogger(sCategory, indClass);
				if ( logTypedLogger == null )
				{
					throw new Exception ("*** CM found no logger for category \'" + 
											sCategory + "\' and class \'" + 
											indClass.getName() + "\'");				
				}
				// The indication is only built when the logger accepts this level, so the context
				// lookups and stacktrace capture cost nothing for disabled categories.
				if ( true == logTypedLogger.isEnabled(nMsgLevel) )
				{
						// Component ID is CM.
						String sCompID = "CM";
						ind = new LogTraceIndication (sCompID, CMIndications.g_nBuildNumber_);
						ind.setLevel(nMsgLevel);
						ind.setRequester(sRequester);

						// These only need be set if we have an execution context.
						if ( CMExecutionContext.hasContext() )
						{
	                        CMExecutionContext ctx = CMExecutionContext.get();

	                        String sSessionID = ctx.getSessionContext();
	                        // An empty session context is replaced by the service ID; a null one
	                        // leaves the session ID unset.
	                        if ( sSessionID != null && sSessionID.equals("") )
	                            sSessionID = ctx.getServiceId();
	                        if ( sSessionID != null )
	    						ind.setSessionID(sSessionID.trim());

	                        // ind.setRequestID trims the request context, so the context must
	                        // always have a non-null request context when hasContext is true.
	                        ind.setRequestID (ctx.getRequestContext().trim());
	                        ind.setStepID (ctx.getStepContext());	
						}
						
						StringBuffer sb = new StringBuffer();
						sb.append("<trace>");
						sb.append( sMsgText );
						
						// Only bother adding the stack trace if the stacktrace log is enabled.
						boolean bPrintStacktrace = CMIndications.g_bPrintTraceStacktraces;
						// Without the global flag, a stacktrace is added only if a
						// "<category>.stacktrace" logger exists, has an explicit level and is
						// enabled for DEBUG. For example, Trace.CM.SYS checks
						// Trace.CM.SYS.stacktrace.
						if ( bPrintStacktrace == false )
						{
							String sSTCat = sCategory + ".stacktrace";
							LogTypedLogger stackTraceLogger = _getLogger(sSTCat,indClass);
							if ( stackTraceLogger != null && stackTraceLogger.getLevel() != null && stackTraceLogger.isEnabled(Level.DEBUG_INT) )
								bPrintStacktrace = true;
						}
						
						if ( bPrintStacktrace ) 
						{
							appendStacktraceToSB(sb);
						}
						sb.append("</trace>");
						
						ind.setMessage(sb.toString());

	                    if ( CMExecutionContext.hasContext() )
	                    {
	                        CMExecutionContext ctx = CMExecutionContext.get();
	                        ind.setObject(ctx.getIPFObjectPath());
	                    }

						// When there is no context, or it has no object path, the fixed object
						// "CM_Processing" is used.
						if ( ind.getObject() == null )
							ind.setObject("CM_Processing");
			
						// Action code 11 is what the inline comment calls the processing action.
						ind.setAction((byte) 11);	// processing action

						_logToIPF (logTypedLogger, ind, bInsideCMIndication);
				}
	        }
	        
			// Only SYS, CFG and DEP messages at 40000 or 50000 set bSendToAuditLog, so the level
			// test only repeats what that routing already checked.
			if ( bSendToAuditLog && nMsgLevel >= 40000 )
	        {
				// Pauses the shared timer because audit_Fmt1 starts and stops PERF_IN_IPF itself;
				// restarting it afterwards keeps the final stop below paired with the start above.
				PERF_IN_IPF.stop();
				
				audit_Fmt1( true, 
				            "Audit.CM", 	
			                nMsgLevel, 
			                null,	// operation
		                    null, 	// object type
		                    null,	//object path
		                    null,	//status
		                    null,	// error messages
		                    null,	// msg code
		                    sMsgText,	// msg text
		                    null,		// request
		                    sRequester,		// sRequester
		                    null			// exception parms
				            );
						
				PERF_IN_IPF.start();        
	        }
		} catch (Throwable th)// catches Errors as well
		{
			System.out.println("*** CM Indications threw an exception: \'" + th.toString() + "\r\n" + 
					"***    writing message \'" + sMsgText + "\'" + "\r\n" +
					"***    to category \'" + sCategory + "\'"
					);
			th.printStackTrace(System.out);
		}
		
		PERF_IN_IPF.stop();
	}

	public static void appendStacktraceToSB(StringBuffer sb)
	{
		sb.append("<stacktrace>");
		// The stack is captured here, inside the logging call, so trimStacktrace has to cut away
		// the logging frames before the text is used.
		String sStackTrace = getStacktraceText_Trimmed();
		
		// Escaped because the text sits between plain XML tags inside the <trace> element, not in
		// a CDATA section.
		sStackTrace = XMLUtils.escape(sStackTrace);
		sb.append( sStackTrace );
		sb.append("</stacktrace>");

	}

	public static String getStacktraceText_Trimmed()
	{
		// A new Exception records the current call stack; nothing is thrown, and the text is only
		// used to show where the log call came from.
		Exception ex = new Exception();
		ex.fillInStackTrace();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		PrintStream ps = new PrintStream(baos);
		ex.printStackTrace(ps);
		String s = baos.toString();
		s = trimStacktrace(s);
		
		return s;		
	}
	public static String trimStacktrace (String s)
	{
		String sTag = "CMIndications.java";
		// Cuts everything up to the last frame that mentions CMIndications.java, so only the
		// callers of the logging code remain.
		int i = s.lastIndexOf(sTag);
		if ( i > -1 )
			s = s.substring(i+sTag.length());
		//remove prelude
		i = s.indexOf("at");
		if ( i > -1 )
			s = s.substring(i);
		
		// Remove information we don't need
		s = trimStacktraceStart(s, "com.norbevia.cm.store.CMCacheImpl.Log(");
		// Each call removes text only up to the first match, so the CMPerfIndications call is
		// repeated to remove a second frame of that class as well.
		s = trimStacktraceStart(s, "com.norbevia.cm.indications.CMStatementProxy.logExecute(");
		s = trimStacktraceStart(s, "$Proxy");
		s = trimStacktraceStart(s, "com.norbevia.cm.indications.CMPerfIndications");
		s = trimStacktraceStart(s, "com.norbevia.cm.indications.CMPerfIndications");

		// We don't need the Tomcat parts - http server parts.
		s = trimStacktraceEnd(s, "org.apache.catalina");
		s = trimStacktraceEnd(s, "javax.servlet");
		
		String sRet = s;

		return sRet;
	}
	// sStack - the stacktrace text
	// sToTrim - a string marking the frame; everything up to the end of that frame is removed
	protected static String trimStacktraceStart(String sStack, String sToTrim)
	{
		String s = sStack;
		
		// If the marker is found, everything up to and including the first ')' after it is
		// removed, which ends that frame. For example, "at a.Log(X.java:1)\n\tat b.c(Y.java:2)"
		// with the marker "a.Log(" becomes "\n\tat b.c(Y.java:2)". If the marker or a following
		// ')' is missing, the text is returned unchanged.
		int i = s.indexOf(sToTrim);
		if ( i > -1 ) // we have the string - likely true
		{ 
			i = s.indexOf(")", i );
			if ( i > -1 ) // We have the rest of the line - also usually true
			{ 
				s = s.substring(i + 1 );
			}
		}
		
		return s;
	}
	// sStack - the stacktrace text
	// sToTrim - a string marking the frame; that frame and everything after it is removed
	protected static String trimStacktraceEnd(String sStack, String sToTrim)
	{
		String s = sStack;
		
		int i = s.indexOf(sToTrim);
		// A marker found at index 6 or earlier leaves the text unchanged.
		if ( i > 6 ) // we have the string - likely true
		{ 
			// "at " is 3 characters.  We assume something like: at org.apache.catalina.core.ApplicationFilterCh...
			s = s.substring(0, i - 5 );
		}
		
		return s;
	}

	// Given a stacktrace - like the one we get from getStacktraceText_Complete,
	// return the method name of the first entry.
	protected static String getStacktraceTopMethod(String sStacktrace )
	{
		String sRet = null;

		if ( sStacktrace != null )
		{
			// Returns the fully qualified method of the first frame. For example, "at
			// com.x.Foo.bar(Foo.java:10)" gives "com.x.Foo.bar". Without an "at " or a following
			// '(' the result is null.
			int nIdx_Start = sStacktrace.indexOf("at ");
			if ( nIdx_Start > -1 )
			{
				// Checks the fourth character of the whole text, not the one after the match, so
				// the extra step applies when the text starts with "at" followed by two spaces.
				if ( sStacktrace.charAt(3) == ' ' )
					nIdx_Start++;	// If we have "at " or "at  !
				
				int nIdx_End = sStacktrace.indexOf("(", nIdx_Start);

				if ( nIdx_End > -1 )
				{
					sRet = sStacktrace.substring(nIdx_Start + 3, nIdx_End);
				}
			}
		}
		return sRet;
	}

	
	public static String getStacktraceText_Complete()
	{
		Exception ex = new Exception();
		return getStacktraceText_Complete(ex);
	}

	public static String getStacktraceText_Complete(Throwable t)
	{
		String s = null;
		// A null Throwable gives null rather than empty text.
		if (t!=null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
			PrintStream ps = new PrintStream(baos);
			t.printStackTrace(ps);
			s = baos.toString();
		}
		return s;		
	}
	
	@Override
	public void audit_Message_FreeFormText (String sMsgCode, NameValuePair[] listParms, int level, String sCategory, String sObjType, String sObjPath, String sStatus, String[] sErrors )
	{
		// A null code logs nothing. The caller's sCategory is passed in audit's operation
		// position, and the logger category is "Audit.CM" unless the execution context supplies
		// another.
		if (sMsgCode==null) return;
		
		String sMsgText = CMError.getMessage(sMsgCode, listParms, null);

		audit(true, "Audit.CM", level, sCategory, sMsgText, sObjType, sObjPath, sStatus, sErrors );
	}

    public void Audit_Message (String sMsgText ) 
    {
    	// Logged at 50000 as an audit-access message that carries only the text, with no code, so
    	// the <parameters> XML has msgText, msgLocation and any requester.
    	audit_Fmt1 (true, "Audit.CM", 50000, null, null, null, null, null, null, sMsgText, null, null, null );
    }
    public void Audit_Request (String sReq ) 
    {
    	// A null category lets audit use the context or default category; the "Request" operation
    	// adds ".Request" to it.
    	audit_Fmt4(null, "Request", sReq, null, null, null, null);
    }
    public void Audit_Response (String sResp ) 
    {
    	// "Response" also adds ".Request" to the category, so requests and responses share one
    	// logger.
    	audit_Fmt4(null, "Response", sResp, null, null, null, null);
    }
	public void Audit_Info (String sMsgCode, NameValuePair[] listParms, String sCategory )
	{
		if (sMsgCode==null) return;
	
		String sMsgText = CMError.getMessage(sMsgCode, listParms, null);
		// As in audit_Message_FreeFormText, sCategory fills the operation position. The object
		// type is fixed and the object path is empty, and the message text is sent as raw log
		// data, not as XML parameters.
		audit(true,"Audit.CM", CMIndications.IPF_LEVEL_INFO, sCategory, sMsgText, "ContentManagerService", "", "Info", null );
	}
	public void Audit_Warning (String sMsgCode, NameValuePair[] listParms, String sCategory )
	{
		if (sMsgCode==null) return;
		
		String sMsgText = CMError.getMessage(sMsgCode, listParms, null);
		audit(true,"Audit.CM", CMIndications.IPF_LEVEL_WARN, sCategory, sMsgText,  "ContentManagerService", "", "Warning", null );
	}
    /**
     * Registered by initialize with LogIPFControl; each notification only calls reconfigure, which
     * refreshes the global booleans.
     */
    protected class ConfigObserver implements Observer
    {
        @Override
        public void update (Observable o, Object arg)
        {
        	reconfigure ();
        }
    }
	
	@Override
	public void log(Throwable ex) {
		// Audits under "Audit.CM" at 50000 as "Warning" with no operation, type, path or error
		// details.
		log (ex, "Audit.CM", 50000, null, null, null, "Warning", false );
	}
	@Override
	public void log(Throwable ex, String sCategory, int nLevel, String sOperation, String sObjectType, String sObjectPath, String sStatus, boolean putErrorDetails ) 
	{
	    String sMsgText = null;
	    int ErrorLevel = nLevel;
	    String[] vErrorMessages = null;

	    if ( ex instanceof CMException )
	    {
	        CMException cmex = (CMException)ex;
	        sMsgText = cmex.getFullMessageSys();    // include code and CM code
	        // A CMException's own ErrorLevel replaces the nLevel argument, so the caller's level
	        // only applies to other Throwables.
	        ErrorLevel = cmex.ErrorLevel;
	        // With putErrorDetails set, the short text is added as an error message. For a
	        // CMException it is the system message without the code; for other Throwables it is
	        // getMessage.
	        if (putErrorDetails)
	        	vErrorMessages = new String[]{cmex.getFullMessageSys(false) /*exclude code*/};
	    } else
	    {
	        String sStackTrace = CMIndications.getStacktraceText_Complete(ex);
	        sMsgText = ex.getMessage() + CMConstants.NEW_LINE_SEPERATOR + sStackTrace;
	        if (putErrorDetails) {
	        	vErrorMessages = new String[] { ex.getMessage() };
	        }
	    }
	    audit (true, sCategory, ErrorLevel, sOperation, sMsgText, sObjectType, sObjectPath, sStatus, vErrorMessages );
	}
	
	@Override
	public void audit_Fmt1(boolean bAuditAccess, 
                    String sCategory,
                    int nLevel, 
                    String sOperation,
                    String sObjectType,
                    String sObjectPath,
                    String sStatus,            // "Success"
                    String[] vErrorMessages,   // null if don't have any
                    String sMsgCode,           // CAM ID w/Code "CM-DEP-0001"
                    String sMsgText,           // English message
                    String sRequest,           // passed in for Audit log of Warning or Error
                    String sRequester,	// Admin console, Studio, etc
                    NameValuePair[] listExceptionParms )
    {
		PERF_IN_IPF.start();
		
        // An explicit text wins; the code is only resolved to text when no text was given.
        if (    ( sMsgCode != null ) &&
                ( sMsgText == null )
           )
        {
            sMsgText = CMError.getMessage(sMsgCode, listExceptionParms, null);
        }
        if (sRequester == null)
            sRequester = DiagnosticsContext.get().get(DiagnosticsContext.Param.REQUESTER);
        
        StringBuffer sbLogDataXML = new StringBuffer();
        
        // If we have some parts of message, write them all out       
        if (    (    sMsgCode != null || 
                     sMsgText != null || 
               (( listExceptionParms != null ) && ( listExceptionParms.length > 0 )) 
               )
                
           )
        {
            sbLogDataXML.append( "<parameters>" );
    
            if ( sMsgCode != null )
            {
                // Values are wrapped in CDATA so message text and request XML can contain markup
                // without escaping.
                sbLogDataXML.append( "<item name=\"msgCode\"><![CDATA[" );
                sbLogDataXML.append( sMsgCode );
                sbLogDataXML.append( "]]></item>" );
            }
            
            if ( sMsgText != null )
            {
                sbLogDataXML.append( "<item name=\"msgText\"><![CDATA[" );
                sbLogDataXML.append( sMsgText );
                sbLogDataXML.append( "]]></item>" );
            }
            
            if ( sRequest != null )
            {
                sbLogDataXML.append( "<item name=\"request\"><![CDATA[" );
                sbLogDataXML.append( sRequest );
                sbLogDataXML.append( "]]></item>" );
            }

            if ( sRequester != null )
            {
                sbLogDataXML.append( "<item name=\"requester\"><![CDATA[" );
                sbLogDataXML.append( sRequester );
                sbLogDataXML.append( "]]></item>" );
            }
            
            // Captures a fresh stack and reads its first remaining frame after trimming, which
            // names the code that asked for the audit as msgLocation.
            String sTrimmedStackTrace = CMIndications.trimStacktrace(CMIndications.getStacktraceText_Complete());
            String sTopMethod = CMIndications.getStacktraceTopMethod( sTrimmedStackTrace );
            if ( sTopMethod != null ) 
            {
                sbLogDataXML.append( "<item name=\"msgLocation\"><![CDATA[" );
                sbLogDataXML.append( sTopMethod );
                sbLogDataXML.append( "]]></item>" );

            }
            
            // Load exception parms and any level-3-parms into the string buffer
            _writeParmsToSB( listExceptionParms, sbLogDataXML);
            
            // Level-3 parameters held in the execution context are added only for warning-level
            // audits on threads that have a context.
            if ( nLevel == CMIndications.IPF_LEVEL_WARN && CMExecutionContext.hasContext() )	// 30000=WARNING
            {	
            	CMExecutionContext ctx = CMExecutionContext.get();
                ArrayList<CMException.Parm> vAL = ctx.getLevel3Parms();
                _writeParmsToSB( vAL, sbLogDataXML);           	
            }
    
            sbLogDataXML.append( "</parameters>" );
        }

        audit (bAuditAccess, sCategory, nLevel, sOperation, sbLogDataXML.toString(), sObjectType, sObjectPath, sStatus, vErrorMessages);

        PERF_IN_IPF.stop();
    }

    @Override
    public void audit_Fmt4(
                    String sCategory,
            String sOperation,	// must be "Request" or "Response"
                    String sMessageBody,
                    String sObjectType,
                    String sObjectPath,
                    String sStatus,
                    String[] vErrorMessages )
    {
		PERF_IN_IPF.start();
		
        // The XML declaration is removed from the body so it can be placed inside the wrapper
        // element.
        sMessageBody = CMXMLUtils.removeXMLTag(sMessageBody);
        StringBuffer sbLogDataXML = new StringBuffer();
        
        // Put it in meaningful tags
        sbLogDataXML.append(( sOperation.equals("Request") ? "<request>" : "<response>" ) );
        sbLogDataXML.append( sMessageBody );
        sbLogDataXML.append(( sOperation.equals("Request") ? "</request>" : "</response>" ) );
        
        // logged at INFO level (20000)
        audit (false, sCategory, CMIndications.IPF_LEVEL_INFO, sOperation, sbLogDataXML.toString(), sObjectType, sObjectPath, sStatus, vErrorMessages );

        PERF_IN_IPF.stop();
    }
    
    protected void _writeParmsToSB( NameValuePair[] listExceptionParms , 
            StringBuffer sb)
    {
        // A null or empty array writes nothing; each pair becomes one <item> element in array
        // order.
        if ( ( listExceptionParms != null ) &&
                ( listExceptionParms.length > 0 )
           )
        {
            int nIdx = 0;
                    
            for ( nIdx = 0; nIdx < listExceptionParms.length; nIdx++ )
            {
                NameValuePair parm = listExceptionParms[nIdx];
                String sKey = parm.getName();
                String sValue = parm.getValue();
                
                _writeParmToSB(sKey, sValue, sb);                    
            }
        }            
    }

    protected void _writeParmsToSB( ArrayList<CMException.Parm> arrayExceptionParms , 
            StringBuffer sb)
    {
        if ( ( arrayExceptionParms != null ) &&
                ( arrayExceptionParms.size() > 0 )
           )
        {
            int nIdx = 0;
                    
            for ( nIdx = 0; nIdx < arrayExceptionParms.size(); nIdx++ )
            {
            	Object obj = arrayExceptionParms.get(nIdx);
            	// Only entries that are NameValuePair instances are written; other parameter types
            	// in the list are skipped.
            	if ( obj instanceof NameValuePair)
            	{
                	NameValuePair parm = (NameValuePair) obj;
                	
	                String sKey = parm.getName();
	                String sValue = parm.getValue();
	                
	                _writeParmToSB(sKey, sValue, sb);                    
            	}	// else - not a name-value pair, skipped
            }
        }            
    }

    protected void _writeParmToSB (String sKey, String sValue, StringBuffer sb)
    {
        // The key is written as a raw attribute value without escaping; only the value is
        // protected by CDATA.
        sb.append( "<item name=\"" );
        sb.append( sKey );
        sb.append( "\"><![CDATA[" );              
        sb.append( sValue );
        sb.append( "]]></item>" );                   
    }
    
    /**
     * Messages are appended as raw text between <message> tags, with no escaping or CDATA.
     */
    void _writeMsgsToSB( String[] listMessages , 
            StringBuffer sb)
    {
        if ( listMessages != null && listMessages.length > 0  )
        {
        	int nIdx = 0;
        			
        	for ( nIdx = 0; nIdx < listMessages.length; nIdx++ )
        	{
                String sMsg = listMessages[nIdx];
                sb.append( "<message>" );
                sb.append( sMsg );
                sb.append( "</message>" );                    
        	}
        }            
    }

    void _writeMsgsToSB( ArrayList<String> vMsgs , 
            StringBuffer sb)
    {
        if ( vMsgs != null && vMsgs.size() > 0  )
        {
        	int nIdx = 0;
        			
        	for ( nIdx = 0; nIdx < vMsgs.size(); nIdx++ )
        	{
        		Object obj = vMsgs.get(nIdx);
        		// Non-String entries are skipped.
        		if ( obj instanceof String )
        		{
                    String sMsg = (String)obj;
                    sb.append( "<message>" );
                    sb.append( sMsg );
                    sb.append( "</message>" );                    
        		} 
        	}
        }            
    }
	
	/* This is the routine that performs the IPF logging of the audit indication. 
	 */
	@Override
	public void audit (	boolean bAuditAccess,
						String sCategory,
						int nLevel,
						String sOperation,
						String sLogDataXML,
						String sObjectType,
						String sObjectPath,
						String sStatus,
						String[] vErrorMessages)
	{
		// Before initialize the message is printed to stderr with its category and dropped.
		if (isInitialized() == false)
		{
			System.err.println("[com.norbevia.cm.indications.CMIndications._Audit]: Not initialized. Cannot log audit message: "
					+ sCategory + " " + sLogDataXML);
			return;
		}
		try {

			// When the thread has an execution context, its IPF category replaces the category
			// argument, even when the caller passed one.
			if ( CMExecutionContext.hasContext() )
	        {
	            CMExecutionContext ctx = CMExecutionContext.get();
	            sCategory = ctx.getIPFCategory();
	        }
			
		    if (sCategory == null)
		        sCategory = CMIndications.g_sDefaultIPFCategory;
		    // A category is still required after the default is applied, and its absence is
		    // reported through the catch below.
		    if (sCategory == null)
		    	throw new Exception("CM indications.  No category set");
		    
		    if (    sOperation != null &&
		            ( 
		              sOperation.equals("Request") ||
		              sOperation.equals("Response")
		            )
		       )
		    {
		        // For example, a context category "Audit.CM" with operation "Response" is logged
		        // to "Audit.CM.Request".
		        sCategory += ".Request";
		    }

			LogAuditIndication ind = null;
			// Component ID is CM.
			String sCompID = "CM";

			// The indication class also selects the logger, so access and plain audits in one
			// category use separate cached loggers.
			if ( bAuditAccess )
				ind = new LogAuditAccessIndication(sCompID, CMIndications.g_nBuildNumber_);
			else
				ind = new LogAuditIndication(sCompID, CMIndications.g_nBuildNumber_);

			LogTypedLogger logger = _getLogger(sCategory, ind.getClass());

			if ( logger == null )
			{
			    throw new Exception ("CM indications.  Could not load logger for category \'" + 
											sCategory + "\'" +
											" and class \'" + ind.getClass().getName() + "\'" );
			}

			// Everything below, including the context lookups, runs only when the logger accepts
			// this level.
			if ( true == logger.isEnabled(nLevel) )
			{
			    // Missing operation, object type and path are taken from the execution context.
			    boolean hasContext = false;
			    // Each of operation, object type and object path that was passed as null is filled
			    // from the context, and only these null ones.
			    if (hasContext = CMExecutionContext.hasContext())
	            {
	                CMExecutionContext ctx = CMExecutionContext.get();
	                
	                if (sOperation == null)
	                    sOperation = ctx.getIPFOperation();
	                    
	                    if (sObjectType == null)
	                        sObjectType = ctx.getIPFObjectType();
	                        if (sObjectPath == null)
	                            sObjectPath = ctx.getIPFObjectPath();
	            }

			    if (sOperation == null)
			        sOperation = CMIndications.g_sDefaultIPFOperation;

				if (hasContext)
	            {
	                CMExecutionContext ctx = CMExecutionContext.get();

		            String sSessionID = ctx.getSessionContext();
		            if ( sSessionID != null && sSessionID.equals("") )
		                sSessionID = ctx.getServiceId();
		            if ( sSessionID != null )
						ind.setSessionID(sSessionID.trim());  

					String requestId = ctx.getRequestContext().trim();
					// An empty request ID is replaced by a single space.
					if (requestId.length() == 0)
						requestId = " ";
					ind.setRequestID(requestId);
					ind.setStepID (ctx.getStepContext());	
					
					long ctxTimestamp = ctx.getIPFTimestamp();
					// A timestamp of 0 in the context means none was set, so the indication keeps
					// its own time.
					if (ctxTimestamp!=0)
						ind.setTime(ctx.getIPFTimestamp());
	            }

				ind.setLevel(nLevel);

				ind.setOperation(sOperation);

				ind.setLogData(sLogDataXML);
				
				if ( bAuditAccess )
				{
					LogAuditAccessIndication accind = (LogAuditAccessIndication)ind;

					accind.setObjectPath(sObjectPath);
					accind.setObjectType(sObjectType);
					// A null status defaults to the success status, so callers only pass a status
					// for other outcomes.
					accind.setStatus(sStatus == null ? LogAuditAccessIndication.STATUS_SUCCESS : sStatus);

					StringBuffer sb = new StringBuffer();
					ArrayList<String> vMsgs = null;
					
					// Level-3 messages from the context are added only to warning-level audits.
					if (    hasContext && 
					        ((LogAuditIndication)accind).getLevel() == CMIndications.IPF_LEVEL_WARN
				       )
                    {
					    CMExecutionContext ctx = CMExecutionContext.get();

	                    vMsgs = ctx.getLevel3Messages();
                    }
					
					if (    (    vErrorMessages != null &&
  						         vErrorMessages.length > 0
						    ) ||
                            (    vMsgs != null &&
                                 vMsgs.size() > 0
         	                )
					   )
					{
						sb.append( "<messages>" );
						_writeMsgsToSB(vErrorMessages, sb);
                        if (vMsgs != null)
    						_writeMsgsToSB(vMsgs, sb);					
						sb.append( "</messages>" );
					}

					// Set even when there are no messages, in which case the error message is an
					// empty string.
					accind.setErrorMessage(sb.toString());
				}
				
				if (hasContext)
	            {
	                CMExecutionContext ctx = CMExecutionContext.get();
	                // Records on the context that an audit for this level was sent.
	                ctx.setAuditIndicationSentForLevel(ind.getLevel(), true);
	            }

				_logToIPF (logger, (LogIndication)ind);
			}
		} catch (Throwable ex) // catches Errors as well
		{
			// Like _CMTraceText, any Throwable is printed to stdout with the data and category and
			// is not passed on to the caller.
			System.out.println("*** CM indications threw an exception: \'" + ex.toString() + "\r\n" + 
					"***    while logging message: \'" + sLogDataXML + "\'\r\n" +
					"***    to category: \'" + sCategory + "\'");
			ex.printStackTrace(System.out);
		}
	}
	

    void _logToIPF (LogTypedLogger logger, LogIndication indication )
    {
    	// Audit always counts as outside CM, so its log call is timed by PERF_IN_IPF_OUTSIDE_CM.
    	_logToIPF(logger, indication, false);
    }
    
	static void _logToIPF (LogTypedLogger logger, LogIndication indication, boolean bInsideCMIndication )
	{
		// The start and the stop test the same flag, so the outside-CM timer is always either
		// started and stopped, or left alone.
		if ( bInsideCMIndication == false )
		{
			PERF_IN_IPF_OUTSIDE_CM.start();
		}
		
	    logger.log(indication);

		if ( bInsideCMIndication == false )
		{
			PERF_IN_IPF_OUTSIDE_CM.stop();
		}
	}

	public void _DEBUG_ReportInactiveCategory(LogTypedLogger tl, int nLevel)
	{
			// Prints the logger name, the level and a full stacktrace to stdout.
			System.out.println("CM Indication on inactive category " + tl.getName() + " Level=" + nLevel ); 
			System.out.println(" STACKTRACE: " + IPFLoggingSystem.getStacktraceText_Complete());
	}
}
