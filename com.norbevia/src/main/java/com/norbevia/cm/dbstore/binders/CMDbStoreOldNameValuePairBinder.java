package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

//NameValuePair binder. Converts to/from Dbms dependent formats

public class CMDbStoreOldNameValuePairBinder implements CMDbStoreDataBinder {

    /**
     * bind data for the current record
     * 
     * @param stmt - output
     * @param bindIndex - input 
     * @param valueToBind - input value to bind
     * @return - nextIndex 
     * @exception SQLException 
     */
    public final int bindData(PreparedStatement stmt,
                                int bindIndex, 
                                Object valueToBind)
        throws SQLException {

        // The value must be a String[] of at least two entries; the value entry may be null.
        if (valueToBind==null) {
            throw new IllegalStateException("NameValuePair cannot be null");
        }

        // A non-String[] value fails here with ClassCastException.
        String[] datum = (String[])valueToBind;

        if (datum[0]==null) {
            throw new IllegalStateException("Name cannot be null for NameValuePair");
        }
        // Name
        stmt.setString(bindIndex, datum[0]);

        // Value
        stmt.setString(bindIndex+1, datum[1]);

        // Name and value each take one column, so the index advances by 2.
        return bindIndex+2;
    }


    /**
     * get next name/value pair record
     * 
     * @param rs - resultset
     * @param getIndex - input/output
     * @param valueByRef - output, the name/value pair built from the next 2 columns
     * @return - next column index
     * @exception SQLException
     */
    public int getData(ResultSet rs,
                       int getIndex,
                       CMObjectRef valueByRef)
        throws SQLException {

        // Both columns are plain strings, so no dbms empty-string mapping applies here.
        String name = rs.getString(getIndex);
        String value = rs.getString(getIndex + 1);

        // Returns the same {name, value} shape that bindData accepts.
        valueByRef.set(new String[] {name, value});

        // Two columns consumed.
        return getIndex + 2;
    }
}
