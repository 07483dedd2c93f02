/*
 * Binds and reads a base-class array entry held as a two-element Object array of a nullable
 * Integer object ID and a required String path, spanning two adjacent columns.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CMDbStoreResolvableBaseClassArrayEntryBinder implements CMDbStoreDataBinder {

   public final int bindData(PreparedStatement stmt,
			                       int bindIndex, 
                             Object parmValue)
      throws SQLException {

      if (parmValue==null) {
         throw new IllegalStateException("BaseClassArray entry cannot be null");
      }
      // Anything other than a two-element Object array is rejected, so a one-element or
      // three-element array fails with its class name in the message.
      if (parmValue instanceof Object[] && ((Object[])parmValue).length==2) {
         
         Object objectID = ((Object[])parmValue)[0];
         Object objectPath = ((Object[])parmValue)[1];
         // The ID may be null but otherwise must be exactly an Integer; the path must be a
         // non-null String.
         if (((objectID!=null) && (objectID.getClass() != Integer.class))||
             (objectPath==null) || (objectPath.getClass() != String.class)) {
            throw new IllegalStateException("Invalid data passed to CMDbStoreResolvableBaseClassArrayEntryBinder.bindData");
         }
         if (objectID==null) {
            stmt.setNull(bindIndex, java.sql.Types.INTEGER);
         }
         else {
            stmt.setInt(bindIndex, ((Integer)objectID).intValue());
         }
         stmt.setString(bindIndex+1, objectPath.toString());
         
         return bindIndex+2;
      }
      else {
         throw new IllegalStateException("Invalid data passed to CMDbStoreResolvableBaseClassArrayEntryBinder.bindData: " + parmValue.getClass().getName());
      }
      
   }

   public int getData(ResultSet rs,
                       int getIndex,
                       CMObjectRef valueByRef)
      throws SQLException {
      
      Integer objectID = null;
      int objID = rs.getInt(getIndex); 
      // getInt returns 0 for SQL NULL, so wasNull keeps a missing ID as null rather than 0.
      if (!rs.wasNull()) {
         objectID = new Integer(objID);
      }
      valueByRef.set(new Object[] {objectID,
                                   rs.getString(getIndex+1)});
      return getIndex+2;
   }
}
