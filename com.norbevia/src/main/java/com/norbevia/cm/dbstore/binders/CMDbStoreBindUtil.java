package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.util.CMInputStreamWithSize;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CMDbStoreBindUtil {

  public final static Counter writeLOB = new AccumulatingCounter().makeThreadLocal();
  private final static Timer writeLOBTimer = new Timer( writeLOB );

  private static final PerfTimer PERF_TIMER_WRITE_BLOB = PerfMonitor.getThreadLocalTimer("com.norbevia.cm.JDBC.writeOracleBLOB",
                                                 "The number and the time spent on BLOB writes to Oracle database",
                                                 5 );

  private static final PerfTimer PERF_TIMER_WRITE_CLOB = PerfMonitor.getThreadLocalTimer("com.norbevia.cm.JDBC.writeOracleCLOB",
                                                 "The number and the time spent on CLOB writes to Oracle database",
                                                 5 );

  /* Writes a CLOB value through the result set for the Oracle thin driver.
     Returns the next bind position, or the same position when nothing was bound.
  */
  public static int bindCLOBToResultSet(String value, ResultSet rs, int dbType, int bindPos) throws SQLException {
    // Bind parameter, careful about the NULL value and column size.
    if ((value == null) || (value.length() == 0)) {
      // A null or empty value is not written and does not use up a position, so the caller's next
      // position stays the same.
      return bindPos;
    }

    // the Oracle thin driver streams CLOB values into the column through the result set.
    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver()
        && dbType == Types.CLOB) {
      // Without a result set there is nothing to write to, so the position is not moved.
      if (rs == null) {
        return bindPos;
      }
      Writer outStream = null;
      PERF_TIMER_WRITE_CLOB.start();
      writeLOBTimer.start();
      try {
        // write the value to the CLOB column in chunks.
        outStream = CMDbConnection.getClobStream(rs, bindPos);

        // Writes in chunks of 10240 characters; for 25000 characters the chunks are 10240, 10240
        // and 4520.
        for (int pos = 0; pos < value.length(); pos += 10240) {
          outStream.write(value, pos, Math.min((value.length() - pos), 10240));
        }
      } catch (IOException ex) {
        throw new RuntimeException("Failed to write LOB data", ex);
      } finally {
        // Closing the writer finishes the write; an error on close is swallowed so the timers are
        // still stopped.
        if ( outStream != null ) { try {outStream.close();} catch ( Exception ignored) {} }
        writeLOBTimer.stop();
        PERF_TIMER_WRITE_CLOB.stop();
      }
      return ++bindPos;
    }

    // Other setups bound the value on the statement already, but the position still moves past its
    // column.
    return ++bindPos;
  }

  /* Binds a CLOB value to the prepared statement.
     For the Oracle thin driver nothing is bound here; the value is written through the result set.
  */
  public static void bindCLOBToPreparedStatement(String value, PreparedStatement stmt, int dbType, int bindPos) throws SQLException {
    // Bind parameter, careful about the NULL value and column size.
    if ((value == null) || (value.length() == 0)) {
      // bind the NULL value to stmt.
      if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
        // DBMS type 8 takes LONGVARCHAR for text nulls and values; the others use VARCHAR.
        stmt.setNull(bindPos, Types.LONGVARCHAR);
      } else {
        stmt.setNull(bindPos, Types.VARCHAR);
      }
        return;
    }

    // the Oracle thin driver writes CLOB values through the result set.
    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver()
        && (dbType == Types.CLOB)) {
      // Nothing is bound here, so the statement must not expect a parameter for this column; the
      // result-set path writes the value.
      return;
    }
           
    // Only a CLOB longer than 5000 characters is streamed; anything shorter is bound as an object.
    if ((dbType == Types.CLOB) && (value.length() > 5000)) {
      stmt.setCharacterStream(bindPos, new StringReader(value), value.length());
    } else {
      if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
        stmt.setObject(bindPos, value,Types.LONGVARCHAR);
      }
      else {
        stmt.setObject(bindPos, value, Types.VARCHAR);
      }
    }
  }

  /* Writes a BLOB value through the result set for the Oracle thin driver.
     Returns the next bind position, or the same position when nothing was bound.
  */
  public static int bindBLOBToResultSet(byte[] value, ResultSet rs, int dbType, int bindPos) throws SQLException {
    // Bind parameter, careful about the NULL value and column size.
    if ((value == null) || (value.length == 0)) {
      return bindPos;
    }

    // the Oracle thin driver streams BLOB values into the column through the result set.
    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver()) {
      if (rs == null) {
        return bindPos;
      }
      
      OutputStream outStream = null;
      PERF_TIMER_WRITE_BLOB.start();
      writeLOBTimer.start();
      try {
        // write the value to the BLOB column in chunks.
        outStream = CMDbConnection.getBlobStream(rs, bindPos);

        // The same 10240-byte chunking as for CLOBs; the last chunk holds what is left over.
        for (int pos = 0; pos < value.length; pos += 10240) {
          outStream.write(value, pos, Math.min(10240, value.length - pos));
        }
      } catch (IOException ex) {
        throw new RuntimeException("Failed to write LOB data", ex);
      } finally {
        if ( outStream != null ) { try {outStream.close();} catch ( Exception ignored) {} }
        writeLOBTimer.stop();
        PERF_TIMER_WRITE_BLOB.stop();
      }
      return ++bindPos;
    }

    return ++bindPos;
  }

  /* Binds a BLOB value to the prepared statement.
     For the Oracle thin driver nothing is bound here; the value is written through the result set.
  */
  public static void bindBLOBToPreparedStatement(byte[] value, PreparedStatement stmt, int dbType, int bindPos) throws SQLException {
    // Bind parameter, careful about the NULL value and column size.
    if ((value == null) || (value.length == 0)) {
      // bind the NULL value to stmt.
      if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
        // For DBMS type 4 an empty or null BLOB is bound as an empty stream.
        stmt.setBinaryStream(bindPos, null, 0);
      } else {
        stmt.setNull(bindPos, Types.BLOB);
      }
      return;
    }

    // the Oracle thin driver writes BLOB values through the result set.
    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver()) {
      return;
    }

    // A BLOB over 5000 bytes is bound as a stream; other values are bound directly as bytes.
    if ((dbType == Types.BLOB) && (value.length > 5000)) {
      stmt.setBinaryStream(bindPos, new ByteArrayInputStream(value), value.length);
    } else {
      // call setBytes with the input byte[] parameter value.
      stmt.setBytes(bindPos, value);
    }
  }

  /* Binds a BLOB stream to the prepared statement; only supported for the Oracle thin driver,
     where the data is written through the result set instead.
  */
  public static void bindBLOBAsStreamToPreparedStatement(CMInputStreamWithSize is, PreparedStatement stmt, int dbType, int bindPos) throws SQLException {
    if ( is == null )
    {
      // A null stream binds SQL NULL for every DBMS type, before the driver check.
      stmt.setNull(bindPos, Types.BLOB);
      return;
    }

    if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver())
    {
      // We can't set the blob data via this binder.
      return;
    }

    // this should never, ever, ever happen
    throw new IllegalStateException("bindBLOBAsStream being called for non Oracle driver");
  }

  /* Writes a BLOB stream through the result set for the Oracle thin driver.
  */
  public static int bindBLOBAsStreamToResultSet(CMInputStreamWithSize is, ResultSet rs, int dbType, int bindPos) throws SQLException
  {
    if ( is == null )
    {
      // Bind parameter, careful about the NULL value and column size.
      return bindPos;
    }
    // Only the Oracle thin driver gets here with a non-null stream; any other driver throws below.
    if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver())
    {
      if (rs == null)
      {
        return bindPos;
      }

      OutputStream outStream = null;
      PERF_TIMER_WRITE_BLOB.start();
      writeLOBTimer.start();
      try
      {
        // copy the stream to the BLOB column in chunks.
        outStream = CMDbConnection.getBlobStream(rs, bindPos);

        byte[] buffer = new byte[10240];
        int byteCount;
        // Copies until read returns 0 or -1; no length is checked against the stream's declared
        // size.
        while((byteCount = is.read(buffer)) > 0)
        {
          outStream.write(buffer, 0, byteCount);
        }

      }
      catch (IOException ex)
      {
        throw new RuntimeException("Failed to write LOB data", ex);
      }
      finally {
        if ( outStream != null ) { try {outStream.close();} catch ( Exception ignored) {} }
        writeLOBTimer.stop();
        PERF_TIMER_WRITE_BLOB.stop();

      }
      // The position moves on only when the copy finished without an IOException.
      return ++bindPos;
    }

    // this should never, ever, ever happen
    throw new IllegalStateException("bindBLOBAsStream being called for non Oracle driver");
  }
}
