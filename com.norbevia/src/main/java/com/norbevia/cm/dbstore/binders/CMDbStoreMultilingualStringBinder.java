package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.util.CMObjectRef;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Multi-lingual data binder. Converts to/from Dbms dependent 
// formats

public class CMDbStoreMultilingualStringBinder implements CMDbStoreDataBinder {
   
   /*
    * If true: 
    * The multi-lingual field has the format:
    *
    * char      
    *
    * If false: 
    * The multi-lingual field has the format:
    *
    * short     "logicalLocaleId"
    * char      "string"
    * boolean   "isDefault"
    * short/Null "mappedLocaleId"
    * 
    *   
    */
   private boolean usesLocaleMatching_;
   /**
    * The flag chooses how getData reads: one string column when true, four columns when false.
    */
   public CMDbStoreMultilingualStringBinder(boolean usesLocaleMatching) {
      usesLocaleMatching_ = usesLocaleMatching;
   }


    /**
     * bind data for the current record
     *
     * @param stmt - output
     * @param bindIndex - input 
     * @param parmValue - input value to bind
     * @return - next bind index
     * @exception SQLException 
     */
    public final int bindData(PreparedStatement stmt,
                              int bindIndex,
                              Object parmValue)
        throws SQLException {
        // Null is rejected outright rather than bound as SQL NULL.
        if (parmValue==null) {
            throw new IllegalStateException("Multiling string/token entry cannot be null");
        }
        // A String binds as one column; anything else is cast to Object[] and binds four columns.
        // The choice rests on the value's type, not on the constructor flag.
        if (parmValue.getClass() == String.class) {
            // In LocaleResolution store, this is a simple string    
            stmt.setString(bindIndex++, (String) parmValue);
        } else {

            // Otherwise, we're in the old multiling state (4 fields wide)
            Object[] value = (Object[])parmValue;
            // The locale and isDefault entries must be non-null; the cast and unboxing fail on
            // null. The string entry may be null, since the shared string binder handles it.
            stmt.setShort(bindIndex++, ((Short)value[0]).shortValue()); // Locale
            CMDbStoreStringBinder.bind(stmt, bindIndex++, value[1]); // String
            stmt.setBoolean(bindIndex++, ((Boolean) value[2]).booleanValue()); // Is default
            if (value[3]!=null) {
                stmt.setShort(bindIndex++, ((Short)value[3]).shortValue()); // Mapped locale
            } else {
                // A missing mapped locale binds NULL typed as INTEGER, though a present one binds
                // with setShort.
                stmt.setNull(bindIndex++, java.sql.Types.INTEGER); // Mapped locale
            }
        }
        // bindIndex has already been advanced past every column bound: by 1 for a string, or by 4
        // for the array.
        return bindIndex; 
    }

    /**
     * get next multiling record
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

        // getData follows the constructor flag, so the flag and the shape of the bound values must
        // agree with the column layout.
        if (usesLocaleMatching_) {
            // In LocaleResolution store, this is a simple string    
            valueByRef.set(CMDbStoreStringBinder.get(rs, getIndex));
            return ++getIndex;
        } else {
        
            // Otherwise, we're in the old multiling state (4 fields wide)
            Object[] value = new Object[4];
            // A NULL locale or isDefault column reads back as 0 or false; only the mapped locale
            // keeps null.
            value[0] = new Short(rs.getShort(getIndex)); // Locale
            value[1] = CMDbStoreStringBinder.get(rs, getIndex + 1); // String
            value[2] = new Boolean(rs.getBoolean(getIndex + 2)); // Is default
            value[3] = null; // Mapped locale
            // MappedLocale can be null
            short mappedLocaleID = rs.getShort(getIndex + 3); // Mapped locale
            // wasNull refers to the last read, the mapped locale column, so it must follow that
            // getShort directly.
            if (!rs.wasNull()) {
                value[3] = new Short(mappedLocaleID);
            }  
            valueByRef.set(value);
            // Four columns consumed, for example 5 in returns 9.
            return getIndex + 4;
        }
    }
}
