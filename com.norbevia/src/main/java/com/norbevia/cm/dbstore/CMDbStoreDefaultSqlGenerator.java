/*
 * Builds the SQL text the content store runs, adjusting syntax for SQL Server, Sybase, DB2
 * (including its z/OS subtype), Derby, Informix and Oracle. Most methods read the DBMS from
 * CMDbConnection on each call, and a few take a dbType argument instead. Most methods return a
 * keyword or punctuation fragment, or append one to a caller's StringBuffer, and larger builders
 * such as createCopyTableSql and the localized-string methods are built from those same fragments.
 * Many results are open-ended, such as a column list without its closing bracket or a prefix
 * ending in "in (", and the caller must finish them; some arrays hold parts that wrap caller-built
 * middles. The class keeps no mutable state, and placeholders must be bound in the order they
 * appear in the finished text.
 */
package com.norbevia.cm.dbstore;

import java.sql.Types;

import com.norbevia.cm.server.AdvancedSettings;

/**
 * Base implementation for generating the SQL statements used by the content store.
 */
public class CMDbStoreDefaultSqlGenerator implements ICMDbStoreSqlGenerator {

    /**
     * Returned by createInsertIntoCMTMPLOBSSql for every DBMS other than Oracle, so those callers
     * get an empty statement rather than null.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Returns two DDL statements in a fixed order: index 0 declares the ID list table (QUERYID,
     * CMID) and index 1 the copy-mapping table (QUERYID, GROUPID, SOURCECMID, TARGETCMID). The
     * DBMS is read again from CMDbConnection.getDbmsInfo() for each test. The resulting names
     * match the prefixes from createTemporaryTablePrefix: "#" on SQL Server and Sybase, "SESSION."
     * for DB2 and Derby declared tables, and none on Informix.
     */
    @Override
    public String[] createCreateTemporaryTableSqls() {
        if (CMDbConnection.getDbmsInfo().getDbms() == CMDbConnection.DBMS_MSSQLSERVER || CMDbConnection.getDbmsInfo().getDbms() == CMDbConnection.DBMS_SYBASE) {
            // SQL Server and Sybase create session-local tables by giving the name a leading "#".
            return new String[] {
                    "create table #CMTMPIDS (QUERYID int not null, CMID int not null)",
                    "create table #CMTMPCOPYIDS (QUERYID int not null, GROUPID int not null, SOURCECMID int not null, TARGETCMID int not null)"
            };
        } else if (CMDbConnection.getDbmsInfo().getDbms() == CMDbConnection.DBMS_DB2) {
            // DB2 z/OS gets a declaration without the "with replace" and "not logged" clauses used
            // for other DB2 subtypes; both forms keep rows across commits.
            if (CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMSSUBTYPE_DB2ZOS) {
                return new String[] {
                        "declare global temporary table CMTMPIDS (QUERYID int not null, CMID integer not null) on commit preserve rows",
                        "declare global temporary table CMTMPCOPYIDS (QUERYID int not null, GROUPID int not null, SOURCECMID integer not null, TARGETCMID integer not null)" +
                        "on commit preserve rows"
                };
            } else {
                // "with replace" lets the same session declare the table again without an error,
                // replacing the earlier declaration and its rows.
                return new String[] {
                        "declare global temporary table CMTMPIDS (QUERYID int not null, CMID integer not null)" +
                        " with replace on commit preserve rows not logged",
                        "declare global temporary table CMTMPCOPYIDS (QUERYID int not null, GROUPID int not null, SOURCECMID integer not null, TARGETCMID integer not null)" +
                        " with replace on commit preserve rows not logged"
                };
            }
        } else if (CMDbConnection.getDbmsInfo().getDbms() == CMDbConnection.DBMS_DERBY) {
            // Derby declares both tables not logged and keeps their rows across commits.
            return new String[] {
                    "declare global temporary table CMTMPIDS (QUERYID int not null, CMID integer not null) on commit preserve rows not logged",
                    "declare global temporary table CMTMPCOPYIDS (QUERYID int not null, GROUPID int not null, SOURCECMID integer not null, TARGETCMID integer not null) on commit preserve rows not logged"
                    };
        } else if (CMDbConnection.getDbmsInfo().getDbms() == CMDbConnection.DBMS_INFORMIX) {
            // Informix creates session temp tables with "with no log".
            return new String[] {
                    "create temp table CMTMPIDS (QUERYID integer not null, CMID integer not null)with no log",
                    "create temp table CMTMPCOPYIDS (QUERYID integer not null, GROUPID integer not null, SOURCECMID integer not null, TARGETCMID integer not null)with no log"
            };
        } else {
            // For any other DBMS, Oracle included, the array still holds two entries so index
            // positions match the other branches, but both entries are empty.
            return new String[] {
                "",
                ""
            };
        }
    }

