/*
 * Moves a nullable Long between one BIGINT statement parameter or result column and the caller,
 * returning the next index so a caller can chain binders across a row.
 */
package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Binds and gets long column values.
 **/
public class CMDbStoreLongBinder implements CMDbStoreDataBinder {

    /**
     * Bind the value at the specified column
     **/
    public final int bindData(PreparedStatement stmt,
                                int bindIndex,
                                Object value)
        throws SQLException {
        
        if (value==null) {
            // A null Long binds SQL NULL typed as BIGINT rather than a zero.
            stmt.setNull(bindIndex,java.sql.Types.BIGINT);
        }
        else {
            stmt.setLong(bindIndex, ((Long)value).longValue());
        }
        return ++bindIndex;
    }

    /**
     * Get next column and put into valueByRef
     **/
    public int getData(ResultSet rs, 
                       int getIndex,
                       CMObjectRef valueByRef) 
            throws SQLException {

        long value = rs.getLong(getIndex);
        // getLong yields 0 for SQL NULL, so wasNull is what separates a stored zero from a missing
        // value.
        if (rs.wasNull()) {
            valueByRef.set(null);
        }
        else {
            valueByRef.set(new Long(value));
        }
        return ++getIndex;
    }
}
