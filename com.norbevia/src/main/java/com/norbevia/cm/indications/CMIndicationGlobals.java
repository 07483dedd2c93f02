package com.norbevia.cm.indications;

/**
 * Holds global trace and audit flags.
 * 
 * These boolean fields are initialized in setGlobalBooleans() and are used to:
 * 
 * - Quickly determine whether to do any debug work - Avoid string concatenation
 * if debug is not enabled
 * 
 */
public class CMIndicationGlobals {
	/**
	 * These fields are written only by setGlobalBooleans, and each is reset to false before its
	 * check, so calling it again reflects the current log levels.
	 */
	public static boolean bTR1_Error_isEnabled; // TR1 trace log
	public static boolean bCache_TraceCalls;
	public static boolean bTCH_Error_isEnabled; // TCH trace log

	public static boolean bDbConnection_CreateStatementProxies; // SQL
	// reporting
	public static boolean bDbConnection_TraceSQLStatements; // SQL reporting
	public static boolean bDbConnection_TraceSQLParameters; // SQL reporting

	public static boolean bRequestManager_TraceRequestStartFinish; // Requests
	// reporting
	public static boolean bRequestManager_TraceOperationPath; // Requests
	// reporting
	public static boolean bRequestManager_TraceRequestSoap; // SOAP requests
	public static boolean bRequestManager_TraceResponseSoap; // SOAP responses
	public static boolean bRequestManager_TraceInternalRequestSoap; // Internal
	// SOAP
	// requests

	public static boolean bRequestManager_TraceAllResponses; // All SOAP
	// responses
	public static boolean bRequestManager_AuditRequests; // Auditing
	public static boolean bRequestManager_LoggingSoap; // SOAP messages
	// are recorded
	public static boolean bRequestManager_TraceSAX; // records SAX events
	public static boolean bRequestManager_SomeAuditLevel3Enabled;
	/**
	 * Integer.MAX_VALUE until setGlobalBooleans reads the log level.
	 */
	public static int iRequestManager_TraceCAMFaultLevel = Integer.MAX_VALUE; // CAM
	// fault
	// reporting
	public static int iRequestManager_TraceSoapFaultLevel = Integer.MAX_VALUE; // SOAP
	// fault
	// reporting
	public static boolean bCMServlet_CMAPIRequests; // Incoming CMAPI requests

	public static boolean bSYS_Debug_isEnabled; // SYS debug
	public static boolean bSYS_Info_isEnabled; // SYS info
	public static boolean bSYS_Warn_isEnabled; // SYS warn
	public static boolean bSYS_Error_isEnabled; // SYS error
	public static boolean bSYS_Fatal_isEnabled; // SYS fatal

	public static boolean bDebugLogEnabled; // general debug log

	public static boolean bTempDebugLogEnabled; // temporary debug log

	public static boolean bLockManagerLogEnabled;
	public static boolean bLockManagerLogDebug;
	public static boolean bDEP_Info_isEnabled; // Deployment
	// trace log
	public static boolean bDEP_Warn_isEnabled; // Deployment
	// trace log
	public static boolean bDEP_Debug_isEnabled; // Deployment
	// trace log
	public static boolean bREP_Info_isEnabled; // Repository
	// trace log
	public static boolean bREP_Warn_isEnabled; // Repository
	// trace log
	public static boolean bREP_Debug_isEnabled; // Repository
	// trace log

	public static boolean bECMDebugLogEnabled; // ECM debug
												// log

