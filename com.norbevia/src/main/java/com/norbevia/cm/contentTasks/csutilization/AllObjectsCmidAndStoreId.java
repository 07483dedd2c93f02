/*
 * Runs one SQL query that joins CMOBJECTS to CMSTOREIDS on CMID and passes each (cmid, storeId)
 * row to a listener in cmid order. An optional tenant filter adds a WHERE TENANTID IN clause. Any
 * SQLException is wrapped in a CMException, and the statement is closed in a finally block.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.ICMDbStoreSqlGenerator;
import com.norbevia.cm.dbstore.SqlBuilder;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AllObjectsCmidAndStoreId {
	
	public interface AllObjectQueryListener {
		void foundObject(int cmid, String storeId);
	}

	private int[] tenantIdFilter;

	public AllObjectsCmidAndStoreId(int[] tenantIdFilter) {
		this.tenantIdFilter = tenantIdFilter;
	}

	public void execute(CMDbConnection connection, AllObjectQueryListener listener) throws CMException {
		ICMDbStoreSqlGenerator sqlGenerator = connection.getSqlGenerator();
		SqlBuilder sql = new SqlBuilder(sqlGenerator);
		
		final String objs = "objs";
		final String ids = "ids";

		sql.select().aliasedColumn(objs, "CMID").separator().aliasedColumn(ids, "STOREID");
		sql.from().aliasedTable(objs, "CMOBJECTS").innerJoin()
			.aliasedTable(ids, "CMSTOREIDS").onJoinConditionEquals(objs, "CMID", ids, "CMID");

		// A null or empty filter adds no WHERE clause. Every object that has a store-id row is
		// returned, for all tenants.
		if (tenantIdFilter != null && tenantIdFilter.length != 0) {
			sql.where().aliasedColumn(objs, "TENANTID").in(tenantIdFilter);
		}
		sql.orderBy().aliasedColumn(objs, "CMID");
		
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql.toString());
			ResultSet resultSet = statement.executeQuery();
			while(resultSet.next()) {
				// Columns are read by position, matching the select order: 1 is CMID and 2 is
				// STOREID.
				listener.foundObject(resultSet.getInt(1), resultSet.getString(2));
			}
		}
		catch(SQLException sqlE) {
			throw new CMException(sqlE);
		}
		finally {
			CMDbStoreUtil.safeCloseStatement(statement);
		}
	}

}
