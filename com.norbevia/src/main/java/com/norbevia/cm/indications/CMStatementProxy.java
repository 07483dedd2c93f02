/*
 * Wraps a JDBC Statement or PreparedStatement as a dynamic-proxy invocation handler that forwards
 * every call to the wrapped object and adds tracing, session logging, performance counters and
 * timing around it. invoke classifies each method name through a static name-to-id table.
 * Parameter setters are recorded into a per-instance list. Execute calls are logged with the SQL
 * text and those recorded parameters, then timed, and close calls are logged too. The SQL text
 * comes from setStatement or from the first String argument of executeQuery/executeUpdate.
 */
package com.norbevia.cm.indications;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.util.CMPerfAlarm;
import com.norbevia.perfMonitor.PerfCategory;
import com.norbevia.perfMonitor.PerfContext;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A proxy to PreparedStatement and Statement
 * 
 */
public class CMStatementProxy extends CMIndicationsProxyBase implements InvocationHandler {
	/**
	 * Once set, this is kept: invoke only captures SQL from executeQuery/executeUpdate while this
	 * is still null, so later calls with different SQL still log the first text.
	 */
	private String sStatement_ = null; // the SQL statement
	/**
	 * Identity hash codes rendered as strings, used only to correlate log and trace entries; the
	 * connection ID stays null if getConnection throws.
	 */
	private String connectionID_;
	private String statementID_;
	private static boolean g_bInit = false;

	private static final PerfCategory PERF_TRACE_JDBC = PerfMonitor
	  .getCategory("TRACE!com.norbevia.cm.JDBC.SQL", "", 5) ;
	/**
	 * Thread-local timer started around every delegated call; its stop value is treated as
	 * milliseconds by invoke.
	 */
	private static final PerfTimer PERF_IN_DBMS = PerfMonitor.getThreadLocalTimer(
		"com.norbevia.cm.function.inDBMS", "The count and the time spent in DBMS", 5);


	/**
	 * Type tags for recorded parameters, rendered as text by ParmInfo.getTypeString.
	 */
	final int TYPE_UNKNOWN = 1;
	final int TYPE_INT = 2;
	final int TYPE_OBJECT = 3;
	final int TYPE_TIMESTAMP = 4;
	final int TYPE_BYTES = 5;
	final int TYPE_BOOLEAN = 6;
	final int TYPE_SHORT = 7;
	final int TYPE_NULL = 8;
	final int TYPE_STRING = 9;
	final int TYPE_BINARY_STREAM = 10;
	final int TYPE_DOUBLE = 11;
	final int TYPE_FLOAT = 12;

	private static final int METHOD_UNKNOWN = 0;
	private static final int METHOD_EXECUTEUPDATE = 1;
	private static final int METHOD_EXECUTEQUERY = 2;
	private static final int METHOD_EXECUTEBATCH = 3;
	private static final int METHOD_EXECUTE = 4;
	private static final int METHOD_SET = 5;
	private static final int METHOD_CLOSE = 6;
	private static final int METHOD_ADDBATCH = 7;
	private static final int METHOD_CLEARPARAMETERS = 8;

	/**
	 * Exact-name lookup; the "set" entry matches only a method literally named set, so the other
	 * setters are classified by prefix in getMethodID.
	 */
	private static Hashtable methodIds_ = new Hashtable();

	static {
		methodIds_.put("executeUpdate", new Integer(METHOD_EXECUTEUPDATE));
		methodIds_.put("executeQuery", new Integer(METHOD_EXECUTEQUERY));
		methodIds_.put("executeBatch", new Integer(METHOD_EXECUTEBATCH));
		methodIds_.put("execute", new Integer(METHOD_EXECUTE));
		methodIds_.put("set", new Integer(METHOD_SET));
		methodIds_.put("close", new Integer(METHOD_CLOSE));
		methodIds_.put("addBatch", new Integer(METHOD_ADDBATCH));
		methodIds_.put("clearParameters",new Integer(METHOD_CLEARPARAMETERS));
	}

