package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes one row per item of each array-valued property, so a single update can insert several
 * localized rows for the same object.
 */
class CMDbStoreMultipleLocalizedStringTableUpdateDef extends CMDbStoreUpdateDef
{
	public CMDbStoreMultipleLocalizedStringTableUpdateDef( String table )
	{
		super(table);
	}

	// Set up required data
	boolean preExecute( CMDbConnection con, int[] objectIDs ) throws SQLException, CMException
	{
		// Get sql generator for connection
		ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

		// For non name tables , Delete current entries for locales if they will be updated
		if ( !getTableName().equals("CMOBJNAMES") )
		{
			StringBuffer whereClauseExt = new StringBuffer();

			// Add multilingual properties to the where clause
			boolean bFirstProp = true;
			// Builds " (PROPNAME='A' OR PROPNAME='B' ) " from the multilingual properties so the
			// delete touches only the rows about to be rewritten.
			for( int i = 0 ; i < numProps_ ; i++ )
			{
				CMDbProperty prop = properties_[i];

				if ( prop != null && prop.isMultilingualRelated() == true )
				{
					if ( bFirstProp )
					{
						whereClauseExt.append(" ");
						whereClauseExt.append(sqlGenerator.createOpeningBracket());
					}

					if ( !bFirstProp )
						whereClauseExt.append(sqlGenerator.createOrSql());

					whereClauseExt.append("PROPNAME");
					whereClauseExt.append(sqlGenerator.createEqualsSql());
					whereClauseExt.append(sqlGenerator.createStringLiteralSingleQuote());
					whereClauseExt.append(prop.getNameInTable());
					whereClauseExt.append(sqlGenerator.createStringLiteralSingleQuote());
					whereClauseExt.append(" ");

					bFirstProp = false;
				}
			}

			// The bracket is opened only when the first multilingual property is seen, so it is
			// closed only when something was appended.
			if ( whereClauseExt.length() > 0 )
			{
				whereClauseExt.append(sqlGenerator.createClosingBracket());
			}

			// All multi lingual properties are string properties so we
			// should be save executing a delete query
			CMDbStoreDeleteDef deleteDef = new CMDbStoreDeleteDef( getTableName() );
			// A non-null extension string is passed whenever numProps_ is positive, so if no
			// property is multilingual the empty string goes in and the delete is not narrowed by
			// PROPNAME.
			deleteDef.execute( con , (numProps_>0 ? whereClauseExt.toString() : null), objectIDs );
		}

		return true;
	}

	// Do this when table is clear
	void postExecute( CMDbConnection con, int[] objectIDs ) throws SQLException, CMException
	{
		// For non name tables , Delete VALUE = NULL entires if they exist
		if ( !getTableName().equals("CMOBJNAMES") )
		{
			CMDbStoreDeleteDef deleteDef = new CMDbStoreDeleteDef( getTableName() );
			// Runs after the inserts; rows whose VALUE came out NULL are removed so a null item is
			// not kept as a localized value.
			deleteDef.execute( con , "VALUE is NULL", objectIDs );
		}
	}

	void execute( CMDbConnection con, int objectID) throws SQLException, CMException, CMStoreUnexpected
	{
		int[] objectIDs = new int[1];
		objectIDs[0] = objectID;
		execute( con, objectIDs );
	}

	void execute( CMDbConnection con, String additionToSetClause, int objectID) throws SQLException, CMException, CMStoreUnexpected
	{
		throw new java.lang.IllegalStateException("Function is not implemented");
	}

	void execute( CMDbConnection con, String additionToSetClause, int[] objectIDs) throws SQLException, CMException, CMStoreUnexpected
	{
		throw new java.lang.IllegalStateException("Function is not implemented");
	}

	void execute( CMDbConnection con, String additionToSetClause, String additionToWhereClause, int[] objectIDs) throws SQLException, CMException, CMStoreUnexpected
	{
		throw new java.lang.IllegalStateException("Function is not implemented");
	}

