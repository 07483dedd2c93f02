package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Binds and gets string column values.
 **/
public class CMDbStoreStringBinder implements CMDbStoreDataBinder {

    /**
     * Bind string data for the current record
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

        // Binds through the shared static routine, so the null and empty-string rules are the same
        // as in other binders.
        CMDbStoreStringBinder.bind(stmt, bindIndex, value);
        return ++bindIndex;
    }

    /**
     * get next string value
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

        valueByRef.set(CMDbStoreStringBinder.get(rs, getIndex));
        return ++getIndex;
    }

    
    // Public so that other binders can reuse them.

    /**
     * Binds a string value, handling null and empty strings per dbms.
     *
     * @param stmt
     * @param bindIndex
     * @param value
     * @throws SQLException
     *
     */
    public final static void bind(PreparedStatement stmt, int bindIndex, Object value) throws SQLException {

         // A null binds as LONGVARCHAR on dbms 8 and as VARCHAR elsewhere.
         if (value==null) {
             // The null type depends on the dbms
             if (CMDbConnection.dbms_==CMDbConnection.DBMS_INFORMIX) {
                 stmt.setNull(bindIndex,java.sql.Types.LONGVARCHAR);
             } else {
                 stmt.setNull(bindIndex,java.sql.Types.VARCHAR);
             }
         }
         else if (value.getClass()!=String.class) {
             // Only an exact String is accepted.
             throw new IllegalStateException("Unexpected data type passed to CMDbStoreStringBinder.bindData: " + value.getClass().getName());
         }
         else {
             String bindValue = value.toString();

             // On dbms 2 and 4 an empty string is replaced by the marker string, and get maps it
             // back, so "" survives a round trip.
             if ((bindValue.length() == 0) &&
            		 ((CMDbConnection.dbms_==CMDbConnection.DBMS_SYBASE) ||
                      (CMDbConnection.dbms_==CMDbConnection.DBMS_ORACLE))) {

                        // An empty string is stored as the null character
                 bindValue = ORACLE_EMPTYSTRING;

             }

             // This is a simple string
             stmt.setString(bindIndex, bindValue);
         }
    }

    public final static  Object get(ResultSet rs, int getIndex) throws SQLException {
        String colValue = rs.getString(getIndex);

        // The marker maps back to "" only on dbms 2 and 4, the same dbms on which bind writes it.
        if (colValue != null &&
                ((CMDbConnection.dbms_==CMDbConnection.DBMS_SYBASE) ||
                  (CMDbConnection.dbms_==CMDbConnection.DBMS_ORACLE))) {
            if (colValue.equals(ORACLE_EMPTYSTRING)) {
                colValue = "";
            }
        }
        return colValue;
    }

    /**
     * Marker string that bind and get use for an empty string.
     */
    private static final String ORACLE_EMPTYSTRING = "\0";
}
