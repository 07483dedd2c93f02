package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMTenantCountSizeInfo;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class calculates the size and count of CMObject records of a given class per tenant.
 */
public class ObjectSizeByTenant extends CMDbSizeExecutable
{

	/* used as a parameter in the prepared statement */
	protected CMObjectClass objectClass;

	/**
	 * Tenant ids to restrict the query to; null or empty means every tenant, as decided by
	 * filterByTenant().
	 */
	protected int[] forTenantsIds;

	/* A Map<Integer, CMTenantCountSizeInfo> which contains the results of the calculation. It is a map where the key is the tenantId. */
	protected Map<Integer, CMTenantCountSizeInfo> result;

	/**
	 * This class calculates the size and count of CMObject records of a given class per tenant.
	 * 
	 * @param forTenants list of tenantIds to run this class for. If null or empty, then it will process all tenants.
	 */
	public ObjectSizeByTenant(CMDbStore store, int[] forTenants)
	{
		super(store);
		this.forTenantsIds = forTenants;
	}

	/**
	 * Resets the result map on each call, so results from a previous calculation are not carried
	 * over; the returned map is the live field.
	 */
	public Map<Integer, CMTenantCountSizeInfo> calculate(Set<String> tables, CMObjectClass objectClass) throws CMException
	{
		this.objectClass = objectClass;
		this.result = new HashMap<Integer, CMTenantCountSizeInfo>();
		this.execute(tables);
		return result;
	}

	protected boolean useDirtyRead()
	{
		return true;
	}

	protected boolean appendSqlForTable(SqlBuilder sql, String table, Map<String, HashMap<String, Object>> columns)
			throws CMException, SQLException
	{

		// build the SQL query
		sql.select().aliasedColumn("o", "TENANTID").separator();
		// Column 2 is the row count; extractResult reads columns by position, so TENANTID, count
		// and the size columns must stay in this order.
		sql.count().append("*").closeBracket().separator();

		// With no size columns to sum there is nothing to select, so no query is built for this
		// table.
		boolean addedSql = appendSizeColumnsSql(sql, columns);
		if(!addedSql)
			return false;

		sql.from().aliasedTable("s", table);
		sql.innerJoin().aliasedTable("o", "CMOBJECTS");
		sql.onJoinConditionEquals("s", "CMID", "o", "CMID");
		// The class id is bind parameter 1; any tenant ids follow from index 2, matching
		// bindParameters.
		sql.where().aliasedColumn("o", "CLASSID").equalsBindParameter();

		if(filterByTenant())
		{
			appendTenantFilterClause(sql, "o");
		}

		sql.groupBy().aliasedColumn("o", "TENANTID");
		return true;
	}

	/**
	 * Appends an and clause to filter the given table-alias by the set of tenants provided by the forTenantIds setting.
	 */
	protected void appendTenantFilterClause(SqlBuilder sql, String tableAlias)
	{
		sql.and().aliasedColumn(tableAlias, "TENANTID");
		// Emits one IN placeholder per tenant id, so the count here must equal the number bound in
		// bindParameters.
		CMDbStoreDMLDef.appendInBindVariables(sql.getSqlGenerator(), sql.getBuffer(), forTenantsIds.length);
	}

	protected void bindParameters(PreparedStatement stmt) throws SQLException
	{
		stmt.setInt(1, objectClass.getID());
		if(filterByTenant())
		{
			CMDbStoreDMLDef.bindInts(2, stmt, forTenantsIds, 0, forTenantsIds.length);
		}
	}

	protected void extractResult(ResultSet resultSet) throws SQLException
	{
		while(resultSet.next())
		{
			// A tenant can appear once per sized table; the count is taken from the first row seen
			// and later rows only add size.
			Integer tenantId = new Integer(resultSet.getInt(1));
			CMTenantCountSizeInfo info = result.get(tenantId);
			if(null == info)
			{
				info = new CMTenantCountSizeInfo(objectClass.getName(), tenantId, resultSet.getLong(2));
				result.put(tenantId, info);
			}
			// Reads only the first size column, so the running size is the sum of column 3 across
			// tables.
			info.incrementSize(resultSet.getLong(3));
		}
	}

	protected boolean filterByTenant()
	{
		return (forTenantsIds != null && forTenantsIds.length > 0);
	}

}
