package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;

import java.sql.SQLException;

/**
 *  CMDbStoreDefaultLocalizedStringTablAddDef is used to insert a row into the
 *  default table for primary localized string properties.
 *  The construction of the row data is checking if the string value is null, or
 *  of String or CMDbStoreString type, and then constructs a
 *  CMDbStoreLocalizedStringArray with default locale of content Locale. Values
 *  of other types are passed on unchanged.
 *  The base class's execute(con, objectID) will use the
 *  constructed CMDbStoreLocalizedStringArray to do further execution.
 */

class CMDbStoreDefaultLocalizedStringTablAddDef extends CMDbStoreMultipleLocalizedStringTableAddDef {
    /**
     *  Constructor for the adddef which initializes the object.
     */
    CMDbStoreDefaultLocalizedStringTablAddDef(String tableName) {
        super(tableName);
    }

    /**
     *  Execute the insert statement.
     *
     *  @param con      database connection to use for executing the statement
     *  @param objectID ID of the object that was inserted into the table with the multiple
     *                 property.
     *
     *  @throws SQLException throws exception in the case of a database error executing the insert.
     *  @throws CMException throws CMException in the case of any other execution error.
     */
    public void execute( CMDbConnection con, int objectID ) throws SQLException, CMException {

        int propCount     = numProps_;
        for( int propIdx = 0; propIdx != propCount; ++propIdx ) {
            // For each property, if the value is a String, convert to a localized string array.
            // An empty or null value is stored as null.
            //
            Object value = values_[propIdx];
            // Only exact String or CMDbStoreString values are wrapped, because getClass is
            // compared, not instanceof. Subclasses and arrays that are already localized are
            // passed through unchanged.
            if( (value == null) || ( (value.getClass() == java.lang.String.class)
                                  || (value.getClass() == CMDbStoreString.class) )
               ) {
                String strValue;
                if( values_[propIdx] == null )
            		strValue = null;
                else
                	strValue = values_[propIdx].toString();

                // Do the same handling as base class localized string add deff
                if( strValue == null )
                    strValue = "";

                // Null and "" both end up as null, so no row is built for an empty value.
                if (strValue.equals("")) {

                    // Convert the empty string value to null.
                    //
                    values_[propIdx] = null;
                }
                else {
                    CMDbStoreLocalizedStringArray strings = new CMDbStoreLocalizedStringArray();
                    // The single entry is tagged with the current content locale preference of the
                    // execution context.
                    CMStringLocale locale = CMDbStoreStringLocales.findLocale(CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE));
                    strings.add(new CMDbStoreLocalizedString(locale, strValue));
                    values_[propIdx] = strings;
                }
            }
        } // end for each prop

        // The base insert runs on values_ after this conversion, so each string value is written
        // as a one-entry localized array.
        super.execute(con, objectID);
    } // end execute

} // end CMDbStoreDefaultLocalizedStringTablAddDef
