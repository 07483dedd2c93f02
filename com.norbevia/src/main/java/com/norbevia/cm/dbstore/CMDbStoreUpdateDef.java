package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.SQLException;

//  Provides updates to the database
class CMDbStoreUpdateDef extends CMDbStoreDMLDef
{

    /**
     * Constructor
     * 
     * @param  table  full table name
     */
    public CMDbStoreUpdateDef( String table )
    {
        super( table );
    }


    /**
     * Includes the columns that must be updated into the SQL statement
     * 
     * @param  con  The database connection
     * @param  buffer  The string buffer containing the update SQL statement
     * @param  prependComma  true if comma is needed
     * 
     * @return  The prependComma parameter for the next call to addPropertiesToSQL
     *
     * @throws  SQLException
     * @throws  CMException
     */
    protected boolean addPropertiesToSQL( CMDbConnection con, StringBuffer buffer, boolean prependComma )
        throws SQLException, CMException
    {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        // Starts from the caller's flag so columns appended here join earlier SET items with a
        // separator; the returned value tells the next caller whether one is needed.
        boolean bNextPrependComma = prependComma;
        // Oracle thin driver: non-null LOB values are first stored in a temporary LOB table
        if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver() )
        {
            // Runs before the SET text is built because the column loop below reads blobStmts_ to
            // choose between a subselect and a plain parameter marker.
            for ( int i = 0; i != numProps_; i++ )
            {
                CMDbProperty prop = properties_[ i ];
                if ( prop == null )
                {
                    continue;
                }
                CMDbStoreDataSerializer serializer = prop.getDataSerializer();
                Object value = values_[ i ];

                // If a LOB property and NULL then we can just do a regular set
                // otherwise do an optimzed insertion into a LOB
                if ( prop.storedAsBlob() && !serializer.lobIsNull( value ) && !prop.isExternalizable() )
                {
                    if ( blobStmts_ == null )
                    {
                        // Allocated lazily and indexed by property position; it stays null when no
                        // property needed a temporary LOB, which the column loop tests for.
                        blobStmts_ = new Integer[ numProps_ ];
                    }
                    blobStmts_[ i ] = con.storeTempBlob( prop, value );
                }
            }
        }

