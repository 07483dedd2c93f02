package com.norbevia.cm.dbstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extended physical data model upgrade support class that allows a parameter DML statement to be used. This extends
 * CMDbStoreSplitTransactionUpgrade: for each chunk, a parameter query is run and each of its rows is used to set the
 * parameters of the upgrade's DML statement.
 */
public abstract class CMDbStoreSplitTransactionProcessedDataUpgrade extends CMDbStoreSplitTransactionUpgrade {

    /**
     * This subclass needs eight arguments: the base arguments plus the parameter SELECT at index 6
     * and its WHERE clause at index 7.
     */
    private static final int CMPREPAREDSPLITTRANSACTION_ARGUMENT_ARRAY_LENGTH = 8;

    private static final int PARAMETER_SELECT_SQL_ARG_IDX = 6;

    private static final int PARAMETER_WHERE_SQL_ARG_IDX = 7;

    private PreparedStatement parameterSelectSqlStatement;

    /**
     * Implementations of this method will use the provided query results to set parameters in the upgrade's DML
     * statement.
     *
     * @param queryResults value to use to set parameters into the DML statement
     * @param dmlToModifyStatement DML statement to set the parameters into for execution
     * @return true if the provided dmlToModifyStatement object has been modified, false otherwise
     * @throws SQLException if a SQL error occurs
     */
    protected abstract boolean processAndSetParameters(ResultSet queryResults, PreparedStatement dmlToModifyStatement)
            throws SQLException;

    /**
     * Prepares the base statements and the parameter select statement.
     *
     * @param args the upgrade arguments
     * @throws SQLException if a database error occurs
     */
    @Override
    protected void initializePreparedStatements(String[] args) throws SQLException {
        // The base statements must be prepared first, because constructParameterSQLExpression
        // depends on con and the base chunk helpers.
        super.initializePreparedStatements(args);
        parameterSelectSqlStatement = con.prepareStatement(constructParameterSQLExpression(args));
    }

    @Override
    protected void executeDmlSqlForCurrentChunk() throws SQLException {
        // For each chunk, the parameter query selects rows and each row drives at most one DML
        // execution; rows for which processAndSetParameters returns false are skipped.
        ResultSet parameterSelectResultSet = null;
        try {
            setChunkConditionSQLParameters(parameterSelectSqlStatement);
            parameterSelectResultSet = parameterSelectSqlStatement.executeQuery();
            while (parameterSelectResultSet.next()) {
                if (processAndSetParameters(parameterSelectResultSet, dmlStatement)) {
                    dmlStatement.executeUpdate();
                }
            }
        } finally {
            if (parameterSelectResultSet != null) {
                parameterSelectResultSet.close();
            }
        }
    }

    /**
     * Builds the SELECT from args[6], then FROM, the source table and the chunk condition combined
     * with args[7].
     */
    private String constructParameterSQLExpression(String[] args) {
        return getParameterSelectSql(args) + con.getSqlGenerator().createFromSql() + getSelectFromTableName(args) + " "
                + appendChunkConditionSqlExpression(getParameterWhereSql(args));
    }

    /**
     * The chunk condition is not added to the DML, because the chunking is already done by the
     * parameter query.
     */
    @Override
    protected String constructDmlSqlWhereExpression(String dmlWhereSql) {
        // The WHERE clause just needs to specify the rows to update as arguments from
        // parameterSelectResultsSet will be used, so we need to leave it unmodified.
        return dmlWhereSql;
    }

    /**
     * CMSPLIT is populated using the same WHERE clause as the parameter query, so that the chunks
     * cover the same rows.
     */
    @Override
    protected String getPopulatingCMSPLITWhereSql(String[] args) {
        return getParameterWhereSql(args);
    }

    @Override
    protected void closeStatements() {
        super.closeStatements();
        CMDbStoreUtil.safeCloseStatement(parameterSelectSqlStatement);
    }

    @Override
    protected int getRequiredArgumentsArrayLength() {
        return CMPREPAREDSPLITTRANSACTION_ARGUMENT_ARRAY_LENGTH;
    }

    private String getParameterSelectSql(String[] args) {
        return args[PARAMETER_SELECT_SQL_ARG_IDX];
    }

    private String getParameterWhereSql(String[] args) {
        return args[PARAMETER_WHERE_SQL_ARG_IDX];
    }
}