	/**
	 * Sets global trace variables.
	 */
	public static void setGlobalBooleans() {
		bSYS_Debug_isEnabled = false;
		// Lower numbers are more detailed: 10000 is debug through 50000 fatal, so a level being
		// enabled at 10000 usually means the higher ones are too.
		if (CMIndications.logEnabled("Trace.CM.SYS", 10000))
			bSYS_Debug_isEnabled = true;

		bSYS_Info_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.SYS", 20000))
			bSYS_Info_isEnabled = true;

		bSYS_Warn_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.SYS", 30000))
			bSYS_Warn_isEnabled = true;

		bSYS_Error_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.SYS", 40000))
			bSYS_Error_isEnabled = true;

		bSYS_Fatal_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.SYS", 50000))
			bSYS_Fatal_isEnabled = true;

		bDebugLogEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.DBG.GNL", 10000))
			bDebugLogEnabled = true;

		bTempDebugLogEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.DBG.TMP", 10000))
			bTempDebugLogEnabled = true;

		bECMDebugLogEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.DBG.ECM", 10000))
			bECMDebugLogEnabled = true;

		// TR1 at 40000 enables cache call tracing

		bCache_TraceCalls = false;
		bTR1_Error_isEnabled = false;
		// One check sets both flags, so cache call tracing cannot be switched on apart from TR1
		// errors.
		if (CMIndications.logEnabled("Trace.CM.TR1", 40000)) {
			bCache_TraceCalls = true;
			bTR1_Error_isEnabled = true;
		}
		bTCH_Error_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.TCH", 40000))
			bTCH_Error_isEnabled = true;
		// SQL at 30000 traces statements,
		// SQL at 10000 also traces parameters
		bDbConnection_TraceSQLStatements = false;
		bDbConnection_TraceSQLParameters = false;
		// Parameters are traced only when statements are, because the 10000 check sits inside the
		// 30000 one.
		if (CMIndications.logEnabled("Trace.CM.SQL", 30000)) {
			bDbConnection_TraceSQLStatements = true;
			if (CMIndications.logEnabled("Trace.CM.SQL", 10000)) {
				bDbConnection_TraceSQLParameters = true;
			}
		}
		// Statement proxies are needed when SQL statements are traced
		bDbConnection_CreateStatementProxies = false;
		// Derived from the flag above, so it must stay after the SQL checks.
		if (bDbConnection_TraceSQLStatements) {
			bDbConnection_CreateStatementProxies = true;
		}
		// TR1 at 30000 traces start and finish of requests
		bRequestManager_TraceRequestStartFinish = false;
		if (CMIndications.logEnabled("Trace.CM.TR1", 30000)) {
			bRequestManager_TraceRequestStartFinish = true;
		}
		// TR1 at 30000 traces the operation path
		bRequestManager_TraceOperationPath = false;
		if (CMIndications.logEnabled("Trace.CM.TR1", 30000)) {
			bRequestManager_TraceOperationPath = true;
		}
		// TRQ at 20000 traces SOAP requests and responses
		bRequestManager_TraceRequestSoap = false;
		bRequestManager_TraceResponseSoap = false;
		if (CMIndications.logEnabled("Trace.CM.TRQ", 20000)) {
			bRequestManager_TraceRequestSoap = true;
			bRequestManager_TraceResponseSoap = true;
		}
		// TRQ at 10000 also traces internal requests and all responses
		bRequestManager_TraceInternalRequestSoap = false;
		bRequestManager_TraceAllResponses = false;
		if (CMIndications.logEnabled("Trace.CM.TRQ", 10000)) {
			bRequestManager_TraceInternalRequestSoap = true;
			bRequestManager_TraceAllResponses = true;
		}
		bRequestManager_AuditRequests = false;
		// Any of the three audit categories at 20000 turns on request auditing.
		if (CMIndications.logEnabled("Audit.Admin.CM", 20000)
				|| CMIndications.logEnabled("Audit.RTUsage.CM", 20000)
				|| CMIndications.logEnabled("Audit.Other.CM", 20000)) {
			bRequestManager_AuditRequests = true;
		}
		// auditing
		bRequestManager_SomeAuditLevel3Enabled = false;
		// Same three categories as above, checked at 30000.
		if (CMIndications.logEnabled("Audit.Admin.CM", 30000)
				|| CMIndications.logEnabled("Audit.RTUsage.CM", 30000)
				|| CMIndications.logEnabled("Audit.Other.CM", 30000)) {
			bRequestManager_SomeAuditLevel3Enabled = true;
		}
		// Log level of Trace.CM.ERR for SOAP fault reporting
		iRequestManager_TraceSoapFaultLevel = CMIndications
				.getLogLevel("Trace.CM.ERR");

		// Log level of Trace.CM.CAM for CAM fault reporting
		iRequestManager_TraceCAMFaultLevel = CMIndications
				.getLogLevel("Trace.CM.CAM");

		bRequestManager_LoggingSoap = false;
		// Must come after the SOAP trace and audit flags it reads; any one of them turns on SOAP
		// logging.
		if (bRequestManager_TraceRequestSoap
				|| bRequestManager_TraceInternalRequestSoap
				|| bRequestManager_TraceResponseSoap
				|| bRequestManager_AuditRequests) {
			bRequestManager_LoggingSoap = true;
		}
		bRequestManager_TraceSAX = false;
		// Unlike the other checks, this one passes no level.
		if (CMIndications.logEnabled("Trace.CM.DBG.SAX"))
			bRequestManager_TraceSAX = true;
		bCMServlet_CMAPIRequests = false;
		if (CMIndications.logEnabled("Trace.CM.TIN", 40000))
			bCMServlet_CMAPIRequests = true;
		bLockManagerLogEnabled = false;
		bLockManagerLogDebug = false;
		if (CMIndications.logEnabled("Trace.CM.TLM", 10000))
			bLockManagerLogDebug = true;

		// Any level from 10000 to 50000 turns on lock manager logging; only 10000 also sets the
		// debug flag.
		if (CMIndications.logEnabled("Trace.CM.TLM", 10000)
				|| CMIndications.logEnabled("Trace.CM.TLM", 20000)
				|| CMIndications.logEnabled("Trace.CM.TLM", 30000)
				|| CMIndications.logEnabled("Trace.CM.TLM", 40000)
				|| CMIndications.logEnabled("Trace.CM.TLM", 50000)) {
			bLockManagerLogEnabled = true;
		}

		bDEP_Debug_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.DEP", 10000))
			bDEP_Debug_isEnabled = true;

		bDEP_Info_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.DEP", 20000))
			bDEP_Info_isEnabled = true;

		bDEP_Warn_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.DEP", 30000))
			bDEP_Warn_isEnabled = true;

		bREP_Debug_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.REP", 10000))
			bREP_Debug_isEnabled = true;

		bREP_Info_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.REP", 20000))
			bREP_Info_isEnabled = true;

		bREP_Warn_isEnabled = false;
		if (CMIndications.logEnabled("Trace.CM.REP", 30000))
			bREP_Warn_isEnabled = true;

	}

}