	/**
	 * One recorded setter call: parameter index, type tag and the value's toString text.
	 */
	class ParmInfo {
		public int nIdx_ = -1;
		public int nType_ = TYPE_UNKNOWN;
		public String sValue_ = null;
		/**
		 * Returns null for a tag outside the table, which getParametersForLogs then appends as the
		 * text "null".
		 */
		String getTypeString(){
			String s = null;
			switch(nType_){
			case  TYPE_UNKNOWN:	
					s = "UNKNOWN"; 
					break;
			case TYPE_INT:		
					s = "INT"; 
					break;
			case TYPE_OBJECT:	
					s = "OBJECT"; 
					break;
			case TYPE_TIMESTAMP:
					s = "TIMESTAMP"; 
					break;
			case TYPE_BYTES:	
					s = "BYTES"; 
					break;
			case TYPE_BOOLEAN:	
					s = "BOOLEAN"; 
					break;
			case TYPE_SHORT:	
					s = "SHORT"; 
					break;
			case TYPE_NULL:		
					s = "NULL";    
					break;
			case TYPE_STRING:	
					s = "STRING";    
					break;
			case TYPE_BINARY_STREAM:	
					s = "BINARY_STREAM"; 
					break;
			case TYPE_DOUBLE:	
					s = "DOUBLE"; 
					break;
			case TYPE_FLOAT:	
					s = "FLOAT";
					break;
			default:
				 break;
			} 
			return s;
		}
	}

	/**
	 * Recorded parameters in call order; setting the same index twice keeps both entries, and both
	 * are logged.
	 */
	private Vector vParms = new Vector();

	public CMStatementProxy(Object o) {
		super(o);
		if (!g_bInit)
			init();
		delegate = o;
		statementID_ = Integer.toString(System.identityHashCode(o));
		try {
			connectionID_ = Integer.toString(System.identityHashCode(((Statement) o).getConnection()));
		} catch (SQLException ex) {
			// ignore
		}
	}

	private void init() {

		// do initialization
		g_bInit = true;
	}

	/**
	 * True when any tracing, logging, benchmarking, SQL alarm or timeout feature is active,
	 * letting callers skip creating this proxy otherwise.
	 */
	public static boolean isRequired() {
		return CMIndicationGlobals.bDbConnection_CreateStatementProxies ||
				CMSessionLogging.isLoggingSQL() ||
				(AdvancedSettings.CMSERVERBENCHMARKING && PerfContext.get().isRecording()) ||
				PERF_TRACE_JDBC.isEnabled() ||
				AdvancedSettings.CMSQL_PERFALARM_THRESHOLD > 0 ||
				AdvancedSettings.ENABLEMAXEXECUTIONTIMEOUT;
	}

	/**
	 * Example: "setString" is not in the table but starts with "set", giving METHOD_SET;
	 * "executeLargeUpdate" is neither, giving METHOD_UNKNOWN, so it is not treated as an execute.
	 */
	private int getMethodID(String sMethName) {
		int methId = METHOD_UNKNOWN;
		Integer id = (Integer) methodIds_.get(sMethName);
		if (id == null) {
			if (sMethName.startsWith("set")) {
				methId = METHOD_SET;
			}
		} else {
			methId = id.intValue();
		}
		return methId;
	}

