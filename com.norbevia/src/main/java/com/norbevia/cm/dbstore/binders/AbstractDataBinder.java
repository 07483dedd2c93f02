package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbmsInfo;
import com.norbevia.cm.util.CMInputStreamWithMetrics;
import com.norbevia.cm.util.CMObjectRef;
import com.norbevia.cm.util.io.TimedInputStream;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractDataBinder {

    private final static PerfTimer PERF_READ_TIMER = PerfMonitor.getThreadLocalTimer("com.norbevia.cm.JDBC.readBLOB",
                                                 "The count and the time spent on BLOB reads from database",
                                                 5 );

    /*
     * Reads the blob as a stream
     * @param rs the result set
     * @param getIndex the index of the blob in the result set
     * @param valueByRef the object ref to which the InputStream should
     *                  be set.
     * @param value variable used to hold the stream while it is read
     */
    protected void getBLOBDataFromDatabase(ResultSet rs, int getIndex,
                                           CMObjectRef valueByRef, InputStream value) throws SQLException
    {
      CMDbmsInfo dbms = CMDbConnection.getDbmsInfo();
      // Two driver setups read the column straight as a binary stream; all others go through the
      // Blob object.
      if ((CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER) && (dbms.getDbmsDriverType() == CMDbmsInfo.DRIVER_TYPE_JSQL))
      {
         value = rs.getBinaryStream(getIndex);
      }      
      else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE)
      {
         value = rs.getBinaryStream(getIndex);
      }
      else  // all other DBMS types
      {
         Blob bValue = rs.getBlob(getIndex);
         // A SQL NULL blob leaves the value null, so the caller receives null.
         if (bValue != null) {
             value = new BlobInputStream(bValue);
         }
      }
      if(value != null) {
          // The timing wrapper is always added; the metrics wrapper is added on top only while the
          // perf measure is enabled.
          value = new TimedInputStream(value, CMDbStoreCLOBBinder.READ_LOB_TIMER);
          if (PERF_READ_TIMER.getMeasure().isEnabled()) {
             value = new CMInputStreamWithMetrics(value, PERF_READ_TIMER);
          }
      }
      
      // The stream goes back through the object ref, since the value parameter is a local copy and
      // the caller does not see changes to it.
      valueByRef.set(value);
      
    }
}
