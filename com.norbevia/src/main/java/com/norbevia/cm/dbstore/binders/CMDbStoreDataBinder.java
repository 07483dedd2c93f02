/*
 * Contract for writing a value into a prepared statement parameter and reading one back from a
 * result set.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface CMDbStoreDataBinder
{
  public int bindData( PreparedStatement stmt, int bindIndex, Object value )     
    throws SQLException;
    
  /**
   * The read value is handed back through valueByRef, not the int return.
   */
  public int getData( ResultSet rs, int getIndex, CMObjectRef valueByRef )
    throws SQLException;
}
