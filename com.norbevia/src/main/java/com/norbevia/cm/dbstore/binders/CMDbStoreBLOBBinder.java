/*
 * Binds binary values to statement parameters and reads BLOB columns back as streams. bindData
 * accepts null, a byte array or a CMInputStreamWithSize, and throws for any other type. Both
 * methods return the next parameter or column index.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.util.CMInputStreamWithSize;
import com.norbevia.cm.util.CMObjectRef;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CMDbStoreBLOBBinder extends AbstractDataBinder implements CMDbStoreDataBinder {

  /*
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#bindData(java.sql.PreparedStatement, int, java.lang.Object)
   */
  @Override
  final public int bindData(PreparedStatement stmt, int bindIndex, Object value) throws SQLException {

    if (value == null) {
      if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
        // Sybase gets an empty binary stream of length zero instead of a typed NULL.
        stmt.setBinaryStream(bindIndex, null, 0);
      } else {
        stmt.setNull(bindIndex, Types.BLOB);
      }
    } else if (value instanceof byte[]) {

      byte[] theValue = (byte[]) value;

      // Arrays over 5000 bytes, or any array on DB2, are streamed with their length; for example
      // 6000 bytes go through setBinaryStream with length 6000, while 100 bytes on another DBMS go
      // through setBytes.
      if (theValue.length > 5000 || CMDbConnection.getDbmsInfo().getDbms() == CMDbConnection.DBMS_DB2) {
        stmt.setBinaryStream(bindIndex, new ByteArrayInputStream(theValue), theValue.length);
      } else {
        stmt.setBytes(bindIndex, theValue);
      }

    } else if (value instanceof CMInputStreamWithSize) {

      CMInputStreamWithSize stream = (CMInputStreamWithSize) value;
      // bind with the int length setter
      stmt.setBinaryStream(bindIndex, stream, (int) stream.length());

    } else {
      throw new IllegalStateException("Unknown data type passed to CMDbStoreBLOBBinder: "
          + value.getClass().getName());
    }
    return bindIndex + 1;

  }
  /*
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#getData(java.sql.ResultSet, int, com.norbevia.cm.util.CMObjectRef)
   */
  @Override
  public int getData(ResultSet rs, int getIndex, CMObjectRef valueByRef) throws SQLException {

    InputStream value = null;
    // The stream is handed back through valueByRef, which is set to null when no stream is found.
    getBLOBDataFromDatabase(rs,getIndex,valueByRef,value);
    return ++getIndex;
  }
}
