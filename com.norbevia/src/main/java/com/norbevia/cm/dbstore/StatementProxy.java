/*
 * Wraps a JDBC statement handed to the superclass and brackets every execute, executeQuery,
 * executeUpdate, executeBatch and close call with startExecute and endExecute. Those two methods
 * drive the optional logging paths and the timers: session logging of the start and the elapsed
 * milliseconds, an IPF trace entry with the SQL plus parameters, perf timers, and a shared Timer
 * stopped with the statement text. While parameter logging is on, each parameter setter records
 * index, kind and a text form in params, and getParametersForLogs turns that list into XML
 * fragments. The SQL in statement_ is replaced by SQL-taking overloads, extended by addBatch and
 * set to a marker by close.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.AllInOneCounter;
import com.norbevia.cm.diagnostics.BroadcastCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.diagnostics.TopTenCounter;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMSessionLogging;
import com.norbevia.cm.server.CMException;
import com.norbevia.perfMonitor.PerfCategory;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

public class StatementProxy extends CMPreparedStatementBase {
  /**
   * Kind tag written into each logged parameter's type attribute through name(); none of the
   * setters here assigns UNKNOWN.
   */
  private enum Type
  {
    UNKNOWN,
    NULL,
    OBJECT,
    
    BINARY_STREAM,
    BOOLEAN,
    BYTE,
    BYTES,
    CHARACTER_STREAM,
    DOUBLE,
    FLOAT,
    INT,
    LONG,
    SHORT,
    STRING,
    TIMESTAMP,
  };
  /**
   * One recorded setter call; value holds a text form rather than the bound object, for example a
   * stream's length or a byte array's size.
   */
  private static class ParamInfo
  {
    public int index;
    public Type type;
    public String value;
    
    public ParamInfo(int i, Type t, String v) {
      index=i; type=t; value= v;
    }
  }
  /**
   * Marker statement text for close(). startExecute and endExecute compare it by reference, so
   * only this exact instance skips the DBMS timers, not an equal string passed in as SQL.
   */
  private static final String CLOSE_STMT = "close";
  
  /**
   * Its enabled state decides whether startExecute creates a per-statement timer, and its name
   * prefixes those timer names.
   */
  private static final PerfCategory PERF_TRACE_JDBC = PerfMonitor.getCategory(
      "TRACE!com.norbevia.cm.JDBC.SQL", "", 5);  
  private static final PerfTimer PERF_IN_DBMS = PerfMonitor.getThreadLocalTimer(
      "com.norbevia.cm.function.inDBMS", "The count and the time spent in DBMS", 5);

  /**
   * Counters fed by the shared timer below; each is built with makeThreadLocal().
   */
  public static final Counter inDB = new AccumulatingCounter().makeThreadLocal();
  public static final Counter topSQL = new TopTenCounter(10).makeThreadLocal();
  public static final Counter traceSQL = new AllInOneCounter().makeThreadLocal();

  /**
   * One static Timer shared by all proxies, reporting into a BroadcastCounter built over the three
   * counters above; endExecute stops it with the statement text.
   */
  private static final Timer timer = new Timer(new BroadcastCounter(inDB, topSQL, traceSQL));
  
  private String          statementID_;
  private String          connectionID_;
  private String          statement_;
  /**
   * Null when parameter recording is off; every setter checks it before adding an entry, and
   * close() sets it to null.
   */
  private ArrayList<ParamInfo> params;
  private boolean         ipfLogging;
  private boolean         sessionLogging;
  /**
   * Holds the start time in milliseconds between startExecute and endExecute, then the elapsed
   * milliseconds.
   */
  private long            executeDuration;
  /**
   * Per-statement timer from the most recent startExecute that ran while PERF_TRACE_JDBC was
   * enabled.
   */
  private PerfTimer       timerSQL;

  public StatementProxy(Statement ps, String statement) throws SQLException {
    super(ps);
    statement_ = statement;
    // Identity hash codes of the statement and its connection serve as the IDs that tie start,
    // finish and trace entries together; identity hash codes are not guaranteed unique.
    statementID_ = Integer.toString(System.identityHashCode(ps));
    connectionID_ = Integer.toString(System.identityHashCode(ps.getConnection()));
    reset();
  }
  
  public void reset()
  {
    // Re-reads the global logging flags, so a statement picks up changed settings only when reset
    // is called. params is allocated only if session logging or parameter tracing is on, so IPF
    // tracing alone logs the SQL without parameters.
    sessionLogging = CMSessionLogging.isLoggingSQL();
    ipfLogging = CMIndicationGlobals.bDbConnection_TraceSQLStatements;
    params = null;
    if (sessionLogging || CMIndicationGlobals.bDbConnection_TraceSQLParameters)
      params = new ArrayList<ParamInfo> ();
  }

  private void startExecute()
  {
    if (sessionLogging) {
      CMSessionLogging.logSQLStart(statement_, getParametersForLogs(), connectionID_, statementID_);
      // The start time is taken after logSQLStart returns, so time spent writing that log entry is
      // not part of the reported duration.
      executeDuration = System.currentTimeMillis();
    }

    // log the execute for IPF
    if (ipfLogging) {
      logExecute();
    }
    
    if (statement_ != CLOSE_STMT) {
      if (PERF_TRACE_JDBC.isEnabled()) {
        // The timer name is the category name plus ".statement=" and the full SQL text, giving one
        // timer per distinct statement text.
        timerSQL = PerfMonitor.getTimer(PERF_TRACE_JDBC.getName() +
            ".statement=" + statement_);
        timerSQL.start();
      }
      PERF_IN_DBMS.start();
      timer.start();
    }

  }

  private void endExecute()
  {
    // no statement_ for close 
    if (statement_ != CLOSE_STMT) {
      // Stops in the reverse of start order; timerSQL is checked for null because it exists only
      // after a start made while the category was enabled.
      timer.stop(statement_);
      PERF_IN_DBMS.stop();
      if (timerSQL != null) {
        timerSQL.stop();
      }
    }
    if (sessionLogging) {
      // Turns the stored start time into elapsed milliseconds before it is logged.
      executeDuration = System.currentTimeMillis() - executeDuration;
      CMSessionLogging.logSQLFinish(executeDuration, connectionID_, statementID_);
    
    }
  }

  //---------- Methods for IPF logging of the statements
  private void logExecute()
  {
    String sStmt = statement_;
    String p = getParametersForLogs();
    // Parameters are appended directly after the SQL text, with no separator.
    if (p != null)
      sStmt += p;
    
    CMIndications.CMTrace("cmSQLExecute",
        new CMException.Parm []
        {
            new CMException.Parm("SQL", sStmt),
            new CMException.Parm("ConID", connectionID_),
            new CMException.Parm("StmtID", statementID_)
        });
  }
  
  private String getParametersForLogs()
  {
    // Returns null rather than an empty string when nothing is recorded, so logExecute adds no
    // suffix.
    if (null != params && !params.isEmpty())
    {
      StringBuffer sb = new StringBuffer();
      for ( ParamInfo pi : params)
      {
        // Build the XML structure for the parameter data
        sb.append("<SQLParm index=\"");
        sb.append(pi.index);
        sb.append("\" type=\"");
        sb.append(pi.type.name());
        sb.append("\"><![CDATA[");
        
        // truncate if longer than 1024 characters
        if (null != pi.value && 1024 < pi.value.length())
        {
          sb.append(pi.value.substring(0, 1023));
          sb.append("...[");
          sb.append(pi.value.length() - 1023);
          sb.append(" characters truncated]");
        }
        else
          sb.append(pi.value);
        
        // Close the entry
        sb.append("]]></SQLParm>");
      }
      return sb.toString();
    }
    
    return null;
  }

  @Override
  public void addBatch(String sql) throws SQLException {
    // Batch SQL is joined with "; " for logging, e.g. statement "A" followed by addBatch("B") logs
    // "A; B". After clearBatch the text starts again from the next added SQL.
    if (statement_ == null) {
      statement_ = sql;
    } else {
      statement_ = statement_ + "; " + sql;  
    }
    
    super.addBatch(sql);
  }

  @Override
  public void clearBatch() throws SQLException {
    // Clears the logged SQL and parameters together with the driver's batch.
    statement_ = null;
    if (params != null)
      params.clear();
    
    super.clearBatch();
  }

  @Override
  public void clearParameters() throws SQLException {
    if (params != null)
      params.clear();
    super.clearParameters();
  }

  @Override
  public void close() throws SQLException {
    // close is logged like an execute, with params nulled so no parameter list is printed. params
    // stays null afterwards, so later setters record nothing.
    statement_ = CLOSE_STMT; // a fake sql string that marks the close
    params = null;
    startExecute();
    try {
      super.close();
    } finally {
      // no timing for this, so just mark the end of it
      endExecute();
    }
  }

  @Override
  public boolean execute() throws SQLException {
    // No-argument executions log and time under the SQL given to the constructor or built up by
    // addBatch.
    startExecute();
    try {
      return super.execute();
    } finally {
      // endExecute runs in finally, so the timers stop and the session finish is logged even when
      // the driver throws.
      endExecute();
    }
  }
  
  @Override
  public boolean execute(String sql, int autoGeneratedKeys)
      throws SQLException {
    // SQL-taking overloads replace statement_ first, so logs and timer keys show the SQL actually
    // run, and later no-argument calls reuse it.
    statement_ = sql;
    startExecute();
    try {
      return super.execute(sql, autoGeneratedKeys);
    } finally {
      endExecute();
    }
  }
  
  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.execute(sql, columnIndexes);
    } finally {
      endExecute();
    }
  }
  
  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.execute(sql, columnNames);
    } finally {
      endExecute();
    }
  }
  
  @Override
  public boolean execute(String sql) throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.execute(sql);
    } finally {
      endExecute();
    }
  }
 
  @Override
  public int[] executeBatch() throws SQLException {
    startExecute();
    try {
      return super.executeBatch();
    } finally {
      endExecute();
    }
  }
  
  @Override
  public ResultSet executeQuery() throws SQLException {
    startExecute();
    try {
      return super.executeQuery();
    } finally {
      endExecute();
    }
  }
 
  @Override
  public ResultSet executeQuery(String sql)
      throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.executeQuery(sql);
    } finally {
      endExecute();
    }
  }

  @Override
  public int executeUpdate() throws SQLException {
    startExecute();
    try {
      return super.executeUpdate();
    } finally {
      endExecute();
    }
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys)
      throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.executeUpdate(sql, autoGeneratedKeys);
    } finally {
      endExecute();
    }
  }
  
  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.executeUpdate(sql, columnIndexes);
    } finally {
      endExecute();
    }
  }
 
  @Override
  public int executeUpdate(String sql, String[] columnNames)
      throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.executeUpdate(sql, columnNames);
    } finally {
      endExecute();
    }
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    statement_ = sql;
    startExecute();
    try {
      return super.executeUpdate(sql);
    } finally {
      endExecute();
    }
  }
 

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length)
      throws SQLException {
    // Stream setters record only the declared length, never the stream contents.
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.BINARY_STREAM, Integer.toString(length)));
    super.setBinaryStream(parameterIndex, x, length);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x)
      throws SQLException {
    // Without a length, the stream object's toString is logged. A null stream is logged as
    // "null".
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.BINARY_STREAM, x == null?"null":x.toString()));
    super.setBinaryStream(parameterIndex, x);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length)
      throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.BINARY_STREAM, Long.toString(length)));
    super.setBinaryStream(parameterIndex, x, length);
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    // Each setter call appends an entry, so setting one index twice logs both values until
    // clearParameters or clearBatch empties the list. The entry is added before delegating, so a
    // value is logged even if the driver rejects it.
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.BOOLEAN, Boolean.toString(x)));
    super.setBoolean(parameterIndex, x);
  }

  @Override
  public void setByte(int parameterIndex, byte x) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.BYTE, Byte.toString(x)));
    super.setByte(parameterIndex, x);
  }

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    // Only the array length is recorded, or "null" for a null array.
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.BYTES, x == null?"null":Integer.toString(x.length)));
    super.setBytes(parameterIndex, x);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, int length)
      throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.CHARACTER_STREAM, Integer.toString(length)));
    super.setCharacterStream(parameterIndex, reader, length);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader)
      throws SQLException {
    // A null reader is logged as "null".
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.CHARACTER_STREAM, reader == null?"null":reader.toString()));
    super.setCharacterStream(parameterIndex, reader);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, long length)
      throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.CHARACTER_STREAM, Long.toString(length)));
    super.setCharacterStream(parameterIndex, reader, length);
  }

  @Override
  public void setDouble(int parameterIndex, double x) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.DOUBLE, Double.toString(x)));
    super.setDouble(parameterIndex, x);
  }

  @Override
  public void setFloat(int parameterIndex, float x) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.FLOAT, Float.toString(x)));
     super.setFloat(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.INT, Integer.toString(x)));
    super.setInt(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.LONG, Long.toString(x)));
    super.setLong(parameterIndex, x);
  }
  
  @Override
  public void setNull(int paramIndex, int sqlType, String typeName)
      throws SQLException {
    // Null parameters log the literal "null" and leave out the SQL type.
    if (params != null) params.add(new ParamInfo(paramIndex,Type.NULL, "null"));
    super.setNull(paramIndex, sqlType, typeName);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.NULL, "null"));
    super.setNull(parameterIndex, sqlType);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType,
                        int scale) throws SQLException {
    // Objects are logged through toString(), so the log shows whatever text the object's class
    // produces.
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.OBJECT, x == null?"null":x.toString()));
    super.setObject(parameterIndex, x, targetSqlType, scale);
  }
  
  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType)
      throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.OBJECT, x == null?"null":x.toString()));
    super.setObject(parameterIndex, x, targetSqlType);
  }

  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.OBJECT, x == null?"null":x.toString()));
    super.setObject(parameterIndex, x);
  }

  @Override
  public void setShort(int parameterIndex, short x) throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.SHORT, Short.toString(x)));
    super.setShort(parameterIndex, x);
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    // The string is stored as is; a null value is later written as "null" by StringBuffer.append.
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.STRING, x));
    super.setString(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
      throws SQLException {
    // Timestamps log their toString() form; the Calendar argument does not change the logged
    // value.
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.TIMESTAMP, x == null?"null":x.toString()));
    super.setTimestamp(parameterIndex, x, cal);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x)
      throws SQLException {
    if (params != null) params.add(new ParamInfo(parameterIndex,Type.TIMESTAMP, x == null?"null":x.toString()));
    super.setTimestamp(parameterIndex, x);
  }




}
