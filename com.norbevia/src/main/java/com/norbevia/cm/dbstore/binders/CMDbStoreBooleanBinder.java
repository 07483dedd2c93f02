package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** 
 * CMDbStoreBooleanBinder binds or gets a boolean value from
 * sql statement parameter.
 */
public class CMDbStoreBooleanBinder implements CMDbStoreDataBinder {

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#bindData(java.sql.PreparedStatement, int, java.lang.Object)
   */
  @Override
  final public int bindData(PreparedStatement stmt, int bindIndex, Object value) throws SQLException {

    // Bind parameter, careful about the NULL value.
    if (value == null) {
      // bind the NULL value to stmt.
      if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
        // DBMS type 4 takes TINYINT for a boolean null; the others use BIT.
        stmt.setNull(bindIndex, Types.TINYINT);
      } else {
        stmt.setNull(bindIndex, Types.BIT);
      }
    }
    else {
      // A non-null value must be a Boolean, or the cast throws ClassCastException.
      Boolean theValue = (Boolean)value;
      stmt.setBoolean(bindIndex, theValue.booleanValue());
    }
    return bindIndex + 1;
  }

  /* 
   * @see com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder#getData(java.sql.ResultSet, int, com.norbevia.cm.util.CMObjectRef)
   */
  @Override
  public int getData(ResultSet rs, int getIndex, CMObjectRef valueByRef) throws SQLException {

    Boolean value = null;
    boolean v = rs.getBoolean(getIndex);

    // getBoolean gives false for SQL NULL, so wasNull is what tells null apart from false.
    if (rs.wasNull()) {	  
      valueByRef.set(value);
    } else {  
      value = v ? Boolean.TRUE : Boolean.FALSE;
      valueByRef.set(value);
    }

    return ++getIndex;
  }
}
