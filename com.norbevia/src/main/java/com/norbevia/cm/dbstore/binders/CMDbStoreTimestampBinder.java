package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMLocalTimestamp;
import com.norbevia.cm.util.CMObjectRef;
import com.norbevia.cmutils.date.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Binds and gets timestamp column values.
 **/
public class CMDbStoreTimestampBinder implements CMDbStoreDataBinder {

    /**
     * Bind timestamp data for the current record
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

        if (value==null) {
            stmt.setNull(bindIndex,java.sql.Types.TIMESTAMP);
        }
        else {
            // A CMLocalTimestamp binds with a GMT calendar; a plain Timestamp binds with the
            // driver default. Any other type fails the cast.
            if (value instanceof CMLocalTimestamp) {
                // Enforce GMT Zone
                Calendar cal = DateUtils.getGMTCalendar();
                stmt.setTimestamp(bindIndex,(CMLocalTimestamp)value,cal);
            }
            else {
                stmt.setTimestamp(bindIndex,(Timestamp)value);
            }
        }
        return ++bindIndex;
    }


    /**
     * get next timestamp value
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

        Timestamp ts = rs.getTimestamp(getIndex);
        
        // A NULL column leaves ts null, and null is stored in valueByRef.
        if (ts != null) {
            // Re-read times around the first hour of a DST transition with a DST-neutral
            // calendar to avoid mapping to 2 points in time
            if (CMDateUtils.isTimeAroundFirstHourOfDSTTransition(ts)) {
                // A second read of the same column; this relies on the driver allowing the column
                // to be read again.
                ts = rs.getTimestamp(getIndex, DateUtils.getDSTNeutralCalendar());
                // The re-read value is wrapped as a CMLocalTimestamp, so bindData writes it back
                // with the GMT calendar.
                ts = new CMLocalTimestamp(ts.getTime());
            }
        }       
        valueByRef.set(ts);
        return ++getIndex;
    }
}
