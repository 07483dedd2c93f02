package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePathWhereClauseInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Describes one select against the store, covering its properties, how they map to database
 * columns, and how it is run.
 */
public interface ISelectDef extends CMStorePathWhereClauseInfo{

	/**
	 * Holds the positions of properties whose values come from the inheritance query.
	 */
	public int [] getInheritedPropertyMap();
	public int getInheritedPropertyCount();
	public CMDbStoreSelectDef getInheritanceQuery(CMDbConnection con) throws CMStoreUnexpected;
	public CMProperty[] getProperties();
	/**
	 * Returns a count of the number of properties in the properties array that
	 * are backed by database columns.
	 */
	public int getDbPropertyCount();

	/**
	 * Returns a mapping of the properties in the properties array that are backed by database columns. The mapping
	 * indicates which position in the database select the associated property is in.
	 */
	public int[]			getDbPropertyMap();
	/**
	 * Maps each property to its database column, as the inverse view of the db property map.
	 */
	public int[]			getPropertyDBColumnMap();
	
	public int getExternalPropertyCount();
	public int[] getExternalPropertyMap();
	
	/**
	 * When true, the select can be answered from the cache alone, without asking the database.
	 */
	public boolean resolvableInCache();
	public boolean retrievingLobs();
	/**
	 * Construct and then execute the SQL given the selected properties, an objectFilter, objectClassSearch, sort 
	 * propertyFilter and queryID.
	 * 
	 * @param con
	 * @param queryId
	 * @return ResultSet
	 * @throws SQLException
	 * @throws CMException
	 */
	public ResultSet execute(CMDbConnection con, String queryId)
			throws SQLException, CMException;
	/**
	 * The source ids and the in-clause info must describe the same set of ids, because the clause
	 * is bound from them.
	 */
	public ResultSet execute(CMDbConnection con, String queryId,
			int[] sourceIDs, CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo inClauseInfo) throws SQLException,
			CMException;

	public ResultSet execute(CMDbConnection con) throws SQLException,
			CMException;

	public ResultSet execute(CMDbConnection con, int[] ids)
			throws SQLException, CMException;
	
	/**
	 * When allTenants is true, rows from every tenant are returned instead of only the current
	 * tenant's.
	 */
	public ResultSet execute(CMDbConnection con, int[] ids, boolean allTenants) throws SQLException, CMException;

	/**
	 * Gets the SQL "Select" statement that will be used by the execute() passing ids[].
	 * 
	 * @return String
	 */
	public String getSelectStmt();
	/**
	 * Gets the SQL "Where" clause that will be used by the execute() passing ids[].
	 * 
	 * @return String
	 */
	public String getWhereClause();	
	
	public String getOrderBy();
	
	public CMDbColumn getPropertyColumn(CMProperty prop);
	
	public String getColumnAlias(CMProperty prop);
	
	/**
	 * Tells callers to build a COUNT subquery in place of an EXISTS subquery.
	 */
	public boolean useCountInsteadOfExistsExpression();
}
