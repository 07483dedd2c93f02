/*
 * Declares the text factories that store classes call to assemble SQL statements. Methods come in
 * two shapes: create methods return a fragment, a whole statement or an array of statements, while
 * append methods write into a StringBuffer (one takes a StringBuilder) that the caller owns and
 * keeps growing. A statement is therefore built by calling them in the order its text must read.
 * Several methods take an int DBMS code, so one implementation can emit different forms per
 * database. The interface holds no state; whatever links one call to the next lives in the
 * caller's buffers and arguments.
 */
package com.norbevia.cm.dbstore;

/**
 * Nothing here inserts whitespace between pieces, so the spacing each returned fragment carries is
 * part of each implementation's contract with the callers that concatenate them.
 */
public interface ICMDbStoreSqlGenerator {

	// CMDbTransaction
	public String[]			createCreateTemporaryTableSqls();
	public String			createInsertIntoCMTMPLOBSSql();
	/**
	 * The int picks which temporary table the select reads; the signature sets no range, so valid
	 * values are whatever the implementation's temporary tables define.
	 */
	public String			createSelectFromCMTMPLOBSSql(int temTableNo);
	/**
	 * A prepared statement cannot take a table name as a bind parameter, so the name given here
	 * has to end up in the returned text itself.
	 */
	public String			createDeleteFromTableSql(String tableName);
	
	// CMDbStoreCache
	public String			createCacheInitSelectSql();
	public String			createCacheInitClassTableSelectSql();
	public String			createCacheGetObjectsSql();
	public String			createCacheGetChildrenSql();
	
	// CMDbStorePathPolicyDef
	public String			createGetPoliciesOfOneObjectSql();
	public String			createGetPoliciesEndSql();
	public String			createGetPoliciesBeginSql();
	
	// CMDbStoreDMLDef
	public String			createBindParameterSymbol();
	public String			createBindParametersSeparator();
	public String			createColumnsSeparator();
	public String			createInsertIntoTableWithCMIDSql(String tableName);
	/**
	 * Writes into the caller's buffer instead of returning a new string, so it chains with the
	 * other append methods while one statement is being assembled; the create form above suits
	 * callers starting a fresh statement.
	 */
	public void				appendInsertIntoTableWithCMID(String tableName, StringBuffer sqlStatement);
	public void				appendValuesForInsertIntoTableWithCMID(StringBuffer sqlStatement);
	public void				appendBindParametersSeparatorAndSymbol(StringBuffer sqlStatement);
	public void				appendColumnEqualsBindParameterSymbol(String columnName, StringBuffer sqlStatement);
	public void				appendInsertIntoTable(String tableName, StringBuffer sqlStatement);
	/**
	 * The ordinal comes from the caller, which therefore has to keep count of the LOB columns it
	 * has already written across calls.
	 */
	public void				appendEmptyLob(int nextLobOrdinal, StringBuffer sqlStatement);
	public String			createClosingBracket();
	public String			createOpeningBracket();
	public String			createFromSql();
	public String			createSelectSql();
	public String			createWhereSql();
	public String			createCase1EqualsThenSql();
	public String			createElseNullEndSql();
	public String			createValuesForInsertIntoCMOBJECTSSql();
	public void				appendBindParametersSeparatorAndIntegerSymbol(StringBuffer sqlStatement);
	/**
	 * The cast depends on the int type argument, while the ordinal and the flag are passed through
	 * as the caller computed them; the signature sets no range for either int.
	 */
	public void				appendBindParameterSymbolWithCast(int ordForw, int type, boolean append1OnExtLob, StringBuffer sqlStatement);
	public String			createSelectForInsertSql();

	
	// CMDbStoreSecurity
	public String 			createIncrementVersionSql();
	public void				appendInsertIntoCMTMPCOPYIDS(String tableName, StringBuffer sqlStatement);
	public void				appendDeleteFromTableSql(String tableName, StringBuffer sqlStatement);
	public String			createInSql();
	public void				appendSelectTARGETCMIDFromCMTMPCOPYIDSSql(String tableName, StringBuffer sqlStatement);
	/**
	 * Unlike the In counterpart below, this takes the table to select from and a column-type
	 * array, whereas the In form takes a separate copy-ids table name and column names, so callers
	 * pass arguments of different shapes to the two.
	 */
	public void				appendSelectJoinWithCMTMPCOPYIDSNotIn(String aliasPrefix, String tableName, String[] columnTypes, StringBuffer sqlStatement);
	public void				appendSelectJoinWithCMTMPCOPYIDSIn(String aliasPrefix, String cmTmpCopyIds, String[] columnNames, StringBuffer sqlStatement);
	public void				appendDeleteFromCMTMPCOPYIDSForTargetCMIDAndQueryID(String tableName, StringBuffer sqlStatement);
	public void				appendUpdateJoinWithCMTMPCOPYIDS(String tableName, String queryId, StringBuffer sqlStatement);
	
