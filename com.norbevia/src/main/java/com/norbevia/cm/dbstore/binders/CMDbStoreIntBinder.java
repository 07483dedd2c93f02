package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** 
 * CMDbStoreIntBinder binds or gets an int value from
 * sql statement parameter.
 */
public class CMDbStoreIntBinder implements CMDbStoreDataBinder {

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#bindData(java.sql.PreparedStatement, int, java.lang.Object)
   */
  @Override
  final public int bindData(PreparedStatement stmt, int bindIndex, Object value) throws SQLException {

    // Bind parameter, careful about the NULL value.
    if (value == null) {
      stmt.setNull(bindIndex, Types.INTEGER);
    } else {
      // A non-null value must be an Integer, or the cast throws ClassCastException.
      Integer theValue = (Integer)value;
      stmt.setInt(bindIndex, theValue.intValue());
    }
    
    return bindIndex + 1;
  }

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#getData(java.sql.ResultSet, int, com.norbevia.cm.util.CMObjectRef)
   */
  @Override
  public int getData(ResultSet rs, int getIndex, CMObjectRef valueByRef) throws SQLException {
    int v = rs.getInt(getIndex);
    // getInt gives 0 for SQL NULL, so wasNull tells null apart from a stored zero.
    if (rs.wasNull()) {
      valueByRef.set(null);
    } else {
      Integer value = new Integer(v);
      valueByRef.set(value);
    }
    return ++getIndex;
  }
}
