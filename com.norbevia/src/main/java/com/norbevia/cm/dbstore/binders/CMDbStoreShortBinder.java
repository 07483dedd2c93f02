package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Binds and gets short column values.
 **/
public class CMDbStoreShortBinder implements CMDbStoreDataBinder {

    /**
     * Bind short data for the current record
     *
     * @param stmt - output
     * @param bindIndex - input
     * @param value - input value to bind
     * @return - nextIndex
     * @exception SQLException
     */
    public final int bindData(PreparedStatement stmt,
                                int bindIndex,
                                Object value)
        throws SQLException {

        // A null value binds SMALLINT NULL.
        if (value==null) {
            stmt.setNull(bindIndex,java.sql.Types.SMALLINT);
        }
        else {
            // The value may come across as a Short or as an Integer
            if(value.getClass() == Short.class)
				stmt.setShort(bindIndex, ((Short)value).shortValue());
			else {
            // Not a Short, so set it as an int.
                stmt.setInt(bindIndex, ((Integer)value).intValue());
            }
        }
        return ++bindIndex;
    }


    /**
     * get next short value
     *
     * @param rs - resultset
     * @param getIndex - input/output
     * @return - next column index
     * @exception SQLException
     */
    public int getData(ResultSet rs, 
                       int getIndex,
                       CMObjectRef valueByRef) 
            throws SQLException {

        // getShort returns 0 for NULL, so wasNull is needed to keep null.
        short value = rs.getShort(getIndex);
        if (rs.wasNull()) {
            valueByRef.set(null);
        }
        else {
            // Always returns a Short, even when an Integer was bound.
            valueByRef.set(new Short(value));
        }
        return ++getIndex;
    }
}
