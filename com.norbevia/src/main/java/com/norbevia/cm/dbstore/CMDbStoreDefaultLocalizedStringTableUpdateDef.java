/*
 * Writes the localized strings of default multilingual properties: for each property added with
 * addColumn it updates the existing row of every object, and inserts a row in the content locale
 * when the update matched nothing and the value is not empty. Per property, the locale id property
 * is turned into a select def whose statement and where clause feed the SQL generator, which
 * returns an insert/update pair. The update is prepared once per property, while the insert is
 * prepared only when first needed. The single-object overload delegates to the array overload, and
 * the overloads taking extra set or where clauses throw.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreStringBinder;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Updates the localized strings of default multilingual properties.
 * For every object the existing row is updated; when no row was updated and
 * the value is not empty, a new row is inserted for the content locale.
 */
public class CMDbStoreDefaultLocalizedStringTableUpdateDef extends CMDbStoreMultipleLocalizedStringTableUpdateDef {
    public CMDbStoreDefaultLocalizedStringTableUpdateDef( String table ) {
        super( table );
    }

    // Updates the localized strings for one object.
    //
    // Parameter:
    // objectID - object identifier
    //
    @Override
    void execute( CMDbConnection con, int objectID ) throws SQLException, CMException, CMStoreUnexpected {
        // A one-element array lets the single object go through the same per-property loop as the
        // bulk case.
        int[] objectIDs = new int[1];
        objectIDs[0] = objectID;
        execute( con, objectIDs );
    }

    @Override
    void execute( CMDbConnection con, String additionToSetClause, int objectID ) throws SQLException, CMException, CMStoreUnexpected {
        // Callers that pass additions to the set clause get IllegalStateException here, so only
        // the overloads without clause additions can be used with this class.
        throw new IllegalStateException( "Function is not implemented" );
    }

    @Override
    void execute( CMDbConnection con, String additionToSetClause, int[] objectIDs ) throws SQLException, CMException, CMStoreUnexpected {
        throw new IllegalStateException( "Function is not implemented" );
    }

    @Override
    void execute( CMDbConnection con, String additionToSetClause, String additionToWhereClause, int[] objectIDs ) throws SQLException,
            CMException, CMStoreUnexpected {
        throw new IllegalStateException( "Function is not implemented" );
    }