	public String			createAndSql();
	public void				appendDeleteFromCMTMPCOPYIDSByQueryID(String tableName, StringBuffer sqlStatement);
	
	// CMDbStoreLob
	public String 			createAliasSeparator();
	public String			createEqualsSql();
	public String			createUpdateFromTableSetSql(String tableName);
	
	// CMDbStorePath
	public String			createEqualsBindParameterSymbol();
	/**
	 * Writes n bind symbols in one call; the caller must later bind exactly n values, since a
	 * prepared statement with unset parameters raises SQLException when executed.
	 */
	public void				appendNBindParameters(int n, StringBuffer sqlStatement);
	
	// CMDbStoreAdmin
	public String 			createCaseSelectCountFromSql();
	public String 			createCaseExistsSelectFromSql();
	
	// CMDbStoreObjectNames
	public String			createStringLiteralSingleQuote();
	/**
	 * Returns several statements rather than one, so the caller runs each element; the id and name
	 * values arrive as strings the caller has already formed.
	 */
	public String[]			createDefaultLocalizedStringTableUpdateSQLs(String tableNameToUpdate, CMDbProperty property, String colNameToUpdate, String idString, String nameString);
	public String[]			createDefaultNamesTableUpdateSQLs(String tableNameToUpdate, CMDbProperty property, String colNameToUpdate, String idString, String nameString);
	/**
	 * Populates the two given StringBuffer objects with sql statements for one CMID:
	 * the first buffer receives an update statement, the second an insert statement.
	 */
	public int[]			appendDefaultNamesTableUpdateMiddleSQLsForOneCMID(int cmid, String tableName, String queryId, StringBuffer updateBuf, StringBuffer insertBuf);
	public String			createNotInSql();
	public void				appendInsertIntoCMTMPIDS(String tableName, StringBuffer sqlStatement);
	/**
	 * create a string representing a simple table param (without alias) joined with alias
	 * @param tableToJoin
	 * @param alias
	 */
	public String			createJoinTableWithAliasSql(String tableToJoin, String alias);
	/**
	 * create a string representing a join of a table and column from a temporary table
	 * @param not whether the condition is negated
	 * @param aliasPrefix appended to the join object name
	 * @param columnName the column name to join on  
	 */
	public String			createJoinWithTempTableForQueryIDConditionSql(boolean not, String aliasPrefix, String columnName);	
	/**
	 * constructs table name prefix for temporary tables
	 * @param dbType the DBMS code, one of the CMDbConnection.DBMS_* constants
	 */
	public String			createTemporaryTablePrefix(int dbType);
	
