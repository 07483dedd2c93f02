/*
 * Binds a lone nullable Integer object ID as one search parameter, with no array wrapper, and
 * refuses to read result columns.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CMDbStoreResolvableBaseClassArraySingletonSearchBinder implements CMDbStoreDataBinder {

   public final int bindData(PreparedStatement stmt,
			                       int bindIndex, 
                             Object parmValue)
      throws SQLException {

      // Null passes this check and binds as SQL NULL INTEGER; any other type that is not exactly
      // Integer, even a Short, is rejected.
      if ((parmValue!=null) && (parmValue.getClass() != Integer.class)) {
         throw new IllegalStateException("Invalid data passed to CMDbStoreResolvableBaseClassArrayEntryBinder.bindData" + parmValue.getClass().getName());
      }
      if (parmValue==null) {
         stmt.setNull(bindIndex, java.sql.Types.INTEGER);
      }
      else {
         stmt.setInt(bindIndex, ((Integer)parmValue).intValue());
      }
      return bindIndex+1;
   }

   public int getData(ResultSet rs,
                       int getIndex,
                       CMObjectRef valueByRef)
      throws SQLException {

         // Reading is unsupported for search binders.
         throw new IllegalStateException("getData is being called on a searchBinder");
   }
}