        for ( int i = 0; i != numProps_; i++ )
        {
            CMDbProperty prop = properties_[ i ];

            // A null property contributes no columns, so its slot is skipped without appending
            // anything.
            int propColumnCount = (prop == null) ? 0 : prop.columnCount();
            int colCount = propColumnCount;

            for ( int colIdx = 0; colIdx != colCount; colIdx++ )
            {
                CMDbColumn curColumn = prop.getColumn( colIdx );

                if ( bNextPrependComma )
                {
                    buffer.append( sqlGenerator.createColumnsSeparator() );
                }

                buffer.append( curColumn.getName() );

                // If we have bound a large value then we select it from the temporary LOB table:
                // set [COLUMN] = (select [COLUMN] from CMTMPLOBS ...)
                if ( curColumn.isLob() && blobStmts_ != null && blobStmts_[ i ] != null )
                {
                    // The type comes from the property's designated LOB column, not from
                    // curColumn, so the subselect casts to the LOB column's database type.
                    CMDbColumn col = prop.getColumn( prop.getLOBColumnIndex() );
                    buffer.append( sqlGenerator.createEqualsSql() );
                    buffer.append( sqlGenerator.createOpeningBracket() );
                    buffer.append( sqlGenerator.createSelectFromCMTMPLOBSSql( col.getDbType() ) );
                    buffer.append( sqlGenerator.createClosingBracket() );
                }
                else
                {
                    buffer.append( "=?" );
                }
                
                // After the first column every later column needs a separator, e.g. three columns
                // give "A=?,B=?,C=?".
                bNextPrependComma = true;
            }
        }
        return bNextPrependComma;
    }


    /**
     * Update the database with all the SQL commands collected in the buffer
     * 
     * @param  con  The connection to the database
     * @param  objectID  The object ID of the object to be updated
     * 
     * @throws  SQLException
     * @throws  CMException
     * @throws  CMStoreUnexpected
     */
    void execute( CMDbConnection con, int objectID )
        throws SQLException, CMException, CMStoreUnexpected
    {
        execute( con, null, objectID );
    }


    /**
     * Update the database with all the SQL commands collected in the buffer
     * 
     * @param  con  The connection to the database
     * @param  additionToSetClause  Extensions to set clause of update statement that do not correspond to properties
     * @param  objectID  The object ID of the object to be updated
     * 
     * @throws  SQLException
     * @throws  CMException
     * @throws CMStoreUnexpected 
     */
    void execute( CMDbConnection con, String additionToSetClause, int objectID )
        throws SQLException, CMException, CMStoreUnexpected
    {
        // Wraps the single id in a one-element array so all overloads share the group execution
        // path.
        int[] objectIDs = new int[1];
        objectIDs[0] = objectID;
        execute( con, additionToSetClause, objectIDs );
    }


    /**
     * Update the database with all the SQL commands collected in the buffer
     * 
     * @param  con  The connection to the database
     * @param  objectIDs  The array of object ID's of the objects to be updated
     * 
     * @throws  SQLException
     * @throws  CMException
     * @throws CMStoreUnexpected 
     */
    void execute( CMDbConnection con, int[] objectIDs )
        throws SQLException, CMException, CMStoreUnexpected
    {
        execute( con, null, objectIDs );
    }
    
    /**
     * Update the database with all the SQL commands collected in the buffer
     * 
     * @param  con  The connection to the database
     * @param  additionToSetClause  Extensions to set clause of update statement that do not correspond to properties
     * @param  objectIDs  The array of object ID's of the objects to be updated
     * 
     * @throws  SQLException
     * @throws  CMException
     * @throws CMStoreUnexpected 
     */
    void execute( CMDbConnection con, String additionToSetClause, int[] objectIDs ) 
        throws SQLException, CMException, CMStoreUnexpected
    {
        execute( con, additionToSetClause, null, objectIDs );
    }
    
    /**
     * Update the database with all the SQL commands collected in the buffer
     * 
     * @param  con  The connection to the database
     * @param  additionToSetClause  Extensions to set clause of update statement that do not correspond to properties
     * @param  additionToWhereClause  Extensions to where clause of update statement
     * @param  objectIDs  The array of object ID's of the objects to be updated
     * 
     * @throws  SQLException
     * @throws  CMException
     * @throws CMStoreUnexpected 
     */
    void execute( CMDbConnection con, String additionToSetClause, String additionToWhereClause, int[] objectIDs )
        throws SQLException, CMException, CMStoreUnexpected
    {

        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
                
        // An empty id list returns before any SQL is built, so no statement is run.
        if (objectIDs.length == 0)
        {
            // No objects to update
            return;
        }

        // Build the beginning part of the UPDATE
        StringBuffer beginUpdateStmt = new StringBuffer();
        beginUpdateStmt.append( sqlGenerator.createUpdateFromTableSetSql( tableName_ ) );

        // Save the length of the initial string 
        // this would be needed later to check if anything was appended
        int updateSetLength = beginUpdateStmt.length();
        
        boolean prependComma = false;
        
        // Append SET clause elements to beginUpdateStmt
        prependComma = addPropertiesToSQL(con, beginUpdateStmt, prependComma);
        
        // If we have additional SQL for the SET clause then append it
        if( additionToSetClause != null && additionToSetClause.length() > 0 )
        {
            if( prependComma )
            {
                beginUpdateStmt.append( sqlGenerator.createColumnsSeparator() );
            }
            beginUpdateStmt.append( additionToSetClause );
            // Not read after this point.
            prependComma = true;
        }
        if (updateSetLength == beginUpdateStmt.length())
        {
            // There is no need to perform an update.
            return;
        }
        beginUpdateStmt.append( sqlGenerator.createWhereSql() );
        // Append any additional WHERE clause elements
        if( additionToWhereClause != null && additionToWhereClause.length() > 0 ){
        	beginUpdateStmt.append( additionToWhereClause );
        	beginUpdateStmt.append( sqlGenerator.createAndSql() );
        }

        // Checked just before running the statements so a cancelled or timed-out request does no
        // database work.
        CMExecutionContext.checkCancelOrTimeOut();
        
        // The statement text ends with the WHERE (and optional AND) so each group of object ids
        // can be appended to it.
        executeInGroups( con, beginUpdateStmt.toString(), objectIDs, null );
    }

}  // end of CMDbStoreUpdateDef class
