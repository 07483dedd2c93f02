package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OutputTotalSizeExecutable extends CMDbSizeExecutable
{
	// needed for prepare method
	private int[] objectIds;
	/**
	 * Built in prepare; supplies the extra FROM and WHERE text for the object id filter and is
	 * needed again for binding.
	 */
	private CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfo;

	// results
	private long dataSize;
	private long metadataSize;

	public OutputTotalSizeExecutable(CMDbStore store)
	{
		super(store);
	}

	public void calculate(Set<String> tables, int[] objectIds) throws CMException
	{
		this.dataSize = 0;
		this.metadataSize = 0;
		this.objectIds = objectIds;
		execute(tables);
	}

	protected void prepare(CMDbConnection con) throws CMException, SQLException
	{

		//Get object ids array and construct where cmids
		CMDbStoreDMLDef selectDefinition = new CMDbStoreDMLDef("");
		// The where column uses the alias "s" because appendSqlForTable aliases every sized table
		// as "s".
		this.whereCMIDsInfo = selectDefinition.constructWhereCMIDs(con, objectIds, "s.CMID" /*  where column name */, true,
				true);

	}

	protected boolean appendSqlForTable(SqlBuilder sql, String table, Map<String, HashMap<String, Object>> columns)
			throws CMException, SQLException
	{
		boolean isDataTable = table.equals("CMDATA");
		Map<String, HashMap<String, Object>> dataColumnMap = null;

		if(isDataTable)
		{
			// hide the dataprop column so that the default size
			// calculation ignores it.
			columns = new HashMap<String, HashMap<String, Object>>(columns);
			// DATAPROP is taken out so it is counted as data size in column 2 and not as metadata
			// in column 1.
			HashMap<String, Object> dataColumnInfo = columns.remove("DATAPROP");
			if(dataColumnInfo == null)
				throw new IllegalStateException("CMDATA table missing DATAPROP column.");

			dataColumnMap = Collections.singletonMap("DATAPROP", dataColumnInfo);
		}

		sql.select();
		boolean sqlAppended = appendSizeColumnsSql(sql, columns);
		if(!sqlAppended && !isDataTable)
			return false;

		if(isDataTable)
		{
			// The "0" keeps column 1 as metadata even when CMDATA has no other sized columns.
			if(!sqlAppended)
				// nothing was selected yet, so add a placeholder metadata size
				// before the separator.
				sql.append("0");

			sql.separator();
			appendSizeColumnsSql(sql, dataColumnMap);
		}
		else
		{
			// the blob is stored in the CMDATA table so we can't get that information
			// from the other tables.
			sql.separator();
			// Non-CMDATA tables hold no blob, so column 2 is the constant 0.
			sql.append("0");
		}

		sql.from().aliasedTable("s", table);

		sql.append(whereCMIDsInfo.fromClause_);
		sql.where().append(whereCMIDsInfo.whereClause_);
		return true;
	}

	protected void bindParameters(PreparedStatement stmt) throws SQLException
	{
		CMDbStoreDMLDef.bindWhereCMIDsInfo(1, stmt, objectIds, whereCMIDsInfo);
	}

	protected void extractResult(ResultSet resultSet) throws SQLException
	{
		// Only one row is read per table, and each table's sizes are added to the running totals.
		if(resultSet.next())
		{
			metadataSize += resultSet.getLong(1);
			dataSize += resultSet.getLong(2);
		}
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public long getMetadataSize()
	{
		return metadataSize;
	}
}