    // Updates the localized strings for the given objects, inserting a row
    // for every object whose update changed nothing.
    //
    @Override
    void execute( CMDbConnection con, int[] objectIDs ) throws SQLException, CMException {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        // Runs once per column added with addColumn, so at most 100 properties, each handled with
        // its own pair of statements.
        for ( int propIdx = 0; propIdx != numProps_; propIdx++ ) {
            CMDbProperty prop = properties_[propIdx];
            String value = (String) values_[propIdx];
            // A null value is written as the empty string; empty strings are still updated but
            // never inserted (see the check on result below).
            if ( value == null )
                value = "";
            CMProperty localeIdProp = null;
            // Every property must be a default multilingual property; a wrong one throws only when
            // its turn comes, after earlier properties have already been written.
            if ( !prop.isDefaultMultilingualProperty() ) {
                throw new IllegalStateException( "invalid property in CMDbStoreDefaultNamesTableUpdateDef" );
            }
            localeIdProp = prop.getLocaleIdProp();
            //
            // Select of the locale id property, used by the generated SQL.
            //
            CMDbStoreSelectDef localeIdSelectDef = new CMDbStoreSelectDef( con, null, new CMProperty[] { localeIdProp }, null );
            // The locale id select statement and where clause are handed to the generator, which
            // embeds them in the SQL it builds.
            String localeIdSelectStmt = localeIdSelectDef.getSelectStmt();
            String localeIdWhereClause = localeIdSelectDef.getWhereClause();
            // SQLs[0] is the insert and SQLs[1] the update; the bind positions below must match
            // what the generator produces.
            String[] SQLs = sqlGenerator.createDefaultLocalizedStringTableUpdateSQLs( getTableName(), prop, value, localeIdSelectStmt,
                    localeIdWhereClause );
            //
            // The first SQL is for INSERT, the second SQL is for UPDATE.
            //
            String updateSQLComplete = SQLs[1];
            PreparedStatement update = con.prepareStatement( updateSQLComplete );
            PreparedStatement insertStmt = null;
            // The content locale from the execution context supplies the internal and mapped ids
            // bound into every insert for this property.
            CMDbStoreStringLocale locale = (CMDbStoreStringLocale) CMDbStoreStringLocales.findLocale( CMExecutionContext.get().getPreference(
                    CMPreference.CONTENTLOCALE ) );
            try {
                for ( int iCMID = 0; iCMID < objectIDs.length; iCMID++ ) {
                    //
                    // Update first; insert only when no row was updated.
                    int colIdx = 1;
                    //
                    // bind row values
                    //
                    CMDbStoreStringBinder.bind( update, colIdx++, value );
                    //
                    // bind primary key
                    //
                    update.setInt( colIdx++, objectIDs[iCMID] );
                    //
                    // bind object id again
                    //
                    update.setInt( colIdx++, objectIDs[iCMID] );
                    // A result of 0 means the object had no row to update.
                    int result = CMDbConnection.executeUpdate( update );
                    // For example, with value "" and no existing row, nothing is written for that
                    // object.
                    if ( result == 0 && value.equals( "" ) == false ) {
                        // Prepared lazily so that runs where every update hits a row never prepare
                        // the insert; once prepared, it is reused for later objects of the same
                        // property.
                        if ( insertStmt == null ) {
                            String insertSQLComplete = SQLs[0].toString();
                            insertStmt = con.prepareStatement( insertSQLComplete );
                        }
                        //
                        // bind primary key
                        //
                        colIdx = 1;
                        insertStmt.setInt( colIdx++, objectIDs[iCMID] );
                        //
                        // bind nameprop.
                        //
                        if ( prop.isMultilingualRelated() ) {
                            // Binding the name column shifts every later position by one.
                            insertStmt.setString( colIdx++, prop.getNameInTable() );
                        }
                        //
                        // bind locale id
                        //
                        insertStmt.setShort( colIdx++, locale.getInternalID() );
                        //
                        // bind name.
                        //
                        CMDbStoreStringBinder.bind( insertStmt, colIdx++, value );
                        //
                        // the position of the object id parameters depends on the DBMS
                        //
                        if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 || CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY
                                || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX ) {
                            // Trace for a multilingual-related property on DB2, Derby or Informix:
                            // 1 id, 2 name, 3 internal locale id, 4 value, 5 id, 6 true, 7 mapped
                            // id, 8 id, 9 mapped id; on other DBMSs: 1 id, 2 name, 3 internal id,
                            // 4 value, 5 true, 6 mapped id, 7 mapped id, 8 id.
                            insertStmt.setInt( colIdx++, objectIDs[iCMID] );
                        }

                        //
                        // default flag and mapped locale id
                        //
                        insertStmt.setBoolean( colIdx++, true );
                        insertStmt.setShort( colIdx++, locale.getMappedID() );

                        if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 || CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY
                                || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX ) {
                            insertStmt.setInt( colIdx++, objectIDs[iCMID] );
                        }
                        insertStmt.setShort( colIdx++, locale.getMappedID() );

                        if ( CMDbConnection.dbms_ != CMDbConnection.DBMS_DB2 && CMDbConnection.dbms_ != CMDbConnection.DBMS_DERBY
                                && CMDbConnection.dbms_ != CMDbConnection.DBMS_INFORMIX ) {
                            insertStmt.setInt( colIdx++, objectIDs[iCMID] );
                        }
                        //
                        // execute insert statement
                        //
                        CMDbConnection.executeUpdate( insertStmt );
                    }
                }
            } finally {
                // Both statements are closed when this property's objects are done, so the next
                // property prepares its own.
                CMDbStoreUtil.safeCloseStatement( update );
                CMDbStoreUtil.safeCloseStatement( insertStmt );
            }
        }
    }

    @Override
    boolean preExecute( CMDbConnection con, int[] objectIDs ) throws SQLException {
        // No preparation is done before execute, so this always reports that execution may go
        // ahead.
        return true;
    }
}
