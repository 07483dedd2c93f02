package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Classes that inherit from CMDbSizeExecutable obtain the value of some database statistics by issuing SQL statements.
 * They should implement the prepare, appendSqlForTable, bindParameters, and extractResult methods.
 */
public abstract class CMDbSizeExecutable
{
	protected CMDbStore store;

	protected CMDbSizeExecutable(CMDbStore store)
	{
		this.store = store;
	}

	/**
	 * Execute the SQL statement(s) and obtain the result value.
	 */
	protected void execute(Set<String> tables) throws CMException
	{
	    boolean changedIsolationLevel = false;
	    int defaultIsolation = -1;

	    CMDbConnection  con = store.getConnection();
		SqlBuilder      sql = new SqlBuilder(con.getSqlGenerator());

		PreparedStatement stmt  = null;
		ResultSet         rs    = null;
        CMDbStore.ReadTransactionHandle rtHandle = null;

		try
		{
		    // Issue dirty read isolation level if required
		    
		    if (useDirtyRead() && CMDbConnection.getDbmsInfo().getDbms() != CMDbConnection.DBMS_ORACLE)
		    {
		        // The earlier isolation level is saved so the finally block can put it back.
		        // Otherwise the pooled connection would stay at READ_UNCOMMITTED.
		        defaultIsolation = con.getConnection().getTransactionIsolation();
                con.getConnection().setTransactionIsolation(
                    Connection.TRANSACTION_READ_UNCOMMITTED);
                changedIsolationLevel = true;
		    }

			// Perform any required statement preparation.

			prepare(con);

            for( String table : tables )
            {
                sql.clear();
                
                // Tables without a CMID column are skipped before their column metadata is
                // fetched.
                if (!CMDbStoreMetadataUtil.containsCMIDColumn(table))
                    continue;

                Map<String,HashMap<String,Object>> columns = 
                    CMDbStoreFactory.getTableColumnProperties(table, con.getConnection());

                if( columns != null )
                {
                    // The subclass decides per table whether a query is issued. Returning false
                    // skips the prepare, bind and execute steps.
                    boolean keepGoingWithTable = appendSqlForTable(sql, table, columns);
                    if (!keepGoingWithTable)
                        continue;

                    stmt = con.prepareStatement(sql.toString());

                    // Allow parameter binding to be overridden

                    bindParameters(stmt);

                    // Execute statement, then allow result extraction to be overridden.
                    rtHandle = store.beginReadTransaction();

                    rs   = stmt.executeQuery();
                    extractResult(rs);

                    // The statement and read transaction are closed inside the loop so that each
                    // table holds only its own.
                    CMDbStoreUtil.safeCloseStatement(stmt);
                    stmt = null;
                    
                    if (rtHandle != null)
                        CMDbStore.releaseReadTransaction( rtHandle );
                    rtHandle = null;
                }
            }
		}
		catch (SQLException ex)
		{
			throw new CMException(ex);
		}
        finally
        {
            // stmt and rtHandle are cleared once released in the loop, so only a statement or
            // read transaction still open after an error is closed and released here.
            if( stmt != null )
                CMDbStoreUtil.safeCloseStatement( stmt );

            if( rtHandle != null )
                CMDbStore.releaseReadTransaction( rtHandle );
            
            if (changedIsolationLevel)
            {
                try
                {
                    con.getConnection().setTransactionIsolation( defaultIsolation );
                }
                catch (SQLException e)
                {
                    // A failure while restoring isolation is thrown from the finally block and
                    // replaces any exception already in flight.
                    throw new CMException(e);
                }
            }
        }
	}

	/**
	 * Allow for the subclass to prepare the statement.
	 */
	protected void prepare( CMDbConnection con) throws CMException, SQLException
	{
		// Default implementation does nothing.
	}

	/**
	 * Allow for the subclass to append the SQL for a table; returns false to skip the table.
	 */
	protected abstract boolean appendSqlForTable( SqlBuilder sql, String table, 
        Map<String,HashMap<String, Object>> columns ) throws CMException, SQLException;

    /**
     * Allow for the subclass to do application-defined parameter binding.
     */
	protected abstract void bindParameters(PreparedStatement stmt) throws SQLException;

	/**
	 * Allow for the subclass to extract the result value.
	 */
	protected abstract void extractResult(ResultSet rs) throws SQLException;

    /**
     * Use a dirty read isolation level when executing sql statements in this instance of 
     * CMDbSizeExecutable.
     */
    protected boolean useDirtyRead()
    {
        return false;
    }

    /**
     * Append SQL for the entire set of columns which counts toward the parent 
     * content entry's sizing information.
     */
    protected boolean appendSizeColumnsSql( SqlBuilder sql, 
        Map<String,HashMap<String,Object>> columnsMap )
    {
        // bFirst stays true until a sizable column is written. So the return value tells whether
        // any SQL was appended, and "+" is only placed between terms.
        boolean bFirst = true;

        Set<String> columnNames = columnsMap.keySet();
        
        for( String columnName : columnNames )
        {
            Map<String,Object> columnProps = columnsMap.get( columnName );

            if( columnProps == null )
                continue;

            String typeName = 
                (String) columnProps.get( "TYPE_NAME" );

            BigDecimal intProp = (BigDecimal) 
                columnProps.get( "DATA_TYPE" );

            // With no DATA_TYPE, the type starts at 0 and only correctColumnType can make it
            // sizable from TYPE_NAME.
            int dbType = 0;
            if( intProp != null )
                dbType = intProp.intValue();

            dbType = CMDbStoreUtil.correctColumnType(typeName, dbType);

            if( !columnTypeIsSizable( dbType ) )
                continue;

            if( !bFirst )
                sql.plus();

            // Each column adds one term, SUM(CAST(COALESCE(LENGTH(s.col), 0) AS bigint)). Terms
            // for two columns are joined with "+".
            sql.sum();
            sql.cast();
            // use special Coalesce command that gets handled by SQLGenerator
            sql.coalesce();
            sql.length().aliasedColumn(
                "s", 
                columnName).closeBracket().separator().append("0");
            sql.closeBracket();
            sql.as().append( CMDbStoreUtil.getBigintDatatypeName() ).closeBracket();
            sql.closeBracket();

            bFirst = false;
        }

        return( !bFirst );
    }

    /**
     * Column is sizable if it's of type CLOB or BLOB (when LOB length queries are
     * supported), LONGVARCHAR, LONGVARBINARY, LONGNVARCHAR or type -10.
     */
    protected boolean columnTypeIsSizable( int dbType )
    {
        // CLOB and BLOB count only when the DBMS supports LOB length queries. The long
        // variable-length types always count.
        return( ( ( dbType == Types.CLOB || dbType == Types.BLOB ) && CMDbConnection.
            getDbmsInfo().getLobLengthQuerySupported() ) || 
            dbType == Types.LONGVARCHAR || 
            dbType == Types.LONGVARBINARY || 
            dbType == -16 || 
            dbType == -10 );
    }

    protected CMDbStore getStore()
    {
        return( store );
    }
}
