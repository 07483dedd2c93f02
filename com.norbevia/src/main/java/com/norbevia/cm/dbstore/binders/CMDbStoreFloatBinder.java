package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** 
 * CMDbStoreFloatBinder binds or gets a float value from
 * sql statement parameter.
 */
public class CMDbStoreFloatBinder implements CMDbStoreDataBinder {

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#bindData(java.sql.PreparedStatement, int, java.lang.Object)
   */
  @Override
  final public int bindData(PreparedStatement stmt, int bindIndex, Object value) throws SQLException {

    // Bind parameter, careful about the NULL value.
    if (value == null) {
      stmt.setNull(bindIndex, Types.DOUBLE);
    } else {
      // A non-null value must be a Double; a Float would fail the cast.
      Double theValue = (Double)value;
      stmt.setDouble(bindIndex, theValue.doubleValue());
    }
    return bindIndex + 1;
  }

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#getData(java.sql.ResultSet, int, com.norbevia.cm.util.CMObjectRef)
   */
  @Override
  public int getData(ResultSet rs, int getIndex, CMObjectRef valueByRef) throws SQLException {
    Double value = null;
    double v = rs.getDouble(getIndex);
    // getDouble gives 0.0 for SQL NULL, so wasNull tells null apart from a stored zero.
    if (rs.wasNull()) {
      valueByRef.set(null);
    } else {
      value = new Double(v);
      valueByRef.set(value);
    }
    return ++getIndex;
  }
}
