package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

//TypedNameValuePair binder. Converts to/from Dbms dependent formats

public class CMDbStoreOldTypedNameValuePairBinder implements CMDbStoreDataBinder {

    /**
     * bind data for the current record
     * 
     * @param stmt - output
     * @param bindIndex - input 
     * @param parmValue - input value to bind
     * @return - nextIndex 
     * @exception SQLException 
     */
    public final int bindData(PreparedStatement stmt,
                                int bindIndex, 
                                Object parmValue)
        
        throws SQLException {

        // The value must be an Object[] of {Short type, String key, Short count}; type and count
        // must be non-null for unboxing.
        if (parmValue==null) {
            throw new IllegalStateException("TypedNameValue Pair cannot be null");
        }

        // The key binds with plain setString, without the empty-string mapping of
        // CMDbStoreStringBinder.
        Object[] value = (Object[])parmValue;

        // Type
        stmt.setShort(bindIndex++, ((Short)value[0]).shortValue());
        // Key
        stmt.setString(bindIndex++, (String)value[1]);
        // Count
        stmt.setShort(bindIndex++, ((Short)value[2]).shortValue());

        // Three columns bound; bindIndex now points past the count column.
        return bindIndex;
    }

    /**
     * get next typed name/value record
     * 
     * @param rs - ResultSet
     * @param getIndex - input/output
     * @return - next column index
     * @exception SQLException
     */
    public int getData(ResultSet rs,
                       int getIndex,
                       CMObjectRef valueByRef)
        throws SQLException {

        // The array elements are evaluated left to right, so the post-increments read type, key
        // and count in column order.
        valueByRef.set(new Object[] {new Short(rs.getShort(getIndex++)),
                                     rs.getString(getIndex++),
                                     new Short(rs.getShort(getIndex++))});
        // getIndex has advanced by 3.
        return getIndex;
    }
}