	public Object invoke(Object proxy, Method meth, Object[] args)
		throws Throwable {
		// Runs before anything else, so a cancelled or timed-out context throws before the
		// database is touched.
		CMExecutionContext.checkCancelOrTimeOut();
		boolean bIsExecute = false;
		try {
			PerfTimer timer = PerfContext.get().getTimer(CMStatementProxy.class, meth);
			PerfTimer timerSQL = null;
			Object oReturn = null;

			String sMethName = null;
			sMethName = meth.getName();
			
			int methId = getMethodID(sMethName);
			if (methId == METHOD_EXECUTEUPDATE
					|| methId == METHOD_EXECUTEQUERY
					|| methId == METHOD_EXECUTE
					|| methId == METHOD_EXECUTEBATCH) {
				// Only executeQuery/executeUpdate supply SQL here; execute(String) and
				// executeBatch rely on SQL set earlier.
				bIsExecute = true;
				// get the sql 
				if ((methId == METHOD_EXECUTEQUERY || methId == METHOD_EXECUTEUPDATE)
					&& sStatement_ == null
					&& args.length > 0
					&& args[0] instanceof String)
					sStatement_ = (String) args[0];
			}

			// trace the statement
			if (bIsExecute) {
				if (CMIndicationGlobals.bDbConnection_TraceSQLStatements) {
					logExecute(proxy, meth, args);
				}

				String sessionLogSQL = sStatement_;

				// Logged before the delegate call, so the parameters recorded since the last
				// execute are included.
				CMSessionLogging.logSQLStart(sessionLogSQL, getParametersForLogs(),
					connectionID_, statementID_);

			} else if(methId == METHOD_SET){ // remember the parms
				saveParameter(proxy, meth, args);
			} else if(methId == METHOD_CLOSE) {
				if(CMIndicationGlobals.bDbConnection_TraceSQLStatements) {
					CMIndications.CMTrace("cmSQLExecute",
					  new CMException.Parm[] {
						new CMException.Parm("SQL", "close"),
						new CMException.Parm("ConID", connectionID_),
						new CMException.Parm("StmtID", statementID_),
					  });
				}

				CMSessionLogging.logSQLStart("close", getParametersForLogs(),
					connectionID_, statementID_);
			}


			if (bIsExecute) {
				// count the call to the DBMS engine
				CMPerfIndications.StartCounter(
					CMPerfIndications.CTR_PERF_CM_STORE_SQL_CALL, null, meth.getName());
			}

			// Started for every call, not just executes, so setters and getters also count toward
			// time in the DBMS.
			PERF_IN_DBMS.start();

			if (AdvancedSettings.CMSERVERBENCHMARKING) {
				timer.start();
			}

			if (bIsExecute && PERF_TRACE_JDBC.isEnabled()) {
				// One timer per distinct SQL text; unknown SQL yields a name ending in
				// "statement=null".
				timerSQL = PerfMonitor.getTimer(PERF_TRACE_JDBC.getName() + ".statement="+sStatement_);
				timerSQL.start();
			}
            // Actually call the delegate's method
			oReturn = meth.invoke(delegate, args);

			if
			( AdvancedSettings.CMSERVERBENCHMARKING) {
				timer.stop();
			}

			if (bIsExecute && timerSQL != null)
				timerSQL.stop();

			// This stop value is what the session log and the performance alarm below receive as
			// the call's duration.
			long nOpDuration_millisec = PERF_IN_DBMS.stop();

			if (bIsExecute || methId ==  METHOD_CLOSE) {
				// Example: a 7 ms call is reported as 7,000,000 ns.
				long nOpDuration_nanosec = nOpDuration_millisec*1000000; 
				CMSessionLogging.logSQLFinish(nOpDuration_nanosec, connectionID_,
					statementID_);
				if (bIsExecute) {
					// Cleared only after a successful execute, so the next execution logs just its
					// own parameters; if the delegate throws, the old ones remain.
					vParms.clear();
					//Time is in millisec
					if (AdvancedSettings.CMSQL_PERFALARM_THRESHOLD > 0) {
						// Passes the duration, threshold and call arguments to CMPerfAlarm.
						CMPerfAlarm.alarmMillisDurationArgs(nOpDuration_millisec,
								AdvancedSettings.CMSQL_PERFALARM_THRESHOLD,
								"SQL", meth.getName(), args);
					}
				}
			}
			// Result sets are wrapped in a detailed proxy, except when the DBMS is Oracle
			if (oReturn instanceof ResultSet && CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE && CMPerfProxy.isDetailedRequired()) {
				// Result sets are wrapped so their own calls are measured too.
				CMResultSetProxy handler = new CMResultSetProxy(oReturn, "CM.JDBC.resultSet");
                oReturn = handler.makeProxy(ResultSet.class);
			}
			return oReturn;
		} catch (InvocationTargetException ex) {
			//
			// Throw the actual exception, not the wrapper
			//
			throw ex.getTargetException();
		}
		finally {
			// Runs even when the delegate throws, pairing the StopCounter with the StartCounter
			// above.
			if (bIsExecute) {
				String sContext = null;
				if (CMPerfIndications.CounterEnabled(CMPerfIndications.CTR_PERF_CM_STORE_SQL_CALL)) {
					// The XML context is built only when the counter is enabled and stays empty
					// when no SQL is known.
					StringBuffer sb = new StringBuffer(400);
					if (sStatement_ != null) {
						sb.append("<SQLStatement><![CDATA[");
						sb.append(sStatement_);
						sb.append("]]></SQLStatement>");  //XML
						sb.append(getParametersForLogs());  //XML
					}
					sContext = sb.toString();
				}
				// count the call to the DBMS engine
                CMPerfIndications.StopCounter(
                        CMPerfIndications.CTR_PERF_CM_STORE_SQL_CALL, sContext);
			}
		}
	}

