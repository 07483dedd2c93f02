/*
 * Finds the stored size of each object across all property tables and reports each (cmid, size)
 * pair to a listener. calculate stores the listener and then passes the property table set to the
 * inherited execute, which works through the hooks overridden here. appendSqlForTable builds one
 * query per table, optionally joined to CMOBJECTS for tenant filtering. extractResult then streams
 * the rows. calculate must be the entry point, because extractResult needs the listener it sets.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.dbstore.CMDbSizeExecutable;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreMetadataUtil;
import com.norbevia.cm.dbstore.SqlBuilder;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllTablesCmidSize extends CMDbSizeExecutable {
	
	public interface SizedListener {
		void sized(int cmid, long size);
	}
	
	protected SizedListener listener;
	private int[] tenantIdFilter;
	private Map<String, List<String>> ignoredColumns;

	public AllTablesCmidSize(CMDbStore store, int[] tenantIdFilter, Map<String, List<String>> ignoredColumns) {
		super(store);
		this.tenantIdFilter = tenantIdFilter;
		this.ignoredColumns = ignoredColumns;
		// A null map becomes an empty map, so appendSqlForTable can call containsKey without
		// checking for null.
		if (ignoredColumns == null) {
			this.ignoredColumns = Collections.emptyMap();
		}
	}

	public void calculate(SizedListener listener) throws CMException {
		this.listener = listener;
		// Copying into a HashSet drops any duplicate table names.
		Set<String> tables = new HashSet<>(CMDbStoreMetadataUtil.getPropertyTablesList());
		execute(tables);
	}

	@Override
	protected boolean appendSqlForTable(SqlBuilder sql, String table, Map<String, HashMap<String, Object>> columns) throws CMException, SQLException {
		if (ignoredColumns.containsKey(table)) {
			// The map is copied before any columns are removed, so the caller's column metadata is
			// left unchanged.
			columns = new HashMap<>(columns);
			List<String> columnsToIgnore = ignoredColumns.get(table);
			for(String column:columnsToIgnore) {
				columns.remove(column);
			}
		}
		
		sql.select().aliasedColumn("s", "CMID").separator();
		// When appendSizeColumnsSql reports failure, this table is skipped and false is returned.
		if (!appendSizeColumnsSql(sql, columns)) {
			return false;
		}
		sql.from().aliasedTable("s", table);

		// Tenants are filtered through a join to CMOBJECTS, because the property table is only
		// matched to it by CMID.
		if (tenantIdFilter != null && tenantIdFilter.length != 0) {
			sql.innerJoin().aliasedTable("objs", "CMOBJECTS").onJoinConditionEquals("s", "CMID", "objs", "CMID");
			sql.where().aliasedColumn("objs", "TENANTID").in(tenantIdFilter);
		}
		// Grouping by CMID gives one row per object for this table. The same cmid can therefore be
		// reported once for each table that holds it.
		sql.groupBy().aliasedColumn("s", "CMID");
		return true;
	}

	@Override
	protected void bindParameters(PreparedStatement stmt) throws SQLException {
		// No parameters to bind
	}

	@Override
	protected void extractResult(ResultSet resultSet) throws SQLException {
		while(resultSet.next()) {
			// Column 1 is CMID and column 2 is the size expression built by appendSizeColumnsSql.
			listener.sized(resultSet.getInt(1), resultSet.getLong(2));
		}
	}

}
