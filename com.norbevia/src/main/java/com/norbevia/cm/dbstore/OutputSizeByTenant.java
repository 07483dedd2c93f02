package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMTenantCountSizeInfo;
import com.norbevia.cm.server.CMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class calculates the default size and count information for
 * CMOBJECTS records which reference the OUTPUT class.
 */
public class OutputSizeByTenant extends ObjectSizeByTenant
{

	private List<String> ignoredColumns;

	public OutputSizeByTenant(CMDbStore store, int[] forTenants)
	{
		// By default DATAPROP is left out of the per-table sizing because executeSecondarySizing
		// sizes the stored output data separately.
		this(store, forTenants, Arrays.asList(new String[] { "DATAPROP" }));
	}

	protected OutputSizeByTenant(CMDbStore store, int[] forTenants, List<String> ignoredColumns)
	{
		super(store, forTenants);
		this.ignoredColumns = ignoredColumns;
	}

	protected void execute(Set<String> tables) throws CMException
	{
		// The base query must run first so that the secondary pass adds to the counts it already
		// created.
		super.execute(tables);

		// Perform the sizing of the output data, including the EOS information.
		executeSecondarySizing();
	}

	/**
	 * Executes a second query which sums the CMDATA sizes of OUTPUT objects per tenant,
	 * separating records that have a size but no stored data (EOS) from records with stored data.
	 */
	protected void executeSecondarySizing() throws CMException
	{
		boolean changedIsolationLevel = false;
		int defaultIsolation = -1;

		CMDbConnection con = store.getConnection();
		SqlBuilder sql = new SqlBuilder(con.getSqlGenerator());

		PreparedStatement stmt = null;
		ResultSet rs = null;
		CMDbStore.ReadTransactionHandle rtHandle = null;
		try
		{
			// The isolation level is lowered only when the DBMS code is not 2; only then is it
			// restored in finally.
			if (CMDbConnection.getDbmsInfo().getDbms() != CMDbConnection.DBMS_ORACLE)
			{
				defaultIsolation = con.getConnection().getTransactionIsolation();
				con.getConnection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				changedIsolationLevel = true;
			}

			// Other DBMS codes skip this step; dirty reads are then left to prepare and the read
			// transaction.
			prepare(con);

			buildSql(sql);

			stmt = con.prepareStatement(sql.toString());

			// Bind the parameters twice, one for each portion of the UNION.
			int currentBindIndex = 1;
			if (filterByTenant())
			{
				for(int i = 0; i < 2; ++i)
				{
					// bindInts returns the next free index, so the second UNION half's tenant ids
					// follow straight after the first half's.
					currentBindIndex = CMDbStoreDMLDef.bindInts(currentBindIndex, stmt, forTenantsIds, 0, forTenantsIds.length);
				}
			}

			rtHandle = store.beginReadTransaction();
			rs = stmt.executeQuery();

			while (rs.next())
			{
				Integer tenantId = new Integer(rs.getInt(1));
				long size = rs.getLong(2);
				int count = rs.getInt(3);
				boolean isEos = rs.getInt(4) == 1;

				CMTenantCountSizeInfo info = result.get(tenantId);
				if (info == null)
				{
					// A tenant missing from the base results starts with this query's row count;
					// for tenants already present the count is not changed.
					info = new CMTenantCountSizeInfo(objectClass.getName(), tenantId, count);
					result.put(tenantId, info);
				}

				// Column 4 is the literal 1 for the EOS half of the UNION and 0 for the
				// stored-data half.
				if (isEos)
				{
					info.incrementSizeInEOS(size);
				}
				else
				{
					info.incrementSize(size);
				}
			}
		}
		catch (SQLException ex)
		{
			throw new CMException(ex);
		}
		finally
		{
			if(stmt != null)
			{
				CMDbStoreUtil.safeCloseStatement(stmt);
			}

			// Released even when the query fails; the isolation level is restored after that.
			CMDbStore.releaseReadTransaction(rtHandle);

			if (changedIsolationLevel)
			{
				try
				{
					con.getConnection().setTransactionIsolation(defaultIsolation);
				}
				catch (SQLException e)
				{
					throw new CMException(e);
				}
			}
		}
	}

	private void buildSql(SqlBuilder sql)
	{

		// Build two queries joined by a UNION: outputs which have a size but no stored data (EOS),
		// and outputs which have stored data.
		for (int i = 0; i < 2; ++i)
		{
			boolean isEOSSection = (i == 0);
			sql.select();
			// TENANTID
			sql.aliasedColumn("objs", "TENANTID").separator();
			// SIZE
			sql.sum().coalesce().aliasedColumn("data", "DATASIZE").separator().append("0").closeBracket().closeBracket().separator();
			// COUNT
			sql.count().append("*").closeBracket().separator();
			// IS_EOS flag
			sql.append(isEOSSection ? "1" : "0");

			sql.from().aliasedTable("objs", "CMOBJECTS").innerJoin().aliasedTable("data", "CMDATA");

			// JOIN CONDITION
			sql.onJoinConditionEquals("objs", "CMID", "data", "CMID");

			// where clause
			if (isEOSSection)
			{
				// Find records which have a size but no stored data
				sql.where().aliasedColumn("objs", "CLASSID").equalsValue(CMObjectClass.OUTPUT.getID()).and()
					.lobIsNull("data", "DATAPROP").and()
					.aliasedColumn("data", "DATASIZE").greaterThan(0);
			}
			else
			{
				// Stored-data half: every OUTPUT row with a non-null DATAPROP, whatever its
				// recorded size.
				sql.where().aliasedColumn("objs", "CLASSID").equalsValue(CMObjectClass.OUTPUT.getID()).and()
					.lobIsNotNull("data", "DATAPROP");
			}

			if(filterByTenant())
			{
				appendTenantFilterClause(sql, "objs");
			}

			// group by clause
			sql.groupBy().aliasedColumn("objs", "TENANTID");

			// UNION only after the first half, so exactly two SELECTs are joined.
			if (i == 0)
			{
				sql.union();
			}

		}
	}

	protected boolean appendSqlForTable(SqlBuilder sqlGenerator, String table,
			Map<String, HashMap<String, Object>> columns) throws CMException, SQLException
	{
		// Copies the map so that removing the ignored columns does not change the caller's shared
		// column map.
		Map<String, HashMap<String, Object>> columnsCopy = copyMap(columns);
		for(String ignored : ignoredColumns)
		{
			columnsCopy.remove(ignored);
		}

		return super.appendSqlForTable(sqlGenerator, table, columnsCopy);
	}

	protected Map<String, HashMap<String, Object>> copyMap(Map<String, HashMap<String, Object>> toCopy)
	{
		Map<String, HashMap<String, Object>> copy = new HashMap<String, HashMap<String, Object>>();
		copy.putAll(toCopy);
		return copy;
	}

}
