/*
 * Sums size values over a set of tables for a given list of object ids. calculate clears the
 * running total, stores the ids and hands the table names to the inherited execute. The overrides
 * build one select per table restricted by a CMID condition, bind the ids into it, and add each
 * query's first column to the total. The ids, the CMID condition and the total are instance fields
 * shared across these calls.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TotalSizeExecutable extends CMDbSizeExecutable {

  private int[] objectIds;
  private CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfo;
  private long result;
  
  public TotalSizeExecutable(CMDbStore ds) {
    super(ds);
  }
  
  public long calculate(Set<String> supportedSizeTables, int[] cmIds) throws CMException {
    // Reset so a second call on the same instance does not add to the previous total.
    result = 0;
    objectIds = cmIds;
    execute(supportedSizeTables);
    return result;
  }
  
  @Override
  protected boolean appendSqlForTable(SqlBuilder sqlBuilder, String tableName, Map<String, HashMap<String, Object>> sizeColumnsMap)
    throws CMException, SQLException {
    sqlBuilder.select();

    boolean addedSql = appendSizeColumnsSql(sqlBuilder, sizeColumnsMap);
    if (!addedSql) {
      return false;
    }
    // The alias "s" must match the "s.CMID" column named in prepare.
    sqlBuilder.from().aliasedTable("s",tableName);
    sqlBuilder.append(whereCMIDsInfo.fromClause_);
    sqlBuilder.where().append(whereCMIDsInfo.whereClause_);
    return true;
  }
  
  @Override
  protected void bindParameters(PreparedStatement p) throws SQLException {
    // Reads whereCMIDsInfo, which only prepare sets, so prepare has to run first.
    CMDbStoreDMLDef.bindWhereCMIDsInfo(1, p, objectIds, whereCMIDsInfo);
  }
  
  @Override
  protected  void extractResult(ResultSet rs) throws SQLException  {
    // add returned value, if none, adds nothing.
    if (rs.next()) {
      // getLong returns 0 for SQL NULL, so a NULL sum leaves the total unchanged.
      result += rs.getLong(1);
    }
  }
  
  @Override
  protected void prepare(final CMDbConnection con) throws CMException, SQLException  {
    // prepare static part
    CMDbStoreDMLDef selectDefinition = new CMDbStoreDMLDef("");

    whereCMIDsInfo = selectDefinition.constructWhereCMIDs(con, objectIds, "s.CMID", true, true);
  }

  
}