	void execute( CMDbConnection con, int[] objectIDs ) throws SQLException, CMException, CMStoreUnexpected
	{
		// Get sql generator for connection
		ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

		// Do pre-exec processing
		preExecute( con, objectIDs );
		// Reset on every call, so the flag reflects only the table of this update.
		bIsNameUpdate_ = false;

		// check if we are in a name table update
		if ( getTableName().equals("CMOBJNAMES") )
		{
			bIsNameUpdate_ = true;
		}

		// Retrieve first property
		CMDbProperty firstprop = properties_[0];

		// Create INSERT SQL from first property name and property values to insert
		String insertSql = sqlGenerator.createInsertMultipleLocalizedStringTableUpdateSql( getTableName() , firstprop );

		// Now execute by binding and repeating the statement for each object id and bind setting
		executeNTimesInGroups( con, insertSql, objectIDs, null );

		// Do post execute processing
		postExecute( con, objectIDs );
	}

	private int bindPropIdx_ = -1;
	private int bindValueIdx_ = -1;
	private boolean bIsNameUpdate_ = false;

	protected void resetBindParameters()
	{
		bindPropIdx_ = -1;
		bindValueIdx_ = -1;
	}

	protected boolean executeNTimesInGroupsNext( CMDbConnection con )
	{
		if ( bindPropIdx_ < 0 )
		{
			// The first call starts at the first property and item; later calls step to the next
			// item.
			bindPropIdx_ = bindValueIdx_ = 0 ;
		}
		else
		{
			bindValueIdx_++;
		}

		boolean bFound = false;
		while( !bFound && bindPropIdx_ < numProps_ )
		{
			// Check to see if we are at end of current property
			// For array properties
			if ( bindValueIdx_ > 0 && bindValueIdx_ >= ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize() )
			{
				// If at end then move onto next valid property value
				// ie.. benign non null and non null size
				bindValueIdx_ = 0;
				bindPropIdx_++;
			}

			// Iterate to find valid property for 0 index
			if ( bindValueIdx_ == 0 )
			{
				// Skips properties whose value is null or an empty array; they bind no rows.
				while( bindPropIdx_ < numProps_ )
				{
					if ( values_[bindPropIdx_] == null || ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize() == 0 )
					{
						bindPropIdx_++;
						continue;
					}
					break;
				}
			}

			if ( bindPropIdx_ < numProps_ && bindValueIdx_ < ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize() )
				bFound = true;
		}

		// False once every property is used up; with no values at all the first call already
		// returns false.
		return bindPropIdx_ < numProps_;
	}

	/**
	 * Binds the property name (except for CMOBJNAMES) and then the current item, returning the
	 * next free parameter index.
	 */
	protected int bindParametersNext( int bindOffset, PreparedStatement stmt ) throws SQLException, CMException
	{
		// If we have no valid next values indicate so
		if ( bindPropIdx_ < 0 || bindValueIdx_ < 0 || bindPropIdx_ >= numProps_ )
			throw new java.lang.IllegalStateException("No next bind value");

		// If somehow we fall off the array
		if ( values_[bindPropIdx_] == null ||
			 ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize() == 0 ||
			 bindValueIdx_ >= ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize() )
			throw new java.lang.IllegalStateException("No next bind value");

		int stmtIdx = bindOffset;

		// Get property and value to process , guaranteed to be valid value for property index
		CMDbProperty prop = properties_[bindPropIdx_];
		CMArrayPropertyValue values = (CMArrayPropertyValue)values_[bindPropIdx_];

		// get property name
		// Initialize with empty string
		String propName = "";

		// If not a name only update then get the property name
		// For single location smaller tables, there is no need for a property name column
		if ( bIsNameUpdate_ == false && prop.isMultilingualRelated() )
			propName = prop.getNameInTable();

		// Take care of property name binding
		if ( bIsNameUpdate_ == false )
		{
			// CMOBJNAMES rows carry no property name column, so nothing is bound for it there.
			stmt.setString( stmtIdx++, propName );
		}

		// Call default implmentation to bind parameters
		stmtIdx = CMDbStorePropertySerialization.bindParameterByProperty( stmt, stmtIdx, prop, values.getItem(bindValueIdx_) );

		return stmtIdx;
	}
};
