/*
 * Assembles a SQL command text in one StringBuffer through chained calls, each appending one
 * fragment. Most fragments come from the injected ICMDbStoreSqlGenerator, and a few are written
 * literally. Table aliases bound through aliasedTable, from(table, alias) or innerJoin(table,
 * alias) are recorded in a map, and aliases used by column calls go into a set, so validate() can
 * check that each column alias was bound. Callers append in SQL order and read the result with
 * toString() or getBuffer(). clear() resets all three pieces of state so the builder can be
 * reused.
 */
package com.norbevia.cm.dbstore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SqlBuilder {
  private Map<String, String> aliasToTable; // A mapping of table alias to
                                            // database table name, used
                                            // within the build SQL string.
  private Set<String> columnAliases; // The aliases that are used in the
                                     // columns added by this
                                     // builder, kept for verification.
  private StringBuffer sql; // The SQL build so far for a full SQL
                            // command.
  
  private ICMDbStoreSqlGenerator sqlGenerator;
  
  /**
   * Starts with an empty buffer and no alias bookkeeping; every later fragment except the literal
   * ones is taken from the given generator.
   */
  public SqlBuilder(ICMDbStoreSqlGenerator sqlGenerator) {
    this.sqlGenerator = sqlGenerator;
    sql = new StringBuffer();
    aliasToTable = new HashMap<String, String>();
    columnAliases = new HashSet<String>();
  }
  
  public SqlBuilder aliasedColumn(String alias, String column) {
    // The alias is recorded before the generator writes the column, so validate() will later
    // demand a table binding for it; adding the same alias twice keeps one entry in the set.
    columnAliases.add(alias);
    sqlGenerator.appendColumnWithAlias(column, alias, sql);
    return this;
  }
  
  public SqlBuilder column(String alias, String column) {
    // Same as aliasedColumn, with the alias first and the column second.
    return aliasedColumn(alias, column);
  }
  
  public SqlBuilder aliasedTable(String alias, String table) {
    // Rebinding an alias to the same table name is allowed and just writes the table again.
    // Binding it to a different table throws before anything is appended, e.g. alias "a" bound to
    // T1 and then aliasedTable("a", "T2") fails.
    String retrievedTable = aliasToTable.get(alias); 
    if (retrievedTable == null) {
      aliasToTable.put(alias, table);
    } else if (!retrievedTable.equals(table)) {
      throw new RuntimeException("Alias '" + alias + "' has already been bound to table '" + retrievedTable + "'.");
    }
    sql.append(sqlGenerator.createTableWithAliasSql(table, alias));
    return this;
  }

  public SqlBuilder and() {
    sql.append(sqlGenerator.createAndSql());
    return this;
  }
  
  public SqlBuilder or() {
    sql.append(sqlGenerator.createOrSql());
    return this;
  }
  
  public SqlBuilder append(String string) {
    sql.append(string);
    return this;
  }
  
  public SqlBuilder as() {
    sql.append(sqlGenerator.createAsSql());
    return this;
  }
  
  /**
   * End a Case clause that yields a boolean result
   * @return the SqlBuilder that was changed
   */
  public SqlBuilder caseEndAsBoolean() {
    sql.append(sqlGenerator.createEndCaseForBooleanSql());
    return this;
  }
  
  public SqlBuilder caseWhen() {
    sql.append(sqlGenerator.createStartCaseWhenSql());
    return this;
  }
  
  public SqlBuilder cast() {
    sql.append(sqlGenerator.createStartCastSql());
    return this;
  }

  public void clear () {
    // A new buffer is created rather than emptied, so a StringBuffer obtained earlier from
    // getBuffer keeps the old text and is no longer written to.
    sql = new StringBuffer();
    aliasToTable.clear();
    columnAliases.clear();
  }
  
  public SqlBuilder closeBracket() {
    sql.append(sqlGenerator.createClosingBracket());
    return this;
  }
  
  public SqlBuilder openBracket() {
    sql.append(sqlGenerator.createOpeningBracket());
    return this;
  }
  public SqlBuilder coalesce() {
    sql.append(sqlGenerator.createStartCoalesceSql());
    return this;
  }
  
  public SqlBuilder count() {
    sql.append(sqlGenerator.createCount());
    // count, like length, opens a bracket but leaves it open; the caller must add the argument and
    // then call closeBracket.
    sql.append(sqlGenerator.createOpeningBracket());
    return this;
  }
  
  public SqlBuilder equalsBindParameter() {
    sql.append(sqlGenerator.createEqualsBindParameterSymbol());
    return this;
  }
  
  public SqlBuilder eq() {
    sql.append(sqlGenerator.createEqualsSql());
    return this;
  }

  public SqlBuilder ne() {
    sql.append(sqlGenerator.createNotEqualsSql());
    return this;
  }

  public SqlBuilder equalsValue(int value) {
    // Unlike greaterThan, this writes '=' with no surrounding spaces, e.g. equalsValue(5) appends
    // "=5".
    sql.append("=").append(value);
    return this;
  }
  
  public SqlBuilder from() {
    sql.append(sqlGenerator.createFromSql());
    return this;
  }
  
  public SqlBuilder from(String table_name, String alias) {
    sql.append(sqlGenerator.createFromSql());
    // Writes FROM first and then the aliased table, so the alias is bound exactly as with
    // aliasedTable and the same rebinding rule applies.
    return aliasedTable(alias, table_name);
  }
  
  public StringBuffer getBuffer() {
    // Returns the live buffer, so text appended through it becomes part of the builder's SQL until
    // clear() replaces the buffer.
    return sql;
  }
  
  public ICMDbStoreSqlGenerator getSqlGenerator(){
	  return this.sqlGenerator;
  }
  
  public SqlBuilder greaterThan(int value) {
    sql.append(" > ").append(value).append(" ");
    return this;
  }
  
  public SqlBuilder groupBy(){
	  sql.append(sqlGenerator.createGroupBy());
	  return this;
  }
  
  public SqlBuilder in(int... values) {
    // An empty list is rejected; otherwise the comma-trimming step below would overwrite the
    // opening bracket.
    if ((values.length == 0)) {
      throw new IllegalArgumentException("Cannot create an empty in clause");
    }
    sql.append(sqlGenerator.createInSql()).append("(");
    for (int val : values) {
      sql.append(val).append(",");
    }
    // Replaces the trailing comma with the closing bracket: for values 3 and 7 the buffer gets the
    // IN text, then "(3,7,", which becomes "(3,7)".
    sql.replace(sql.length() - 1, sql.length(), ")");   
    return this;
  }
  
  public SqlBuilder innerJoin() {
    sql.append(sqlGenerator.createInnerJoin());
    return this;
  }

  public SqlBuilder innerJoin(String tableName, String alias) {
    sql.append(sqlGenerator.createInnerJoin());
    aliasedTable(alias, tableName);
    return this;
  }
  
  public SqlBuilder leftOuterJoin(String tableName, String alias) {
    // The alias passed here goes only to the generator and is not recorded in aliasToTable, so
    // validate() does not count it as bound.
    sql.append(sqlGenerator.createLeftOuterJoinTableWithAliasSql(tableName, alias));
    return this;
  }
  
  public SqlBuilder length() {
    sql.append(CMDbStoreUtil.getLengthFunctionName());
    sql.append(sqlGenerator.createOpeningBracket());
    return this;
  }
  
  public SqlBuilder lobIsNotNull(String alias, String column) {
    // Branches on the process-wide DBMS setting. For Sybase the generator builds one null-check
    // expression from "alias.column", and that path does not add the alias to columnAliases.
    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
      // this DBMS uses null expressions for checking on null values
      sql.append(sqlGenerator.createIsNullExpression(alias + "." + column, false));
    } else {
      aliasedColumn(alias, column);
      sql.append(" is not null ");
    }
    return this;
  }
  
  public SqlBuilder lobIsNull(String alias, String column) {
    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
      // this DBMS uses null expressions for checking on null values
      sql.append(sqlGenerator.createIsNullExpression(alias + "." + column, true));
    } else {
      aliasedColumn(alias, column);
      sql.append(sqlGenerator.createIsNullSql()).append(" ");
    }
    return this;
  }
  
  public SqlBuilder notEquals() {
    sql.append(" <> ");
    return this;
  }
  
  public SqlBuilder onJoinConditionEquals(String alias1, String column1, String alias2, String column2) {
    sqlGenerator.appendOnJoinColumns(column1, alias1, column2, alias2, sql);
    return this;
  }
  
  public SqlBuilder on() {
    sql.append(sqlGenerator.createOnSql());
    return this;
  }
  
  public SqlBuilder orderBy() {
    sql.append(sqlGenerator.createOrderBySql());
    return this;
  }
  
  public SqlBuilder plus() {
    sql.append(sqlGenerator.createPlusSql());
    return this;
  }
  
  public SqlBuilder select() {
    sql.append(sqlGenerator.createSelectSql());
    return this;
  }
  
  public SqlBuilder separator() {
    sql.append(sqlGenerator.createColumnsSeparator());
    return this;
  }
  
  public SqlBuilder sum() {
    sql.append(sqlGenerator.createStartSumSql());
    return this;
  }

  @Override
  public String toString() {
    return sql.toString();
  }
  
  public SqlBuilder union() {
    sql.append(" union ");
    return this;
  }
  
  public void validate() {
    // Checks only aliases that came through aliasedColumn or column; aliases inside text added
    // with append or in generator expressions are not seen. Throws on the first unbound alias in
    // set iteration order.
    for (String columnAlias : columnAliases) {
      if (!aliasToTable.containsKey(columnAlias)) {
        throw new RuntimeException("Alias '" + columnAlias + "' has not been bound to a table");
      }
    }
  }
  
  public SqlBuilder where() {
    sql.append(sqlGenerator.createWhereSql());
    return this;
  }
  
  public SqlBuilder descending() {
    sql.append(sqlGenerator.createDescSql());
    return this;
  }
}
