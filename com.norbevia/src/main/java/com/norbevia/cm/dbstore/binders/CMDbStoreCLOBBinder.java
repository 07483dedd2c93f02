/*
 * Binds character data to statement parameters and reads CLOB columns back as Readers wrapped for
 * timing. bindData takes null, a String or a Reader and returns the next parameter index. getData
 * returns the next column index. AbstractDataBinder also wraps its BLOB streams with
 * READ_LOB_TIMER, so BLOB and CLOB reads add to the same readLOB counter.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreDB2CLOBReader;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.util.CMObjectRef;
import com.norbevia.cm.util.CMReaderWithMetrics;
import com.norbevia.cm.util.io.TimedReader;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CMDbStoreCLOBBinder implements CMDbStoreDataBinder {
  public final static Counter readLOB = new AccumulatingCounter().makeThreadLocal();
  public final static Timer READ_LOB_TIMER = new Timer( readLOB );

  private final static PerfTimer PERF_READ_TIMER   = PerfMonitor.getThreadLocalTimer("com.norbevia.cm.JDBC.readCLOB",
                                                 "The count and the time spent on CLOB reads from database",
                                                 5 );

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#bindData(java.sql.PreparedStatement, int, java.lang.Object)
   */
  @Override
  final public int bindData(PreparedStatement stmt, int bindIndex, Object value) throws SQLException {

    // Bind parameter, careful about the NULL value.
    if (value == null) {
      // bind the NULL value to stmt.
      if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
        // Sybase gets an empty binary stream of length zero even for a CLOB column.
        stmt.setBinaryStream(bindIndex, null, 0);
      }
      else {
        stmt.setNull(bindIndex, Types.CLOB);
      }
    }
    else if (value instanceof String) {
      String theValue = (String)value;
      // Strings longer than 5000 characters are streamed with their length; for example 8000
      // characters go through setCharacterStream with length 8000, while 5000 or fewer go through
      // setString.
      if (theValue.length() > 5000) {
        stmt.setCharacterStream(bindIndex, new StringReader(theValue), theValue.length());
      }
      else {
        stmt.setString(bindIndex, theValue);
      }
    }
    else if (value instanceof Reader) {
      // Bound without a length, so the driver reads the Reader to its end.
      stmt.setCharacterStream(bindIndex, (Reader) value);
    }
    else {
      // Any other type, for example a byte array, throws and binds nothing.
      throw new IllegalStateException("Unexpected data type passed to CMDbStoreCLOBBinder.bindData: " + value.getClass().getName());
    }
    return bindIndex + 1;
  }

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#getData(java.sql.ResultSet, int, com.norbevia.cm.util.CMObjectRef)
   */
  @Override
  public int getData(ResultSet rs, int getIndex, CMObjectRef valueByRef) throws SQLException {
    Reader streamReader = null;

    Clob clob = rs.getClob(getIndex);
    if (clob != null) {
      // On DB2 the Clob is wrapped in CMDbStoreDB2CLOBReader only after checking that it yields a
      // character stream. The stream used for that check is not kept.
      if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
          if (clob.getCharacterStream() != null) {
              streamReader = new CMDbStoreDB2CLOBReader(clob);
          }
      } else {
          streamReader = clob.getCharacterStream();
      }
   }

    if(streamReader != null) {
        // Every non-null reader gets the timing wrapper. The metrics wrapper is added outside it
        // only when the perf measure is enabled.
        streamReader = new TimedReader(streamReader, READ_LOB_TIMER);
        if (PERF_READ_TIMER.getMeasure().isEnabled()) {
            streamReader = new CMReaderWithMetrics(streamReader, PERF_READ_TIMER);
        }
    }

    // Null is set when the column is NULL or no character stream was found.
    valueByRef.set(streamReader);

    return ++getIndex;
  }

}
