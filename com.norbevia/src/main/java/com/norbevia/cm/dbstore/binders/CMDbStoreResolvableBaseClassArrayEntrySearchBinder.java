/*
 * Binds only the object ID of a two-element base-class array entry as a single search parameter;
 * the path element is ignored, and reading results through it is refused.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CMDbStoreResolvableBaseClassArrayEntrySearchBinder implements CMDbStoreDataBinder {

   public final int bindData(PreparedStatement stmt,
			                       int bindIndex, 
                             Object parmValue)
      throws SQLException {

      if (parmValue==null) {
         throw new IllegalStateException("BaseClassArray entry cannot be null");
      }
      if (parmValue instanceof Object[] && ((Object[])parmValue).length==2) {
         
         Object objectID = ((Object[])parmValue)[0];
         // Unlike the entry binder, the path in element 1 is neither checked nor bound, so it may
         // be null or any type.
         if ((objectID!=null) && (objectID.getClass() != Integer.class)) {
            throw new IllegalStateException("Invalid data passed to CMDbStoreResolvableBaseClassArrayEntryBinder.bindData" + objectID.getClass().getName());
         }
         if (objectID==null) {
            stmt.setNull(bindIndex, java.sql.Types.INTEGER);
         }
         else {
            stmt.setInt(bindIndex, ((Integer)objectID).intValue());
         }
         // Returns bindIndex+1: a search consumes one parameter, not the two columns an entry
         // occupies.
         return bindIndex+1;
      }
      else {
         throw new IllegalStateException("Invalid data passed to CMDbStoreResolvableBaseClassArrayEntryBinder.bindData: " + parmValue.getClass().getName());
      }
      
   }

   public int getData(ResultSet rs,
                       int getIndex,
                       CMObjectRef valueByRef)
      throws SQLException {
      
         // Search binders only bind parameters; any read attempt fails with an
         // IllegalStateException.
         throw new IllegalStateException("getData is being called on a searchBinder");
   }
}