	/**
	 * These test statements take no table argument, unlike the generic purge, count, select and
	 * drop helpers that follow, each of which takes the table name it acts on.
	 */
	public String 			createCMDBTESTInsertWithBindParameterSql();
	public String 			createCMDBTESTSelectWhereCMIDIs1Sql();
	/**
	 * creating insert for tables where values contain upper case letters
	 */
	public String 			createCMDBTESTInsertWithUpperCaseLetterSql();
	/**
	 * Pairs with the upper-case insert above: a caller that runs both can compare whether the
	 * lower-case select finds the row written with upper-case letters.
	 */
	public String 			createCMDBTESTSelectWithLowerCaseLetterSql();
	public String 			createPurgeTableSql(String tableName);
	public String 			createSelectCountFromTableSql(String tableName);
	public String 			createSelectColumnNamesFromTableSql(String[] columnTypes, String tableName);
	public String 			createDropTableSql(String tableName);
	/**
	 * Method createCreateCMTMPLOCALEREMAPSql.
	 * @param dbType the DBMS code, one of the CMDbConnection.DBMS_* constants
	 * @return String
	 */
	public String 			createCreateCMTMPLOCALEREMAPSql(int dbType);
	/**
	 * Returns several statements that are meant to run in array order; the DBMS code picks
	 * the form they take.
	 */
	public String[] 		createRecalculateMappedLocaleDefaultsSqls(String tableName, int dbType);
	/**
	 * Append case sensitive bind parameter symbol
	 * @param dbmsIsCaseSensitive case sensitive or not 
	 * @param dbType the DBMS code, one of the CMDbConnection.DBMS_* constants
	 * @param buffer
	 */
	public void 			appendCaseSensitiveBindParameterSymbolSql(boolean dbmsIsCaseSensitive,int dbType, StringBuilder buffer);

	/**
	 * Variants of the IN and NOT IN keywords for callers that manage the surrounding spacing
	 * themselves.
	 */
	public String 			createInNoSpaceSql();
	public String 			createNotInNoSpaceSql();
	
	public String createInsertMultipleLocalizedStringTableAddSql(String tableName, CMDbProperty property);
	public String			createOrSql();
	public String createInsertMultipleLocalizedStringTableUpdateSql(String tableName, CMDbProperty property);
	/**
	 * The beginning, per-property and end steps all receive buffers the caller creates and hands
	 * back on each call, so text one step writes to the set or where buffers is still there for
	 * the next step.
	 */
	public void appendInsertMultipleLocalizedStringTableBatchUpdateBeginningSql(
				String table, 
				StringBuffer fixedPartSet, 
				StringBuffer fixedPartWhere, 
				StringBuffer updateStatement);
	public void appendInsertMultipleLocalizedStringTableBatchUpdatePropertySql(
				CMDbProperty linkedProperty,
				StringBuffer columnExpressionStript, 
				StringBuffer wherePart, 
				StringBuffer updateStatementBuffer);
	public void appendInsertMultipleLocalizedStringTableBatchUpdateEndSql(
			StringBuffer commonExpression, 
			StringBuffer wherePart, 
			StringBuffer statement);
	public String createMultipleLocalizedStringTableBatchUpdateAdditionToSetClause(CMDbProperty linkedProperty);
	
	/**
	 * append column name in upper case to string buffer
	 * @param columName
	 * @param sqlStatement
	 */
	public void appendUPPERColumn(String columName, StringBuffer sqlStatement);
	
	/**
	 * append bind parameter in upper case to string buffer
	 * @param sqlStatement
	 */
	public void appendUPPERBindParameter(StringBuffer sqlStatement);
	
	public void appendValuesForInsertIntoTable(StringBuffer sqlStatement);
	
	public void appendCIColumn(String columName, StringBuffer sqlStatement);
	