    /**
     * Builds a single-row insert that reserves empty LOB locators, with only LOBID bound. Traced:
     * appendInsertIntoTable gives "insert into CMTMPLOBS (", the column list adds
     * "LOBID,TMPCLOB,TMPBLOB", and the remaining steps produce ") values (?, empty_clob(),
     * empty_blob())". The row is read back by LOBID through createSelectFromCMTMPLOBSSql or
     * through the Oracle thin-driver branch of appendBindParameterSymbolWithCast.
     */
    public String createInsertIntoCMTMPLOBSSql() {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
           StringBuffer buffer = new StringBuffer();
           appendInsertIntoTable("CMTMPLOBS", buffer);
           appendColumnNames(new String[] {"LOBID", "TMPCLOB", "TMPBLOB"}, buffer);
           buffer.append(createClosingBracket());
           appendValuesForInsertIntoTable(buffer);
           buffer.append(createBindParameterSymbol());
           buffer.append(createColumnsSeparator());
           // The leading space follows the comma from createColumnsSeparator, giving "?,
           // empty_clob(), empty_blob()".
           buffer.append(" empty_clob(), empty_blob()");
           buffer.append(createClosingBracket());
           return buffer.toString();
        } else {
            return EMPTY_STRING;
        }
    }

    /**
     * For Types.BLOB the result is "select TMPBLOB from CMTMPLOBS where LOBID=?". Every other
     * type, CLOB included, selects TMPCLOB, and the DBMS is not checked here.
     */
    public String createSelectFromCMTMPLOBSSql(int columnDbType) {
        return createSelectSql() + (columnDbType == java.sql.Types.BLOB? "TMPBLOB" : "TMPCLOB")
                                 + createFromSql() + "CMTMPLOBS" + createWhereSql() + "LOBID" + createEqualsBindParameterSymbol();
    }

    /**
     * Keyword fragments carry their own surrounding spaces so callers can concatenate them
     * straight after identifiers; dropping a space here would run two tokens together in every
     * statement built from it.
     */
    public String createFromSql() {
        return " from ";
    }
    /**
     * Has no leading space because it opens a statement, unlike createSelectForInsertSql, which
     * follows the closing bracket of an insert column list.
     */
    public String createSelectSql() {
        return "select ";
    }
    public String createSelectForInsertSql() {
        return " select ";
    }

    public String createWhereSql() {
        return " where ";
    }

    public String createInSql() {
        return " in ";
    }

    /**
     * The NoSpace variants end right after the keyword, for callers that append an opening bracket
     * directly.
     */
    public String createInNoSpaceSql() {
        return " in";
    }
    public String createNotInSql() {
        return " not in ";
    }
    public String createNotExistsSql() {
        return " not exists ";
    }
    public String createNotInNoSpaceSql() {
        return " not in";
    }

    public String createAndSql() {
        return " and ";
    }

    public String createOrSql() {
        return " or ";
    }

    public String createOrderBySql() {
        return " order by ";
    }

    /**
     * Returns only the function name with a leading space; the caller appends the bracketed
     * argument.
     */
    public String createCount() {
        return " count";
    }

    public String createAsSql() {
        return " as ";
    }

    /**
     * Leading space and no trailing space, so it goes straight after an order by column.
     */
    public String createDescSql() {
        return " DESC";
    }

    public String createAscSql() {
        return " ASC";
    }

    /**
     * Paired with createEndCaseForBooleanSql or appendEndCaseForColumnIsNotNullSql, "(case when "
     * + condition + " then 1 else 0 end)" turns a condition into 1 or 0.
     */
    public String createStartCaseWhenSql() {
        return "(case when ";
    }

    public String createEndCaseForBooleanSql () {
        return " then 1 else 0 end)";
    }

    /**
     * Opens an exists subquery; the caller appends the table, the condition and the closing
     * bracket.
     */
    public String createExistsSelectFromSql () {
        return "exists(select * from ";
    }

    /**
     * Alternative to createExistsSelectFromSql for the same test: "0 <> (select count(*) from T
     * where ...)" is true exactly when at least one row matches. The caller closes the bracket.
     */
    public String createSelectCountInsteadOfExistsSql() {
        return "0 <> (select count(*) from ";
    }

    public String createPlusSql() {
        return "+";
    }

    /**
     * Opens the bracket only; the caller appends the argument and createClosingBracket.
     */
    public String createStartSumSql() {
        return "SUM(";
    }

    public String createStartJsqllobSql() {
        return "jsqllob(";
    }

    public String createJsqllobSeparator() {
        return ",";
    }

    /**
     * Selects every object id, with no filter and no order.
     */
    public String createSelectCMIDFromCMOBJECTSSql() {
        return "select CMID FROM CMOBJECTS";
    }

    /**
     * Example: a length of 50 gives "upper(cast(? as varchar(50)))", and Informix uses lvarchar in
     * place of varchar. The cast gives the bound value a declared string type before upper is
     * applied.
     */
    public String createUpperCastAsVarcharSql(int strLength) {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
            return "upper(cast(? as lvarchar(" + strLength + ")))";
        } else {
            return "upper(cast(? as varchar(" + strLength + ")))";
        }
    }

    /**
     * Reads the sort expression from buffer and appends a collation-aware form of it to
     * orderByClause; buffer itself is not changed. With expression NAME and collation X, Oracle
     * gets "NLSSORT(NAME,'NLS_SORT=X')", SQL Server gets "NAME COLLATE X", and other DBMS get just
     * "NAME". AdvancedSettings.SORTCOLLATION is inserted as text, unquoted and unchecked.
     */
    public void appendOrderByForNationalCharacters(StringBuffer buffer, StringBuffer orderByClause) {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
            orderByClause.append("NLSSORT(");
            orderByClause.append(buffer);
            orderByClause.append(",'NLS_SORT=");
            orderByClause.append(AdvancedSettings.SORTCOLLATION);
            orderByClause.append("')");
        } else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER) {
            orderByClause.append(buffer);
            orderByClause.append(" COLLATE ");
            orderByClause.append(AdvancedSettings.SORTCOLLATION);
        } else {
            orderByClause.append(buffer);
        }
    }

    /**
     * Finishes a case opened by createStartCaseWhenSql. For a Sybase LOB column the test is
     * datalength(col) > 0, so a zero-length value counts as absent; otherwise the test is "col is
     * not NULL". Both branches end with " then 1 else 0 end)".
     */
    public void appendEndCaseForColumnIsNotNullSql(String columnName, boolean storedAsLob, StringBuffer buffer) {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE && storedAsLob) {
            buffer.append(" datalength(");
            buffer.append(columnName);
            buffer.append(") > 0 then 1 else 0 end)");
        } else {
            buffer.append(columnName);
            buffer.append(" is not NULL then 1 else 0 end)");
        }
    }

    public void appendDeleteFromTableSql(String tableName, StringBuffer buffer) {
        buffer.append(createDeleteFromSql());
        buffer.append(tableName);
    }

    public String createDeleteFromSql() {
        return "delete from ";
    }

    /**
     * Example: "CMOBJECTS" gives "update CMOBJECTS set "; the caller appends the assignments and
     * any where clause.
     */
    public String createUpdateFromTableSetSql(String tableName) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        buffer.append(tableName);
        buffer.append(" set ");
        return buffer.toString();
    }

    /**
     * Same text as appendDeleteFromTableSql, returned as a string, e.g. "delete from CMOBJECTS"
     * with no where clause.
     */
    public String createDeleteFromTableSql(String tableName) {
        StringBuffer buffer = new StringBuffer();
        appendDeleteFromTableSql(tableName, buffer);
        return buffer.toString();
    }

    /**
     * Has a leading space and no "set", so it is appended after createUpdateFromTableSetSql or
     * after a column separator. Example: VERSION 41 becomes 42, and 2147483647 becomes 1, so
     * VERSION+1 is never evaluated at the int maximum.
     */
    public String createIncrementVersionSql() {
        // the version wraps from Integer.MAX_VALUE back to 1
        return " VERSION=(case when VERSION=2147483647 then 1 else VERSION+1 end)";
    }

    /**
     * Chooses an ID-based cache init query by testing in order, the first match winning: Sybase
     * and Derby by CMDbConnection.dbms_, then two tests on the DBMS subtype, and otherwise the
     * generic statement. Each returned statement is one of the constants at the end of the class.
     */
    public String createCacheInitSelectSql() {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
            return stmtCacheInitSelectSybase_IDBased;
        } else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY) {
            return stmtCacheInitSelectDerby_IDBased;
        } else if (CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMSSUBTYPE_DB2ZOS) {
            return stmtCacheInitSelectDB2zOS_IDBased;
        } else if (CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMS_INFORMIX) {
            return stmtCacheInitSelectInformix_IDBased;
        } else {
            return stmtCacheInitSelect_IDBased;
        }
    }

    /**
     * Lists class ids with their names in ascending CLASSID order.
     */
    public String createCacheInitClassTableSelectSql() {
        return "select CLASSID, NAME FROM CMCLASSES ORDER BY CLASSID";
    }

    /**
     * Reads a CMID range in two halves joined by UNION: objects whose CMPOLICIES row has a null
     * POLICIES value get 0 in the sixth column, and the others get 1. Bind four values in order:
     * lower bound, upper bound, lower bound, upper bound, with both bounds inclusive. An object
     * with no CMPOLICIES row matches neither half because of the inner join.
     */
    public String createCacheGetObjectsSql() {
        return "select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 0, 0, b.DISABLED" +
               " from CMOBJECTS b, CMPOLICIES p" +
               " WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.CMID >= ? AND b.CMID <= ?" +
               " UNION" +
               " select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED" +
               " from CMOBJECTS b, CMPOLICIES p" +
               " WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL  AND b.CMID >= ? AND b.CMID <= ?" +
               " ORDER BY b.CMID";

    }

    /**
     * Same layout as createCacheGetObjectsSql but filtered on the parent id; bind the parent CMID
     * twice, once for each UNION half.
     */
    public String createCacheGetChildrenSql() {
        return "select b.CMID, b.PCMID, b.NAME, b.CLASSID,'', 0, 0, b.DISABLED" +
               " from CMOBJECTS b, CMPOLICIES p" +
               " WHERE b.CMID=p.CMID and p.POLICIES IS NULL AND b.PCMID = ?" +
               " UNION" +
               " select b.CMID, b.PCMID, b.NAME, b.CLASSID, '', 1, 0, b.DISABLED" +
               " from CMOBJECTS b, CMPOLICIES p" +
               " WHERE b.CMID=p.CMID and p.POLICIES IS NOT NULL AND b.PCMID = ?" +
               " ORDER BY b.CMID";
    }

    /**
     * The caller appends a CMID condition between this text and createGetPoliciesEndSql, which
     * sorts the rows by CMID.
     */
    public String createGetPoliciesBeginSql() {
        return "select CMID, POLICIES from CMPOLICIES WHERE ";
    }

    public String createGetPoliciesEndSql() {
        return " ORDER BY CMID";
    }

    /**
     * Takes one bind parameter: the CMID whose policies are read.
     */
    public String createGetPoliciesOfOneObjectSql() {
        return "select CMID, POLICIES from CMPOLICIES WHERE CMID IN (?)";
    }

    public String createColumnsSeparator() {
        return ",";
    }

    public String createLiteralsSeparator() {
        return ",";
    }

    /**
     * Unlike the other separators this one has a trailing space; it goes between order by columns.
     */
    public String createOrderByColumnsSeparator() {
        return ", ";
    }

    public String createBindParametersSeparator() {
        return ",";
    }

    public String createBindParameterSymbol() {
        return "?";
    }

    public String createAliasSeparator() {
        return ".";
    }

    public String createStringLiteralSingleQuote() {
        return "'";
    }

    public String createStartUpperSql() {
        return "upper(";
    }

    public String createUpperBindParameterSql() {
        return "upper(?)";
    }

    /**
     * Works on Sybase only. It returns "datalength(col) < 1 " when bIsNull is set and
     * "datalength(col) > 0 " otherwise. Any other DBMS throws IllegalStateException, so callers
     * must check the DBMS first; createStartIsNullExpression with createEndIsNullExpression is the
     * flag-driven form.
     */
    public String createIsNullExpression(String column, boolean bIsNull) {
        String str = "datalength";
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {

            StringBuffer expr = new StringBuffer();
            expr.append(str).append("(").append(column).append(")");

            if (bIsNull) {
                expr.append(" < 1 ");
            } else {
                expr.append(" > 0 ");
            }

            return expr.toString();
        } else {
            throw new IllegalStateException("unsupported for database types other then SYBASE");
        }
    }

    /**
     * Example: "POLICIES" appends " datalength(POLICIES)".
     */
    public void appendColumnDatalength(String columnName, StringBuffer buffer) {
        buffer.append(" datalength").append(createOpeningBracket()).append(columnName).
            append(createClosingBracket());
    }

    /**
     * Starts a two-part null test, which must be completed by createEndIsNullExpression with the
     * same requiresSpecialIsNullHandling value, or a datalength start ends in "is null". Examples:
     * true gives " datalength(COL)", and false gives "COL".
     */
    public String createStartIsNullExpression(String columnName, boolean requiresSpecialIsNullHandling) {
        StringBuffer expr = new StringBuffer();
        if(requiresSpecialIsNullHandling) {
            appendColumnDatalength(columnName, expr);
        } else {
            expr.append(columnName);
        }
        return expr.toString();
    }

    /**
     * Completes the test begun by createStartIsNullExpression. With special handling, isNull true
     * gives " = 0 " and false gives " > 0 ". Without it, true gives " is null " and false gives "
     * is not null ".
     */
    public String createEndIsNullExpression(boolean requiresSpecialIsNullHandling, boolean isNull) {
        StringBuffer expr = new StringBuffer();
        if(requiresSpecialIsNullHandling) {
            // compare the datalength instead of testing for null
            if(isNull) {
                expr.append(" = 0 ");
            } else {
                expr.append(" > 0 ");
            }
        } else {
            expr.append(" is ");
            if(!isNull) {
                expr.append("not ");
            }
            expr.append("null ");
        }
        return expr.toString();
    }

    /**
     * Appends ",?" for a parameter that follows an earlier one.
     */
    public void appendBindParametersSeparatorAndSymbol(StringBuffer buffer) {
        buffer.append(createBindParametersSeparator());
        buffer.append(createBindParameterSymbol());
    }

    /**
     * Appends ",cast(? as integer)" on DB2 and Informix and ",?" elsewhere, so on those two DBMS
     * the placeholder carries a declared integer type.
     */
    public void appendBindParametersSeparatorAndIntegerSymbol(StringBuffer buffer) {
        buffer.append(createBindParametersSeparator());
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
            // these databases get the bind parameter explicitly cast as integer
            buffer.append(createCastBindParameterAsInteger());
        } else {
            buffer.append(createBindParameterSymbol());
        }
    }


    /**
     * Appends one more value to an insert parameter list, always starting with a comma. On DB2 and
     * Informix the placeholder is cast to the column's type: a DB2 VARCHAR of length 100 gives ",
     * cast(? as varchar(100))", and Informix gives lvarchar(100). On Oracle with the thin driver,
     * a LOB column reads its value from a CMTMPLOBS row selected by the bound LOBID. Every other
     * case gives ",?".
     */
    public void appendBindParameterSymbolWithCast(int columnDbType, int columnLength, boolean columnIsLob,
                                                  StringBuffer parmList)
    {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX || CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
            parmList.append(", cast(? as ");
            switch (columnDbType) {
              case Types.LONGVARCHAR:    parmList.append("lvarchar(");
                                         parmList.append(columnLength);
                                         parmList.append(")");
                                                                               break;
              // DECIMAL always becomes decimal(1, 0); columnLength is ignored for this type.
              case Types.DECIMAL:        parmList.append("decimal(1, 0)");       break;
              case Types.INTEGER:        parmList.append("integer");             break;
              case Types.SMALLINT:       parmList.append("smallint");            break;
              // FLOAT and DOUBLE both map to double.
              case Types.FLOAT:          parmList.append("double");              break;
              case Types.DOUBLE:         parmList.append("double");              break;
              case Types.VARCHAR:        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                                           parmList.append("lvarchar(");
                                         } else {
                                           parmList.append("varchar(");
                                         }
                                         parmList.append(columnLength);
                                         parmList.append(")");
                                                                               break;
              case Types.TIMESTAMP:      parmList.append("timestamp");           break;
              // DB2 gets sized LOB casts, blob(1G) or clob(1G), while Informix uses the bare type
              // names.
              case Types.BLOB:           if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                                           parmList.append("blob");
                                         } else {
                                           parmList.append("blob(1G)");
                                         }
                                                                               break;
              case Types.CLOB:           if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                                           parmList.append("clob");
                                         } else {
                                           parmList.append("clob(1G)");
                                         }
                                                                               break;
              default:                                                         break;
            }
            parmList.append(")");
        } else if(CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && CMDbConnection.getDbmsInfo().getIsThinDriver()&& columnIsLob) {
           // For BLOB this appends ",(select TMPBLOB from CMTMPLOBS where LOBID=?)", and any other
           // LOB type reads TMPCLOB. The row must already be in CMTMPLOBS with the same LOBID, for
           // example from the insert built by createInsertIntoCMTMPLOBSSql.
           parmList.append(",(select "+(columnDbType == java.sql.Types.BLOB? "TMPBLOB" : "TMPCLOB")+" from CMTMPLOBS where LOBID=?)");
        } else {
            parmList.append(",?");
        }
    }

    /**
     * Example: "CMID" appends "CMID=?".
     */
    public void appendColumnEqualsBindParameterSymbol(String columnName, StringBuffer buffer) {
        buffer.append(columnName);
        buffer.append(createEqualsBindParameterSymbol());
    }

    public String createEqualsBindParameterSymbol() {
        return "=?";
    }

    public String createEqualsSql() {
        return "=";
    }

    /**
     * 500 is only the buffer's initial capacity; longer text still fits.
     */
    public String createInsertIntoTableWithCMIDSql(String tableName) {
        StringBuffer buffer = new StringBuffer(500);
        appendInsertIntoTableWithCMID(tableName, buffer);
        return buffer.toString();
    }

    /**
     * Leaves the column list open after CMID, e.g. "insert into T (CMID"; the caller appends a
     * separator, the remaining columns and the closing bracket.
     */
    public void appendInsertIntoTableWithCMID(String tableName, StringBuffer buffer) {
        appendInsertIntoTable(tableName, buffer);
        buffer.append("CMID");
    }

    /**
     * Leaves the column list open right after "(", with no column written yet.
     */
    public void appendInsertIntoTable(String tableName, StringBuffer buffer) {
        buffer.append("insert into ");
        buffer.append(tableName);
        buffer.append(" (");
    }

    /**
     * Writes the names comma-separated with no spaces: {"A","B","C"} gives "A,B,C", and an empty
     * array appends nothing.
     */
    public void appendColumnNames(String[] columnNames, StringBuffer buffer) {
        for (int i = 0; i < columnNames.length; i++) {
            // append comma delimiter
            if (i > 0) {
                buffer.append(createColumnsSeparator());
            }
            buffer.append(columnNames[i]);
        }
    }

    /**
     * Opens the values list with the CMID placeholder, " values (?"; the caller adds the rest and
     * closes it.
     */
    public void appendValuesForInsertIntoTableWithCMID(StringBuffer buffer) {
        buffer.append(" values (?");
    }

    public void appendValuesForInsertIntoTable(StringBuffer buffer) {
        buffer.append(" values (");
    }

    /**
     * CLOB gives empty_clob(), and every other type, not only BLOB, gives empty_blob().
     */
    public void appendEmptyLob(int lobColumnDbType, StringBuffer buffer) {
        buffer.append(lobColumnDbType == Types.CLOB? "empty_clob()" : "empty_blob()");
    }

    public void appendCIColumn(String columnName, StringBuffer buffer) {
        buffer.append("CI_");
        buffer.append(columnName);
    }

    /**
     * Copies all rows of one object's property table under a new CMID: "insert into T (CMID,A,B)
     * select ?,A,B from T where CMID=?". Bind the new CMID, then the source CMID.
     */
    public String createCopyPropertyTableSql(String tableName, String columns) {
        return createCopyTableSql(tableName, columns, false, false);
    }

    /**
     * Copies one object's rows to a new object with an insert ... select that reads the same
     * table. The columns text is placed in both the insert list and the select list, so it must be
     * a comma-separated list with no leading or trailing comma. Example with columns "A,B",
     * includePCMID set and no tenant, outside DB2 and Informix: "insert into T (CMID,PCMID,A,B)
     * select ?,?,A,B from T where CMID=?". Bind in order: new CMID, new PCMID if included, tenant
     * id if included, then the source CMID.
     */
    public String createCopyTableSql(String tableName, String columns, boolean includePCMID, boolean includeTenantID){
        StringBuffer buffer = new StringBuffer();
        appendInsertIntoTableWithCMID(tableName, buffer);
        buffer.append(createColumnsSeparator());

        // The optional columns are appended in the same order as their placeholders below, PCMID
        // before TENANTID, so columns and values stay aligned.
        if (includePCMID) {
           buffer.append("PCMID");
           buffer.append(createColumnsSeparator());
        }
        if (includeTenantID) {
           buffer.append("TENANTID");
           buffer.append(createColumnsSeparator());
        }
        buffer.append(columns);
        buffer.append(createClosingBracket());

        buffer.append(createSelectForInsertSql());
        // DB2 and Informix get "cast(? as integer)" for each selected placeholder, so every
        // placeholder in the select list has a declared type on those two DBMS.
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
            // these databases get the bind parameter explicitly cast as integer
            buffer.append(createCastBindParameterAsInteger());
        } else {
            buffer.append(createBindParameterSymbol());
        }
        buffer.append(createBindParametersSeparator());
        if (includePCMID) {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                buffer.append(createCastBindParameterAsInteger());
            } else {
                buffer.append(createBindParameterSymbol());
            }
            buffer.append(createBindParametersSeparator());
        }
        if (includeTenantID) {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                buffer.append(createCastBindParameterAsInteger());
            } else {
                buffer.append(createBindParameterSymbol());
            }
            buffer.append(createBindParametersSeparator());
        }
        // Only the source CMID is bound in the where clause; the other columns are copied straight
        // from the source rows.
        buffer.append(columns);
        buffer.append(createFromSql());
        buffer.append(tableName);
        buffer.append(createWhereSql());
        buffer.append("CMID");
        buffer.append(createEqualsBindParameterSymbol());
        return buffer.toString();
    }

    public String createCastBindParameterAsInteger() {
        return "cast(? as integer)";
    }

    public String createStartCastSql() {
        return "cast(";
    }

    public String createDelStmtFragment(String tableName){
        String s;
        if (AdvancedSettings.DBVENDORHINTSENABLED && CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE
            && CMDbConnection.getDbmsInfo().getDbmsVer()<10) {
            s = "delete /*+ ALL_ROWS INDEX(" + tableName + ")*/ from " + tableName;
            } else {
                s ="delete from " + tableName;
            }
        return s;
    }


    public String createClosingBracket() {
        return ")";
    }

    public String createOpeningBracket() {
        return "(";
    }

    /**
     * Paired with createElseNullEndSql around an expression E, the result is "(case when 1=? then
     * E else null end)". Binding 1 yields E and any other value yields null, so a bind value
     * switches the expression on or off without changing the statement text.
     */
    public String createCase1EqualsThenSql() {
        return "(case when 1=? then ";
    }

    public String createElseNullEndSql() {
        return " else null end)";
    }

    /**
     * Opens a values list with four placeholders; the caller appends any further ones and the
     * closing bracket.
     */
    public String createValuesForInsertIntoCMOBJECTSSql(){
        return " values (?,?,?,?";
    }

    /**
     * Example: 3 gives "?,?,?", while zero or a negative count appends nothing.
     */
    public void appendNBindParameters(int parametersNumber, StringBuffer buffer) {
        for (int i = 0; i < parametersNumber; i++) {
            if (i > 0) {
                buffer.append(",");
            }
            buffer.append("?");
        }
    }
    /**
     * Opens "(case when (select count(*) from ". The caller appends the table, the condition, the
     * subquery's closing bracket, the comparison and the case ending.
     */
    public String createCaseSelectCountFromSql(){
        return "(case when (select count(*) from ";
    }

    public String createCaseExistsSelectFromSql(){
        return "(case when exists(select * from ";
    }

    /**
     * Example: ("P", 2) gives "exec P ?,?"; with zero parameters the text is "exec P " with a
     * trailing space.
     */
    public String createExecProcedureWithNBindParameters(String procedureName, int parametersNumber) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("exec ");
        buffer.append(procedureName);
        buffer.append(" ");
        appendNBindParameters(parametersNumber, buffer);
        return buffer.toString();
    }

    /**
     * Appends one object's part to the insert and update statements begun by
     * createDefaultNamesTableUpdateSQLs; each object after the first is preceded by " or " in the
     * update and "," in the insert. With iObjectInSQL 0, select text S and no where clause, the
     * update gets "(CMID=? and LOCALEID=(S where o.CMID=?))" and the insert gets "?". Returns
     * {placeholders added to insert, placeholders added to update}, here {1, 2}, so the caller can
     * total the binds for each statement.
     */
    public int[] appendDefaultNamesTableUpdateMiddleSQLsForOneCMID(int iObjectInSQL, String localeIdSelectStmt,
                                                                    String localeIdWhereClause, StringBuffer insertSQL1,
                                                                    StringBuffer updateSQL1)
    {
        int numberOfCMIDsToBindUpdate = 0;
        int numberOfCMIDsToBindInsert = 0;

        if (iObjectInSQL > 0)  {
                updateSQL1.append(" or ");
                insertSQL1.append(",");
        }
        updateSQL1.append("(CMID=?"); // CMID should be bound
        numberOfCMIDsToBindUpdate++;
        updateSQL1.append(" and LOCALEID=(");
        updateSQL1.append(localeIdSelectStmt);
        // Counts the "o.CMID=?" that appendLocaleIdWhereClauseToUpdate adds below; placeholders
        // inside localeIdSelectStmt or localeIdWhereClause are not counted.
        numberOfCMIDsToBindUpdate++;
        appendLocaleIdWhereClauseToUpdate(localeIdWhereClause, updateSQL1);
        updateSQL1.append("))");
        insertSQL1.append("?"); // CMID should be bound
        numberOfCMIDsToBindInsert++;

        int[] returnValues = new int[2];
        returnValues[0] = numberOfCMIDsToBindInsert;
        returnValues[1] = numberOfCMIDsToBindUpdate;
        return returnValues;
    }

    /**
     * A given where clause is taken to hold its own "where" keyword, so the CMID filter is joined
     * to it with " and "; with null, the filter opens its own where clause. The select text must
     * make an alias o visible for "o.CMID" to resolve.
     */
    private void appendLocaleIdWhereClauseToUpdate(String localeIdWhereClause, StringBuffer updateSQL) {
        if (localeIdWhereClause != null) {
            updateSQL.append(localeIdWhereClause);
            updateSQL.append(" and o.CMID=?");
        } else {
            updateSQL.append(" where o.CMID=?");
        }
    }

    /**
     * Returns four parts that wrap the middles from
     * appendDefaultNamesTableUpdateMiddleSQLsForOneCMID: [0] is the insert up to "where z.CMID in
     * (", [1] its closing ")", [2] the update up to " where (", and [3] its closing ")". The
     * insert writes CMID, LOCALEID and the property's first three columns, and takes CMID from
     * CMOBJECTS for each listed id. Outside Derby and Sybase, in exists mode, its select list
     * reads ",?,?,(case when exists(select * from T ins where ins.C2=1 and ins.CMID=z.CMID) then 0
     * else ? end),(case when exists(... ins.C3=? ...) then null else cast(? as smallint) end)".
     */
    public String[] createDefaultNamesTableUpdateSQLs(String tableName, CMDbProperty prop, String value,
                                                      String localeIdSelectStmt, String localeIdWhereClause) {
        StringBuffer insertSQL = new StringBuffer(1024);
        StringBuffer updateSQL = new StringBuffer(1024);
        StringBuffer parmList = new StringBuffer(1024);    // list of parameters to bind
        insertSQL.append("insert into " + tableName + " (CMID, LOCALEID ");
        // The insert binds, in order: LOCALEID, the value, the column 2 fallback, the column 3
        // comparison value, the column 3 fallback, then one CMID for each object in the in list.
        parmList.append(",?,");
        updateSQL.append("update " + tableName + " set ");
        insertSQL.append(", ");
        insertSQL.append(prop.getColumn(1).getName());
        insertSQL.append(", ");
        insertSQL.append(prop.getColumn(2).getName());
        insertSQL.append(", ");
        insertSQL.append(prop.getColumn(3).getName());
        updateSQL.append(prop.getColumn(1).getName()); // value column
        updateSQL.append("=?"); // value column
        parmList.append("?,"); // value column
        // When the DBMS info asks for count in place of exists, each "exists(select * ...)"
        // becomes "(select count(*) ...)>0"; both forms test for at least one matching row.
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append("(case when (select count(*) from ");
        } else {
            parmList.append("(case when exists(select * from ");
        }
        parmList.append(tableName);
        parmList.append(" ins where ins.");
        parmList.append(prop.getColumn(2).getName());
        // Column 2 becomes 0 if the same object already has a row whose column 2 equals 1, and
        // otherwise takes the bound value.
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append("=1 and ins.CMID=z.CMID)>0 then 0 else ? end),");
        } else {
            parmList.append("=1 and ins.CMID=z.CMID) then 0 else ? end),");
        }
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append("(case when (select count(*) from ");
        } else {
            parmList.append("(case when exists(select * from ");
        }
        parmList.append(tableName);
        parmList.append(" ins where ins.");
        parmList.append(prop.getColumn(3).getName());
        // Column 3 becomes null if the object already has a row whose column 3 equals the bound
        // comparison value, and otherwise takes the bound smallint.
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append("=? and ins.CMID=z.CMID)>0");
        } else {
            parmList.append("=? and ins.CMID=z.CMID)");
        }
        // Derby casts both case results to smallint, Sybase leaves the placeholder uncast, and the
        // others cast only the placeholder.
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY) {
          parmList.append(" then cast(null as smallint) else cast(? as smallint) end)");
        } else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
          parmList.append(" then null else ? end)");
        } else {
          parmList.append(" then null else cast(? as smallint) end)");
        }

        updateSQL.append(" where (");
        insertSQL.append(") select CMID");
        insertSQL.append(parmList.toString());

        insertSQL.append(" from CMOBJECTS z where z.CMID in (");

        // A null localeIdSelectStmt is rejected with IllegalStateException.
        if(localeIdSelectStmt == null) {
            throw new IllegalStateException("localeIdSelectStmt couldn't be null");
        }
        StringBuffer insertSQLEnd = new StringBuffer(256);
        StringBuffer updateSQLEnd = new StringBuffer(100);
        updateSQLEnd.append(")");
        insertSQLEnd.append(")");

        String SQLs[] = new String[4];
        SQLs[0] = insertSQL.toString();
        SQLs[1] = insertSQLEnd.toString();
        SQLs[2] = updateSQL.toString();
        SQLs[3] = updateSQLEnd.toString();
        return SQLs;
    }

    /**
     * Returns three parts: [0] a complete insert, [1] a complete update and [2] the parameter list
     * used inside the insert. DB2, Derby and Informix put the list in a values clause, and the
     * others select it from CMOBJECTS z for one bound CMID. A non-multilingual property on the
     * select path gives "insert into T (CMID,LOCALEID,C1,C2,C3) select ?,?,?,(case ...),(case ...)
     * from CMOBJECTS z where z.CMID in (?)". Multilingual properties also write PROPNAME and
     * restrict every subquery and the update to that PROPNAME.
     */
    public String[] createDefaultLocalizedStringTableUpdateSQLs(String tableName, CMDbProperty prop, String value,
                                                                String localeIdSelectStmt, String localeIdWhereClause) {
        StringBuffer insertSQL = new StringBuffer(1024);
        StringBuffer updateSQL = new StringBuffer(1024);
        StringBuffer parmList = new StringBuffer(1024);    // list of parameters to bind

        // Opens the insert column list and puts the CMID, optional PROPNAME and LOCALEID
        // placeholders at the head of parmList, in that order.
        appendInsertAndParmListForLocalizedString(tableName, prop, insertSQL, parmList);

        updateSQL.append("update " + tableName + " set ");

        updateSQL.append(prop.getColumn(1).getName()); // value column
        updateSQL.append("=?"); // value column
        parmList.append("?,"); // value column
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append("(case when (select count(*) from ");
        } else {
            parmList.append("(case when exists(select * from ");
        }
        parmList.append(tableName);
        parmList.append(" ins where ins.");
        parmList.append(prop.getColumn(2).getName());
        parmList.append("=1");
        // The property name comes from prop.getNameInTable() and is written into the SQL as a
        // quoted literal, not bound, so it adds nothing to the bind count.
        if (prop.isMultilingualRelated()) {
            parmList.append(" and ins.PROPNAME='");
            parmList.append(prop.getNameInTable());
            parmList.append("'");
        }
        // In count mode each subquery compares ins.CMID with a bound value in place of z.CMID,
        // adding one placeholder after that subquery's own values.
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append(" and ins.CMID=?)>0 then 0 else ? end),");
        } else {
            parmList.append(" and ins.CMID=z.CMID) then 0 else ? end),");
        }
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append("(case when (select count(*) from ");
        } else {
            parmList.append("(case when exists(select * from ");
        }
        parmList.append(tableName);
        parmList.append(" ins where ins.");
        parmList.append(prop.getColumn(3).getName());
        parmList.append("=?");
        if (prop.isMultilingualRelated()) {
            parmList.append(" and ins.PROPNAME='");
            parmList.append(prop.getNameInTable());
            parmList.append("'");
        }
        if(CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount()) {
            parmList.append(" and ins.CMID=?)>0");
        } else {
            parmList.append(" and ins.CMID=z.CMID)");
        }
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY) {
          parmList.append(" then cast(null as smallint) else cast(? as smallint) end)");
        } else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
          parmList.append(" then null else ? end)");
        } else {
          parmList.append(" then null else cast(? as smallint) end)");
        }

        updateSQL.append(" where ");
        // For DB2, Derby and Informix the list goes into "values (...)" and the statement closes
        // with ")"; elsewhere it becomes "select ... from CMOBJECTS z where z.CMID in (?)".
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 ||
            CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
            insertSQL.append(") values (");
        } else {
            insertSQL.append(") select ");
    }
        insertSQL.append(parmList.toString());

        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 ||
            CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY || CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
            insertSQL.append(")");
        } else {
            insertSQL.append(" from CMOBJECTS z where z.CMID in (?)");
        }


        // Example with select text S, no where clause and a non-multilingual property: "update T
        // set C1=? where (CMID=? and LOCALEID=(S where o.CMID=?))". It binds the value, the CMID,
        // and the CMID again for the locale lookup.
        if(localeIdSelectStmt != null) {
            updateSQL.append("(CMID=?");
            updateSQL.append(" and LOCALEID=(");
            updateSQL.append(localeIdSelectStmt);
            appendLocaleIdWhereClauseToUpdate(localeIdWhereClause, updateSQL);
            updateSQL.append(")");
            if (prop.isMultilingualRelated()) {
                updateSQL.append(" and PROPNAME='");
                updateSQL.append(prop.getNameInTable());
                updateSQL.append("'");
            }
            updateSQL.append(")");
        } else {
            throw new IllegalStateException("localeIdSelectStmt couldn't be null");
        }

        String SQLs[] = new String[3];
        SQLs[0] = insertSQL.toString();
        SQLs[1] = updateSQL.toString();
        SQLs[2] = parmList.toString();
        return SQLs;

    }

    /**
     * Writes "insert into T (CMID,PROPNAME,LOCALEID,C1,C2,C3", with PROPNAME only for multilingual
     * properties, and leaves the column list open. parmList gets "?,?,?," or "?,?,", one
     * placeholder per leading column plus a trailing separator. The caller then appends three
     * values for C1 to C3 and closes both lists.
     */
    public void appendInsertAndParmListForLocalizedString(String tableName, CMDbProperty prop,
                                                          StringBuffer insertSQL, StringBuffer parmList) {
        appendInsertIntoTableWithCMID(tableName, insertSQL);
        insertSQL.append(createColumnsSeparator());

        if (prop.isMultilingualRelated()) {
            insertSQL.append("PROPNAME");
            insertSQL.append(createColumnsSeparator());
            appendNBindParameters(3, parmList); //3 for cmid, locale and propname
        } else {
            appendNBindParameters(2, parmList); //2 for cmid and locale
        }

        insertSQL.append("LOCALEID");
        // The trailing separator lets the caller append the first value directly.
        parmList.append(createBindParametersSeparator());

        insertSQL.append(createColumnsSeparator());
        insertSQL.append(prop.getColumn(1).getName());
        insertSQL.append(createColumnsSeparator());
        insertSQL.append(prop.getColumn(2).getName());
        insertSQL.append(createColumnsSeparator());
        insertSQL.append(prop.getColumn(3).getName());
    }

    /**
     * Example for a non-multilingual property: "insert into T (CMID,LOCALEID,C1,C2,C3) values
     * (?,?,?,?,?)". A multilingual property adds PROPNAME and a sixth placeholder after CMID, and
     * binds follow the column order.
     */
    public String createInsertMultipleLocalizedStringTableAddSql(String tableName, CMDbProperty property) {
        StringBuffer insertSQL = new StringBuffer(1024);
        StringBuffer parmList = new StringBuffer(1024);    // list of parameters to bind

        appendInsertAndParmListForLocalizedString(tableName, property, insertSQL, parmList);

        appendNBindParameters(3, parmList); // value, length and multilingual
        insertSQL.append(") values (");
        insertSQL.append(parmList.toString());

        insertSQL.append(")");

        return insertSQL.toString();
    }

    /**
     * Builds an insert ... select that adds a row for each object matched by a condition the
     * caller appends after the returned "where ". CMID comes from CMOBJECTS, and every other value
     * is bound. For CMOBJNAMES outside DB2 and Informix the result is "insert into CMOBJNAMES
     * (CMID, LOCALEID, C1, C2, C3) select CMID,?,?,?,? from CMOBJECTS where ". Other tables also
     * write PROPNAME before LOCALEID, and tableName must not be null because equals is called on
     * it.
     */
    public String createInsertMultipleLocalizedStringTableUpdateSql(
        String tableName, CMDbProperty property)
    {
        StringBuffer insertSQL = new StringBuffer(1024);
        StringBuffer parmList = new StringBuffer(1024);    // list of parameters to bind

        if (tableName.equals("CMOBJNAMES")) {
            insertSQL.append("insert into " + tableName + " (CMID, LOCALEID");

            parmList.append(createBindParametersSeparator());
            // On DB2 and Informix every placeholder is cast: LOCALEID to smallint, PROPNAME to a
            // 50-character string, the value to its column length, column 2 to decimal(1,0) and
            // column 3 to smallint.
            if (CMDbConnection.dbms_ != CMDbConnection.DBMS_DB2 && CMDbConnection.dbms_ != CMDbConnection.DBMS_INFORMIX) {
                parmList.append(createBindParameterSymbol()); // default
            } else {
                appendCastBindParameterAsSmallint(parmList);
            }
        } else {
            insertSQL.append("insert into " + tableName + " (CMID, PROPNAME, LOCALEID");

            if (CMDbConnection.dbms_ != CMDbConnection.DBMS_DB2 && CMDbConnection.dbms_ != CMDbConnection.DBMS_INFORMIX) {
                parmList.append(createBindParametersSeparator());
                appendNBindParameters(2, parmList); // PROPNAME and LOCALEID
            } else {
                parmList.append(createBindParametersSeparator());
                appendCastBindParameterAsVarchar(50, parmList);
                parmList.append(createBindParametersSeparator());
                appendCastBindParameterAsSmallint(parmList);
            }
        }

        // The value column's declared length sizes its cast: 100 gives "cast(? as varchar(100))"
        // on DB2 or lvarchar(100) on Informix.
        int colLength = property.getColumn(1).getLength();
        insertSQL.append(", ");
        insertSQL.append(property.getColumn(1).getName());
        insertSQL.append(", ");
        insertSQL.append(property.getColumn(2).getName());
        insertSQL.append(", ");
        insertSQL.append(property.getColumn(3).getName());

        if (CMDbConnection.dbms_ != CMDbConnection.DBMS_DB2 && CMDbConnection.dbms_ != CMDbConnection.DBMS_INFORMIX) {
            parmList.append(createBindParametersSeparator());
            appendNBindParameters(3, parmList); // value, length and multilingual
        } else {
            parmList.append(createBindParametersSeparator());
            appendCastBindParameterAsVarchar(colLength, parmList);
            parmList.append(createBindParametersSeparator());
            appendCastBindParameterAsDecimal(1, 0, parmList);
            parmList.append(createBindParametersSeparator());
            appendCastBindParameterAsSmallint(parmList);
        }


        insertSQL.append(") select CMID");
        insertSQL.append(parmList.toString());

        insertSQL.append(" from CMOBJECTS where ");

        return insertSQL.toString();
    }

    /**
     * Appends only on DB2 and Informix, leaving the buffer unchanged for any other DBMS; in this
     * class it is called only on those two.
     */
    public void appendCastBindParameterAsVarchar(int colLength, StringBuffer buffer) {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
            buffer.append("cast(? as varchar(" + colLength + "))");
        } else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
            buffer.append("cast(? as lvarchar(" + colLength + "))");
        }
    }

    /**
     * Example: (1, 0) gives "cast(? as decimal(1,0))", with createDecimalDefinitionSeparator
     * between the two numbers.
     */
    public void appendCastBindParameterAsDecimal(int digits, int digitsAfterDecimalSeparator,
                                                 StringBuffer buffer)
    {
        buffer.append("cast(? as decimal(" + digits + createDecimalDefinitionSeparator()
                      + digitsAfterDecimalSeparator + "))");
    }

    public void appendCastBindParameterAsSmallint(
            StringBuffer buffer) {
        buffer.append("cast(? as smallint)");
    }


    public String createDecimalDefinitionSeparator() {
        return ",";
    }

    /**
     * First of three calls that build a batch update and insert pair; it is followed by
     * appendInsertMultipleLocalizedStringTableBatchUpdatePropertySql and then
     * appendInsertMultipleLocalizedStringTableBatchUpdateEndSql. The insert starts with CMID,
     * PROPNAME and LOCALEID, and parmList opens with their three placeholders.
     */
    public void appendInsertMultipleLocalizedStringTableBatchUpdateBeginningSql(String tableName,
                                                                                StringBuffer updateSQL,
                                                                                StringBuffer insertSQL,
                                                                                StringBuffer parmList) {
        updateSQL.append("update " + tableName + " set ");

        insertSQL.append("insert into " + tableName + " (CMID, PROPNAME, LOCALEID ");
        parmList.append(" values (?, ?, ?");
    }

    /**
     * Adds the property's three columns to the insert list, assigns them from placeholders in the
     * update's set clause, and adds three placeholders to parmList. The set clause gets no leading
     * comma.
     */
    public void appendInsertMultipleLocalizedStringTableBatchUpdatePropertySql(CMDbProperty prop,
                                                                StringBuffer updateSQL, StringBuffer insertSQL,
                                                                StringBuffer parmList){
        insertSQL.append(", ");
        insertSQL.append(prop.getColumn(1).getName());
        insertSQL.append(", ");
        insertSQL.append(prop.getColumn(2).getName());
        insertSQL.append(", ");
        insertSQL.append(prop.getColumn(3).getName());
        updateSQL.append(prop.getColumn(1).getName()); // value column
        updateSQL.append("=?"); // value column  to bind
        updateSQL.append(",");
        updateSQL.append(prop.getColumn(2).getName()); // length column
        updateSQL.append("=?");
        updateSQL.append(",");
        updateSQL.append(prop.getColumn(3).getName()); // multilingual
        updateSQL.append("=?");

        parmList.append(",?,?,?");
    }

    /**
     * With one property, the three calls give "update T set C1=?,C2=?,C3=? where CMID=? and
     * PROPNAME=? and LOCALEID=?" and "insert into T (CMID, PROPNAME, LOCALEID , C1, C2, C3) values
     * (?, ?, ?,?,?,?)". The update binds value, length and multilingual first and then the key;
     * the insert binds the key first.
     */
    public void appendInsertMultipleLocalizedStringTableBatchUpdateEndSql(StringBuffer updateSQL,
                                                          StringBuffer insertSQL, StringBuffer parmList) {
        updateSQL.append(" where CMID=? and PROPNAME=? and LOCALEID=?");

        insertSQL.append(")");
        // parmList begins with " values (", so appending it after the column list's ")" forms the
        // values clause, and the final ")" closes it.
        insertSQL.append(parmList);
        insertSQL.append(")");
    }

    /**
     * Has no placeholders, so it adds nothing to the bind order; the result is "C1=NULL,C2=0,
     * C3=null " with a trailing space.
     */
    public String createMultipleLocalizedStringTableBatchUpdateAdditionToSetClause(CMDbProperty prop) {
        // when value is set to null the rest of related columns should also be assigned to NULL
        return prop.getColumn(1).getName() + "=NULL," +
               prop.getColumn(2).getName() + "=0, " +
               prop.getColumn(3).getName() + "=null ";
    }


    /**
     * Leading space and no trailing space, to follow a column name directly.
     */
    public String createIsNullSql() {
        return " is null";
    }

    /**
     * Example: "NAME" appends "UPPER(NAME)".
     */
    public void appendUPPERColumn(String columnName, StringBuffer buffer) {
         buffer.append("UPPER(");
         buffer.append(columnName);
         buffer.append(")");
    }

    /**
     * DB2 and Informix cast the placeholder to a 4000-character string type before UPPER is
     * applied; the others use UPPER(?) directly.
     */
    public void appendUPPERBindParameter(StringBuffer buffer) {
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
            buffer.append("UPPER(cast(? as varchar(4000)))");
        } else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
            buffer.append("UPPER(cast(? as lvarchar(4000)))");
        } else {
            buffer.append("UPPER(?)");
        }
    }

    /**
     * The caller passes the table name with any prefix from createTemporaryTablePrefix; binds
     * QUERYID, then CMID.
     */
    public void appendInsertIntoCMTMPIDS(String CMTMPIDSTableName, StringBuffer buffer) {
        appendInsertIntoTable(CMTMPIDSTableName, buffer);
        buffer.append("QUERYID, CMID) values (?, ?)");
    }

    /**
     * Binds QUERYID, GROUPID, SOURCECMID and TARGETCMID in that order.
     */
    public void appendInsertIntoCMTMPCOPYIDS(String CMTMPCOPYIDSTableName, StringBuffer buffer) {
        appendInsertIntoTable(CMTMPCOPYIDSTableName, buffer);
        buffer.append("QUERYID, GROUPID, SOURCECMID, TARGETCMID) values (?, ?, ?, ?)");
    }

    /**
     * For one query, deletes each mapping row whose GROUPID is below the highest GROUPID recorded
     * for the same TARGETCMID, so each target keeps only its highest-group row. Example: target 7
     * with rows in groups 1, 2 and 3 keeps only its group 3 row. The subquery is correlated
     * through the full table name, and QUERYID is bound twice.
     */
    public void appendDeleteFromCMTMPCOPYIDSForTargetCMIDAndQueryID(String CMTMPCOPYIDSTableName, StringBuffer buffer){
        buffer.append("delete from ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" where QUERYID=? and GROUPID < all (select MAX(GROUPID) from ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" c where c.TARGETCMID = ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(".TARGETCMID and c.QUERYID=? group by c.TARGETCMID)");
    }

    public void appendDeleteFromCMTMPCOPYIDSByQueryID(String CMTMPCOPYIDSTableName, StringBuffer buffer) {
        buffer.append("delete from ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" where QUERYID=?");
    }

    /**
     * Reads reference rows whose owner and referenced object were both copied in the same group,
     * selecting the owner's target id, the referenced object's target id and the listed columns.
     * Bind QUERYID and GROUPID for the owner join, then QUERYID and GROUPID for the referenced
     * join.
     */
    public void appendSelectJoinWithCMTMPCOPYIDSIn(String tableName, String CMTMPCOPYIDSTableName,
                                                   String[] columnNames, StringBuffer buffer) {
        buffer.append(" select c.TARGETCMID,ct.TARGETCMID");
        for (int i = 0; i < columnNames.length; i++) {
               buffer.append(",r.");
               buffer.append(columnNames[i]);
        }
        buffer.append(" from ");
        buffer.append(tableName);
        buffer.append(" r inner join ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" c on r.CMID=c.SOURCECMID and c.QUERYID=? and c.GROUPID=? ");
        buffer.append("inner join ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" ct on r.REFCMID=ct.SOURCECMID and ct.QUERYID=? and ct.GROUPID=?");
    }

    /**
     * Companion to appendSelectJoinWithCMTMPCOPYIDSIn for references to objects outside the copied
     * group: the owner gets its target id, while REFCMID stays as it was. Binds QUERYID and
     * GROUPID for the join, then QUERYID and GROUPID for the not in subquery.
     */
    public void appendSelectJoinWithCMTMPCOPYIDSNotIn(String tableName, String CMTMPCOPYIDSTableName, String [] columnNames,
                                                      StringBuffer buffer) {
        buffer.append(" select c.TARGETCMID,r.REFCMID");
        for (int i = 0; i < columnNames.length; i++) {
               buffer.append(",r.");
               buffer.append(columnNames[i]);
        }

        buffer.append(" from ");
        buffer.append(tableName);
        buffer.append(" r inner join ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" c on r.CMID=c.SOURCECMID and c.QUERYID=? and c.GROUPID=? ");
        buffer.append("where r.REFCMID not in (select SOURCECMID from ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" where QUERYID=? and GROUPID=?)");
    }

    /**
     * Padded with spaces on both sides, to sit between two table references.
     */
    public String createInnerJoin() {
       return " inner join ";
    }

    /**
     * Repoints REFCMID in rows owned by copied targets to the copy of the referenced source. The
     * exists guard limits the update to rows whose REFCMID appears as a SOURCECMID for the query;
     * without it, unmatched rows would get null from the scalar subquery. All three placeholders
     * bind the same QUERYID.
     */
    public void appendUpdateJoinWithCMTMPCOPYIDS(String tableName, String CMTMPCOPYIDSTableName,
                                                 StringBuffer buffer) {
        buffer.append("update ");
        buffer.append(tableName);
        buffer.append(" set REFCMID=(select c.TARGETCMID from ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append("  c where c.QUERYID=? and ");
        buffer.append(tableName);
        buffer.append(".REFCMID=c.SOURCECMID)");
        buffer.append(" where CMID in (select TARGETCMID from ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" where QUERYID=?)");
        buffer.append(" and exists (select c.TARGETCMID from ");
        buffer.append(CMTMPCOPYIDSTableName);
        buffer.append(" c where c.QUERYID=? and ");
        buffer.append(tableName);
        buffer.append(".REFCMID=c.SOURCECMID )");
    }

    /**
     * Bracketed so it can follow createInSql directly; binds QUERYID, then GROUPID.
     */
    public void appendSelectTARGETCMIDFromCMTMPCOPYIDSSql(String tableName, StringBuffer buffer) {
        buffer.append("(select TARGETCMID from ");
        buffer.append(tableName);
        buffer.append(" where QUERYID=? and GROUPID=?)");
    }

    public String createOnSql() {
        return " on ";
    }

    /**
     * Trailing space only, since it follows "select " and comes before the first column.
     */
    public String createDistinctSql() {
        return "DISTINCT ";
    }

    /**
     * Example: ("LOCALEID", "c") gives " when c.LOCALEID="; the caller appends the compared value
     * and the then branch.
     */
    public String createBasicLocaleComparePrefix(String columnName, String alias) {
        return createWhenSql() + alias + createAliasSeparator() + columnName + createEqualsSql();
    }

    public String createWhenSql(){
        return " when ";
    }

    public String createStartCaseSql(){
        return "(case ";
    }

    public String createThenSql(){
        return " then ";
    }

    public String createElseSql(){
        return " else ";
    }

    public String createEndWithClosingBracketSql(){
        return " end)";
    }

    /**
     * Has no "end"; the caller closes the case with createEndWithClosingBracketSql.
     */
    public String createElseCastNullAsIntegerSql() {
        return " else cast(null as integer)";
    }

    /**
     * Informix uses NVL and the others coalesce; the caller appends the arguments and the closing
     * bracket.
     */
    public String createStartCoalesceSql() {
    	if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
    		return "NVL(";
    	} else {
    		return "coalesce(";
    	}
    }

    public String createNotEqualsSql() {
        return "!=";
    }

    /**
     * Sets CMID to itself, which leaves the data unchanged but still updates the matched parent
     * rows, so the database locks them until the transaction ends. The subquery is left open after
     * its from clause; the caller appends the rest and the closing bracket.
     */
    public String createLockInDbSql(){
        return "update CMOBJECTS set CMID=CMID where CMID in (select i.PCMID from CMOBJECTS i";
    }

    /**
     * Example: ("CMID", "b", "5") gives "b.CMID=5". The literal is appended as given, so string
     * literals need quotes from createStringLiteralSingleQuote.
     */
    public String createColumnWithAliasEqualsLiteralSql(String columnName, String alias, String literal) {
        StringBuffer buffer = new StringBuffer();
        appendColumnWithAliasEqualsLiteral(columnName, alias, literal, buffer);
        return buffer.toString();
    }

    public void appendColumnWithAliasEqualsLiteral(String columnName, String alias, String literal, StringBuffer buffer) {
        appendColumnWithAlias(columnName, alias, buffer);
        buffer.append(createEqualsSql());
        buffer.append(literal);
    }

    public void appendColumnWithAliasNotEqualsLiteral(String columnName, String alias, String literal,
                                                      StringBuffer buffer) {
        appendColumnWithAlias(columnName, alias, buffer);
        buffer.append(createNotEqualsSql());
        buffer.append(literal);
    }

    public String createColumnWithAliasSql(String columnName, String alias) {
        StringBuffer buffer = new StringBuffer();
        appendColumnWithAlias(columnName, alias, buffer);
        return buffer.toString();
    }

    public String createColumnWithAliasIsNotNullSql(String columnName, String alias) {
        StringBuffer buffer = new StringBuffer();
        appendColumnWithAliasIsNotNull(columnName, alias, buffer);
        return buffer.toString();
    }

    public void appendColumnWithAliasIsNotNull(String columnName, String alias, StringBuffer buffer) {
        appendColumnWithAlias(columnName, alias, buffer);
        buffer.append(" is not NULL");
    }

    /**
     * Example: ("CMID", "a", "PCMID", "b") gives " on a.CMID=b.PCMID".
     */
    public void appendOnJoinColumns(String leftColumnName, String leftColumnAlias, String rightColumnName,
                                  String rightColumnAlias, StringBuffer buffer) {
        buffer.append(this.createOnSql());
        appendJoinColumnsWithAlias(leftColumnName, leftColumnAlias, rightColumnName,
                                                         rightColumnAlias, buffer);
    }

    public void appendJoinColumnsWithAlias(String leftColumnName, String leftColumnAlias, String rightColumnName,
                                           String rightColumnAlias, StringBuffer buffer){
        appendColumnWithAlias(leftColumnName, leftColumnAlias, buffer);
        buffer.append(createEqualsSql());
        appendColumnWithAlias(rightColumnName, rightColumnAlias, buffer);
    }

    public void appendColumnWithAlias(String columnName, String alias, StringBuffer buffer) {
        buffer.append(alias);
        buffer.append(createAliasSeparator());
        buffer.append(columnName);
    }

    public String createLeftOuterJoinTableWithAliasSql(String tableName, String alias) {
        return " left outer join " + createTableWithAliasSql(tableName, alias);
    }

    public String createInnerJoinTableWithAliasSql(String tableName, String alias) {
        return " inner join " + createTableWithAliasSql(tableName, alias);
    }

    /**
     * Comma form for listing another table in a from clause, e.g. ", CMOBJNAMES c".
     */
    public String createJoinTableWithAliasSql(String tableName, String alias) {
        return ", " + createTableWithAliasSql(tableName, alias);
    }

    public String createTableWithAliasSql(String tableName, String alias) {
        return tableName + " " + alias;
    }

    /**
     * Counts objects per class. Grouping by both class ids and keeping the groups where they are
     * equal leaves one count per CLASSID present in both tables.
     */
    public String createSelectAllClassCountsSql() {
        return "select  o.CLASSID, count(*) from CMOBJECTS o, CMCLASSES c group by o.CLASSID, c.CLASSID " +
               "having c.CLASSID=o.CLASSID";
    }

    /**
     * Returns a condition that begins with its comparison operator, so the caller writes the
     * left-hand column first. With alias t, forIN true gives "=t.CMID and t.QUERYID=?" and false
     * gives "!=t.CMID and t.QUERYID=?". Bind the QUERYID.
     */
    public String createJoinWithTempTableForQueryIDConditionSql(boolean forIN, String QUERYIDColumnName,
                                                                String alias) {
        StringBuffer buffer = new StringBuffer();
        if (!forIN) {
            buffer.append("!");
        }
        buffer.append(createEqualsSql());
        appendColumnWithAlias("CMID", alias, buffer);
        buffer.append(createAndSql());
        appendColumnWithAlias(QUERYIDColumnName, alias, buffer);
        buffer.append(createEqualsBindParameterSymbol());

        return buffer.toString();
    }

    /**
     * Takes the DBMS as a parameter and does not read CMDbConnection. Returns "#" for SQL Server
     * and Sybase, "SESSION." for DB2 and Derby declared temporary tables, and an empty prefix for
     * Oracle and Informix; any other value throws IllegalStateException.
     */
    public String createTemporaryTablePrefix(int dbType) {
        String prefix = null;
      if (dbType == CMDbConnection.DBMS_MSSQLSERVER) {
          prefix="#";
      } else if (dbType == CMDbConnection.DBMS_ORACLE || dbType == CMDbConnection.DBMS_INFORMIX) {
          prefix="";
      } else if (dbType == CMDbConnection.DBMS_DB2 || dbType == CMDbConnection.DBMS_DERBY) {
          prefix="SESSION.";
      } else if (dbType == CMDbConnection.DBMS_SYBASE) {
          prefix="#";
      } else {
          throw new IllegalStateException("The current database type is unknown and is preventing a massive query from occurring");
      }
      return prefix;
    }

    /**
     * Writes one test row with CMID 1 and a bound NAME, which createCMDBTESTSelectWhereCMIDIs1Sql
     * reads back.
     */
    public String createCMDBTESTInsertWithBindParameterSql() {
        return "insert into CMDBTEST (CMID, NAME) values (1, ?)";
    }

    public String createCMDBTESTSelectWhereCMIDIs1Sql() {
        return "select NAME from CMDBTEST where CMID = 1";
    }

    /**
     * Inserts "A" and then looks for "a"; whether the select returns the row shows whether the
     * database compares strings without regard to case.
     */
    public String createCMDBTESTInsertWithUpperCaseLetterSql() {
        return "insert into CMDBTEST (CMID, NAME) values (1, 'A')";
    }

    public String createCMDBTESTSelectWithLowerCaseLetterSql() {
        return "select CMID from CMDBTEST where NAME='a'";
    }
    
    public String createDropTableSql(String tableName) {
        return "drop table " + tableName;
    }
    
    public String createPurgeTableSql(String tableName) {
        return "purge table " + tableName;
    }

    /**
     * Counts every row of the table.
     */
    public String createSelectCountFromTableSql(String tableName) {
        return "select count(*) from " + tableName;
    }

    /**
     * Example: {"A","B"} and "T" give "select A,B from T".
     */
    public String createSelectColumnNamesFromTableSql(String[] columnNames, String tableName) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(createSelectSql());
        appendColumnNames(columnNames, buffer);
        buffer.append(createFromSql());
        buffer.append(tableName);
        return buffer.toString();
    }

    /**
     * Example: {"A","B"} and "T" give "insert into T (A,B) values (?,?)", one placeholder per
     * column.
     */
    public String createInsertIntoTableValuesBindPatrametersSql(String[] columnNames, String tableName) {
        StringBuffer buffer = new StringBuffer();
        appendInsertIntoTable(tableName, buffer);
        appendColumnNames(columnNames, buffer);
        buffer.append(createClosingBracket());
        appendValuesForInsertIntoTable(buffer);
        appendNBindParameters(columnNames.length, buffer);
        buffer.append(createClosingBracket());
        return buffer.toString();
    }

    /**
     * Uses StringBuilder, unlike the StringBuffer methods elsewhere in the class, and takes the
     * DBMS as a parameter. When the database compares case-sensitively, the placeholder is wrapped
     * in UPPER with the same DB2 and Informix casts as appendUPPERBindParameter; otherwise a plain
     * "?" is written.
     */
    public void appendCaseSensitiveBindParameterSymbolSql(boolean dbmsIsCaseSensitive, int dbType, StringBuilder buffer) {
        if (dbmsIsCaseSensitive) {
            if( dbType == CMDbConnection.DBMS_DB2) {
                buffer.append("UPPER(cast(? as varchar(4000)))");
            } else if( dbType == CMDbConnection.DBMS_INFORMIX) {
                buffer.append("UPPER(cast(? as lvarchar(4000)))");
            } else {
                buffer.append("UPPER(?)");
            }
        } else {
             buffer.append("?");
        }

    }

    public String createGroupBy() {
        return " group by ";
    }

    /**
     * Returns statements that rebuild MAPDLOCALEID when run in array order. The first clears it on
     * rows whose stored value differs from the mapping CMLOCALES gives for their LOCALEID. The
     * rest set it, for each object and mapped locale, on the row with the smallest LOCALEID whose
     * locale maps to a non-zero id, when no row of that object carries the mapping yet. Example:
     * object 10 with rows for locales 3 and 4, both mapped to 2 and neither marked, gets
     * MAPDLOCALEID 2 on its locale 3 row. Tables other than CMOBJNAMES consider only rows with a
     * non-null VALUE.
     */
    public String[] createRecalculateMappedLocaleDefaultsSqls(String tableName, int dbType) {

        StringBuffer stmtStr = null;
        if (dbType == CMDbConnection.DBMS_MSSQLSERVER) {
            String[] SQLs = new String[2];
            SQLs[0] = "update "+tableName+" set MAPDLOCALEID=null from " +
                tableName + " a where a.MAPDLOCALEID is not null and a.MAPDLOCALEID <> " +
                "(select b.MAPDLOCALEID from CMLOCALES b where a.LOCALEID=b.LOCALEID)";
            stmtStr = new StringBuffer();
            stmtStr.append("update ");
            stmtStr.append(tableName);
            // SQL Server rejects order by inside a derived table unless TOP is given, so TOP 100
            // PERCENT keeps every row while allowing the order by.
            stmtStr.append(" set MAPDLOCALEID=c.DMAPDLOCALEID from (SELECT TOP 100 PERCENT a.CMID as ");
            stmtStr.append("DCMID, b.MAPDLOCALEID as DMAPDLOCALEID, min(a.LOCALEID) as DLOCALEID from ");
            stmtStr.append(tableName);
            stmtStr.append(" a, CMLOCALES b where a.LOCALEID=b.LOCALEID and b.MAPDLOCALEID <> 0");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and a.VALUE is not null");
            }
            stmtStr.append(" and not exists(select * from ");
            stmtStr.append(tableName);
            stmtStr.append(" d where d.CMID=a.CMID and d.MAPDLOCALEID=b.MAPDLOCALEID");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and d.VALUE is not null");
            }
            // The derived table c yields one (CMID, mapped locale, smallest LOCALEID) per group,
            // and the update matches target rows on CMID and that LOCALEID.
            stmtStr.append(") group by a.CMID, b.MAPDLOCALEID order by a.CMID, b.MAPDLOCALEID) c where LOCALEID=c.DLOCALEID and CMID=c.DCMID");
            SQLs[1] = stmtStr.toString();
            return SQLs;
        } else if (dbType == CMDbConnection.DBMS_ORACLE) {
            String[] SQLs = new String[2];
            // On Oracle both statements write to the table named with a "_BASE" suffix.
            SQLs[0] = "update " + tableName + "_BASE a set a.MAPDLOCALEID=null where a.MAPDLOCALEID is not null and a.MAPDLOCALEID <> " +
                "(select b.MAPDLOCALEID from CMLOCALES b where a.LOCALEID=b.LOCALEID)";
            stmtStr = new StringBuffer();
            stmtStr.append("update ");
            stmtStr.append(tableName);
            stmtStr.append("_BASE u set u.MAPDLOCALEID=(select b.MAPDLOCALEID from CMLOCALES b where u.LOCALEID=b.LOCALEID) where " +
                           "(u.CMID, u.LOCALEID) in (select a.CMID, min(a.LOCALEID) from ");
            stmtStr.append(tableName);
            stmtStr.append("_BASE a, CMLOCALES b where a.LOCALEID=b.LOCALEID");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and a.VALUE is not null");
            }
            stmtStr.append(" and b.MAPDLOCALEID <> 0 and not exists(select * from ");
            stmtStr.append(tableName);
            stmtStr.append("_BASE d where d.CMID=a.CMID and d.MAPDLOCALEID=b.MAPDLOCALEID");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and d.VALUE is not null");
            }
            stmtStr.append(") group by a.CMID, b.MAPDLOCALEID)");
            SQLs[1] = stmtStr.toString();
            return SQLs;
        } else if (dbType == CMDbConnection.DBMS_DB2) {
            String[] SQLs = new String[2];
            SQLs[0] = "update " + tableName + " a set a.MAPDLOCALEID=null where a.MAPDLOCALEID is not null and a.MAPDLOCALEID <> " +
                "(select b.MAPDLOCALEID from CMLOCALES b where a.LOCALEID=b.LOCALEID)";
            stmtStr = new StringBuffer();
            stmtStr.append("update ");
            stmtStr.append(tableName);
            stmtStr.append(" u set u.MAPDLOCALEID=(select b.MAPDLOCALEID from CMLOCALES b where u.LOCALEID=b.LOCALEID) where " +
                           "(u.CMID, u.LOCALEID) in (select a.CMID, min(a.LOCALEID) from ");
            stmtStr.append(tableName);
            stmtStr.append(" a, CMLOCALES b where a.LOCALEID=b.LOCALEID");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and a.VALUE is not null");
            }
            stmtStr.append(" and b.MAPDLOCALEID <> 0 and not exists(select * from ");
            stmtStr.append(tableName);
            stmtStr.append(" d where d.CMID=a.CMID and d.MAPDLOCALEID=b.MAPDLOCALEID");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and d.VALUE is not null");
            }
            stmtStr.append(") group by a.CMID, b.MAPDLOCALEID)");
            SQLs[1] = stmtStr.toString();
            return SQLs;
        } else if (dbType == CMDbConnection.DBMS_DERBY || dbType == CMDbConnection.DBMS_SYBASE || dbType == CMDbConnection.DBMS_INFORMIX ) {
            String[] SQLs = new String[3];
            String tempTablePrefix = createTemporaryTablePrefix(dbType);
            SQLs[0] = "update " + tableName + " set MAPDLOCALEID=null" +
                " where MAPDLOCALEID is not null and MAPDLOCALEID <> " +
                "(select b.MAPDLOCALEID from CMLOCALES b where " + tableName + ".LOCALEID=b.LOCALEID)";
            stmtStr = new StringBuffer();
            stmtStr.append("insert into " + tempTablePrefix + "CMTMPLOCALEREMAP (CMID, MAPDLOCALEID, LOCALEID) " +
                           "select a.CMID, b.MAPDLOCALEID, min(a.LOCALEID) from ");
            stmtStr.append(tableName);
            stmtStr.append(" a, CMLOCALES b where a.LOCALEID=b.LOCALEID and b.MAPDLOCALEID <> 0");
            if (!tableName.equals("CMOBJNAMES"))
                stmtStr.append(" and a.VALUE is not null");
            stmtStr.append(" and not exists(select * from ");
            stmtStr.append(tableName);
            stmtStr.append(" d where d.CMID=a.CMID and d.MAPDLOCALEID=b.MAPDLOCALEID");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and d.VALUE is not null");
            }
            stmtStr.append(") group by a.CMID, b.MAPDLOCALEID");
            SQLs[1] = stmtStr.toString();

            stmtStr = new StringBuffer();
            stmtStr.append("update ");
            stmtStr.append(tableName);
            // The scalar subquery finds the remap row for the same CMID and LOCALEID, and the
            // where clause limits the update to rows that have one, so other rows keep their
            // value.
            stmtStr.append(" set MAPDLOCALEID=(select t.MAPDLOCALEID from " + tempTablePrefix + "CMTMPLOCALEREMAP t where t.CMID=");
            stmtStr.append(tableName);
            stmtStr.append(".CMID and t.LOCALEID = ");
            stmtStr.append(tableName);
            stmtStr.append(".LOCALEID) where CMID in (select c.CMID from " + tempTablePrefix + "CMTMPLOCALEREMAP c where c.CMID = ");
            stmtStr.append(tableName);
            stmtStr.append(".CMID and c.LOCALEID = ");
            stmtStr.append(tableName);
            stmtStr.append(".LOCALEID)");
            if (!tableName.equals("CMOBJNAMES")) {
                stmtStr.append(" and VALUE is not null");
            }
            SQLs[2] = stmtStr.toString();
            return SQLs;
        } else {
            // Any other DBMS gets an empty array, so no statements run.
            return new String[0];
        }
    }

    /**
     * Creates the remap table used by createRecalculateMappedLocaleDefaultsSqls, with the same
     * per-DBMS syntax as the other temporary tables; any other dbType throws
     * IllegalStateException.
     */
    public String createCreateCMTMPLOCALEREMAPSql(int dbType) {
        if (dbType == CMDbConnection.DBMS_DERBY) {
            return "declare global temporary table CMTMPLOCALEREMAP (CMID int not null, MAPDLOCALEID smallint not null, LOCALEID smallint not null) on commit preserve rows not logged";
        } else if (dbType == CMDbConnection.DBMS_SYBASE) {
            return "create table #CMTMPLOCALEREMAP (CMID int not null, MAPDLOCALEID smallint not null, LOCALEID smallint not null)";
        } else if (dbType == CMDbConnection.DBMS_INFORMIX) {
            return "create temp table CMTMPLOCALEREMAP (CMID int not null, MAPDLOCALEID smallint not null, LOCALEID smallint not null) with no log";
        } else {
            throw new IllegalStateException("unexpected dbType");
        }
    }

    /**
     * Each cache init constant selects twenty columns in the same order, ordered by CMID, with an
     * object repeated for each of its CMOBJNAMES rows; objects lacking a CMPOLICIES or CMOBJNAMES
     * row are dropped by the inner joins. The fourth column packs LOCALEID, plus 1 when ISDEFAULT
     * is non-zero, plus MAPDLOCALEID times 65536: LOCALEID 4, default, mapped 2 gives
     * 4+1+131072=131077. The twelfth packs OLOCALEID with its CMLOCALES mapping the same way, and
     * is 0 when OLOCALEID is null.
     */
    static final String stmtCacheInitSelect = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.ID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 255), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, b.OWNER, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * The generic ID-based form derives HASCREDNAMESPACES from a CMREFNOORD1 row and the owner
     * from a CMREFNOORD2 join, where the plain forms read CMOBJPROPS6 and CMOBJECTS columns.
     * Inside the scalar subquery over CMOBJPROPS1, alias p2 hides the outer CMOBJPROPS54 alias of
     * the same name. FORMAT falls back to 255 when null.
     */
    static final String stmtCacheInitSelect_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 255), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * The DB2 z/OS form replaces each exists test of the generic ID-based statement with a
     * count(*) > 0 comparison.
     */
    static final String stmtCacheInitSelectDB2zOS_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when (select count(*)  from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) >0 then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when (select count(*)  from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) >0 then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID, 0) end), coalesce(p2.FORMAT, 255), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * The Sybase forms test POLICIES, MESSAGE and RECIPSEMAIL with datalength, so a zero-length
     * value yields 0 in those flag columns just as null does.
     */
    static final String stmtCacheInitSelectSybase = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 255), (case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, b.OWNER, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * Sybase layout with the ID-based HASCREDNAMESPACES test and the CMREFNOORD2 owner join.
     */
    static final String stmtCacheInitSelectSybase_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when (datalength(p.POLICIES) is null or datalength(p.POLICIES) < 1) then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else coalesce((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 255), (case when (datalength(deploy.MESSAGE) is null or datalength(deploy.MESSAGE) < 1) then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when (datalength(bo.RECIPSEMAIL) is null or datalength(bo.RECIPSEMAIL) < 1) then 0 else 1 end), sid.STOREID, owner.REFCMID, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * The Derby forms use searched cases nested in place of "case b.CLASSID when", and take OBJID
     * from a left outer join on CMOBJPROPS1 (alias derbyP2) in place of a scalar subquery.
     */
    static final String stmtCacheInitSelectDerby = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case when b.CLASSID = 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) else (case when b.CLASSID = 111 then (p11.EVENTID) else coalesce(derbyP2.OBJID, d.DISPATCHERPATH) end ) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 255), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, b.OWNER, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMOBJPROPS1 derbyP2 on derbyP2.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * Derby layout with the ID-based HASCREDNAMESPACES test and the CMREFNOORD2 owner join.
     */
    static final String stmtCacheInitSelectDerby_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + coalesce(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case when b.CLASSID = 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) else (case when b.CLASSID = 111 then (p11.EVENTID) else coalesce(derbyP2.OBJID, d.DISPATCHERPATH) end ) end, (case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*coalesce(l.MAPDLOCALEID,0) end), coalesce(p2.FORMAT, 255), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMOBJPROPS1 derbyP2 on derbyP2.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * The Informix forms use NVL wherever the other forms use coalesce.
     */
    static final String stmtCacheInitSelectInformix = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + NVL(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else NVL((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end, (case when d.CREDNAMESPACES is null then 0 else 1 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*NVL(l.MAPDLOCALEID,0) end), NVL(p2.FORMAT, 255), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, b.OWNER, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";

    /**
     * Informix layout with the ID-based HASCREDNAMESPACES test and the CMREFNOORD2 owner join.
     */
    static final String stmtCacheInitSelectInformix_IDBased = "select b.CMID, b.PCMID, c.NAME, c.LOCALEID + (case when c.ISDEFAULT=0 then 0 else 1 end) + NVL(c.MAPDLOCALEID, 0)*65536, b.CLASSID, '', (case when p.POLICIES is null then 0 else 1 end) as HASSECURITY, (case when exists(select * from  CMREFORD1 r where r.CMID=b.CMID and r.PROPID=26) then 1 else 0 end), b.DISABLED, case b.CLASSID when 39 then (select sched.TASKID from CMOBJPROPS2 sched where sched.CMID=b.CMID) when 111 then (p11.EVENTID) else NVL((select p2.OBJID from CMOBJPROPS1 p2 where p2.CMID=b.CMID), d.DISPATCHERPATH) end,(case when exists(select * from CMREFNOORD1 d1 where d1.CMID=b.CMID and d1.PROPID=9) then 1 else 0 end) as HASCREDNAMESPACES, (case when p2.OLOCALEID is null then 0 else p2.OLOCALEID+65536*NVL(l.MAPDLOCALEID,0) end), NVL(p2.FORMAT, 255), (case when deploy.MESSAGE is null then 0 else 1 end), deploy.DEPLOYOBJUSAGE, (case when bo.RECIPSEMAIL is null then 0 else 1 end), sid.STOREID, owner.REFCMID, b.VERSION, b.TENANTID from CMOBJECTS b left outer join CMOBJPROPS6 d on b.CMID=d.CMID left outer join CMOBJPROPS11 p11 on b.CMID=p11.CMID left outer join CMOBJPROPS54 p2 on b.CMID=p2.CMID left outer join CMOBJPROPS25 deploy on b.CMID=deploy.CMID left outer join CMLOCALES l on l.LOCALEID=p2.OLOCALEID left outer join CMOBJPROPS14 bo on bo.CMID=b.CMID left outer join CMSTOREIDS sid on sid.CMID=b.CMID left outer join CMREFNOORD2 owner on owner.CMID=b.CMID, CMPOLICIES p, CMOBJNAMES c where b.CMID=p.CMID and b.CMID=c.CMID order by b.CMID";
}