	/**
	 * @param sql The SQL statement to set.
	 */
	public void setStatement(String sql) {
		// Lets the creator supply SQL for prepared statements, whose execute calls carry no SQL
		// argument.
		sStatement_ = sql;
	}

	/**
	 * Needs an Integer index in args[0] and a non-null args[1]; otherwise the exception is
	 * swallowed and nothing is recorded, as with setString(2, null).
	 */
	private void saveParameter(Object proxy, Method meth, Object[] args) {
		ParmInfo pi = new ParmInfo();
		try {
			String sMethName = meth.getName();
			// Setters addressed by a column label (a String first argument) fail this cast and are
			// skipped.
			pi.nIdx_ = ((Integer) args[0]).intValue();

			// note for now we are just handling the common types
			if (sMethName.equals("setInt")) {
				pi.nType_ = TYPE_INT;
			} else if (sMethName.equals("setObject")) {
				pi.nType_ = TYPE_OBJECT;
			} else if (sMethName.equals("setTimestamp")) {
				pi.nType_ = TYPE_TIMESTAMP;
			} else  if (sMethName.equals("setBytes")) {
				pi.nType_ = TYPE_BYTES;
			} else if (sMethName.equals("setBoolean")) {
				pi.nType_ = TYPE_BOOLEAN;
			} else if (sMethName.equals("setShort")) {
				pi.nType_ = TYPE_SHORT;
			} else if (sMethName.equals("setNull")) {
				pi.nType_ = TYPE_NULL;
			} else if (sMethName.equals("setString")) {
				pi.nType_ = TYPE_STRING;
			} else if (sMethName.equals("setBinaryStream")) {
				pi.nType_ = TYPE_BINARY_STREAM;
			} else if (sMethName.equals( "setDouble")) {
				pi.nType_ = TYPE_DOUBLE;
			} else  if (sMethName.equals("setFloat")) {
				pi.nType_ = TYPE_FLOAT;
			}

			// For setNull(1, Types.INTEGER) the recorded value is the SQL type code's text, not a
			// data value.
			Object oValue = args[1];
			pi.sValue_ = oValue.toString();
			vParms.add(pi);
		} catch (Exception ex) {
		}
	}

	/**
	 * Renders each recorded parameter as an SQLParm XML element with index and type attributes, in
	 * call order, or returns an empty string if none were recorded.
	 */
	private String getParametersForLogs() {
		StringBuffer sb = new StringBuffer();
		if (null != vParms && 0 < vParms.size()) {
			Iterator it = vParms.iterator();
			while (it.hasNext()) {
				ParmInfo pi = (ParmInfo) it.next();
				sb.append("<SQLParm index=\"");
				sb.append(String.valueOf(pi.nIdx_));
				sb.append("\" type=\"");
				sb.append(pi.getTypeString());
				sb.append("\"><![CDATA[");
				// Example: a 1500-character value is cut to its first 1024 characters followed by
				// the truncation marker.
				if (null != pi.sValue_ && 1024 < pi.sValue_.length()) {
					sb.append(pi.sValue_.substring(0,1024));
					sb.append("...[value truncated to 1024 characters]");
				} else {
					sb.append(pi.sValue_);
				}
				sb.append("]]></SQLParm>");
			}
		}
		return sb.toString();
	}

	/**
	 * A non-null first argument overrides the stored SQL, so executeUpdate(sql, flags) traces its
	 * own text while a no-argument PreparedStatement execute traces the stored statement.
	 */
	private void logExecute(Object proxy, Method meth, Object[] args) {
		String sStmt = sStatement_;

		if (null != args && 0 < args.length && null != args[0]) {
			// the first parameter is the sql
			sStmt = args[0].toString();
		}

		// Parameters are appended only when parameter tracing is enabled as well as statement
		// tracing.
		if (CMIndicationGlobals.bDbConnection_TraceSQLParameters) {
			sStmt += getParametersForLogs();
		}

		CMIndications.CMTrace("cmSQLExecute",
			new CMException.Parm[] {
			new CMException.Parm("SQL", sStmt),
			new CMException.Parm("ConID", connectionID_),
			new CMException.Parm("StmtID", statementID_),
		});
	}
}