	/*
	 * Create SQL statement copying one property table into another
	 */
	public String 	 createCopyPropertyTableSql(String tablenameAs, String tablename);
	public String    createCastBindParameterAsInteger();
	/**
	 * Besides the action and target table, two booleans steer which copy form is returned; the
	 * text comes back whole, so callers choose among forms only through these flags.
	 */
	public String	createCopyTableSql(String action, String toTable, boolean insertPairs, boolean copyNames);
	public String createDelStmtFragment(String propertyTableName);
	public String createStartCaseWhenSql();
	public String createEndCaseForBooleanSql();
	public void appendEndCaseForColumnIsNotNullSql(String columnName,boolean useContains, StringBuffer sqlStatement);
	public String createOrderByColumnsSeparator();
	public String createTableWithAliasSql(String tableName,String aliasName);
	public String createLeftOuterJoinTableWithAliasSql(String tableName,String aliasName); 
	public String createOnSql();
	public void appendOnJoinColumns(String table1Prefix ,String table1Column ,String table2Prefix ,String table2Column, StringBuffer sql);
	public void appendColumnWithAlias(String columnName, String aliasPrefix,StringBuffer sql);
	public String createDistinctSql();
	public String createBasicLocaleComparePrefix(String tableAlias,String colName);
	public String createWhenSql();
	public String createStartCaseSql();
	public String createThenSql();
	public String createElseSql();
	public String createEndWithClosingBracketSql();
	public void appendJoinColumnsWithAlias(String columnName, String aliasPrefix, String columnName2, String aliasPrefix2,StringBuffer sql);
	public String createColumnWithAliasEqualsLiteralSql(String columnName,String columnAlias, String literal);
	public String createColumnWithAliasIsNotNullSql(String columnName,String columnAlias);
	public String createStartUpperSql();
	public void appendColumnWithAliasIsNotNull(String columnName,String columnAlias,StringBuffer sql);
	public String createElseCastNullAsIntegerSql();
	public String createStartCoalesceSql();
	public String createColumnWithAliasSql(String columnName,String columnAlias);
	public String createOrderBySql();
	public String createAsSql();
	public void appendOrderByForNationalCharacters(StringBuffer propertyName,StringBuffer orderBySql);
	public String createDescSql();
	public String createAscSql();
	public String createExistsSelectFromSql();
	public String createSelectCountInsteadOfExistsSql();
	public void appendColumnWithAliasEqualsLiteral(String columnName,String columnAlias, String literal, StringBuffer sql);
	
	public String createNotEqualsSql();
	public void appendColumnWithAliasNotEqualsLiteral(String columnName,String columnAlias, String literal, StringBuffer sql);
	public String createIsNullExpression(String leftSide, boolean negation);
	public void appendColumnDatalength(String columnName, StringBuffer sql);
	/**
	 * The split start and end form lets a caller put its own text between the two halves; the end
	 * half takes its own negation flag plus a flag named useExist, independent of the start half.
	 */
	public String createStartIsNullExpression(String leftSide,boolean negation);
	public String createEndIsNullExpression(boolean negate, boolean useExist);
	public String createPlusSql();
	public String createStartSumSql();
	public String createStartCastSql();
	public String createSelectAllClassCountsSql();
	public void appendColumnNames(String[] columnTypes, StringBuffer sql);
	public String createStartJsqllobSql();
	public String createJsqllobSeparator();
	public String createInnerJoinTableWithAliasSql(String tableName, String aliasName);
	public String createLockInDbSql();
	public String createSelectCMIDFromCMOBJECTSSql();
	/**
	 * The caller supplies the varchar length for the cast, as it does for the bind-parameter cast
	 * further down, so the width must come from the column definition the caller knows.
	 */
	public String createUpperCastAsVarcharSql(int varcharColumnLength);
	public String createUpperBindParameterSql();
	public String createLiteralsSeparator();
	/**
	 * The count fixes how many bind symbols the call text contains, so the caller must bind
	 * exactly numberOfParameters values before executing.
	 */
	public String createExecProcedureWithNBindParameters(String procedureName,int numberOfParameters);
	public String createIsNullSql();
	public String createInsertIntoTableValuesBindPatrametersSql(String[] columnTypes,String tableName);
	
	public void appendCastBindParameterAsVarchar(int varcharColumnLength, StringBuffer sql);
	public String createDecimalDefinitionSeparator();
	/**
	 * Precision and scale arrive as separate ints and the result goes into the caller's buffer
	 * rather than a returned string.
	 */
	public void appendCastBindParameterAsDecimal(int decimalLeftSide, int decimalRightSide, StringBuffer sql);
	public String createNotExistsSql();
	
	public String createInnerJoin();
	public String createGroupBy();
	public String createCount();
	
}
