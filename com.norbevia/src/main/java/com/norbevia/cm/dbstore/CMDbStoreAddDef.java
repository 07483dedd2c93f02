package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class to handle properties that are stored using the INSERT statement.
 * In case that a need for additional writes exists (LOB), the LOB columns are
 * inserted as empty LOBs and filled through a following SELECT.
 */
class CMDbStoreAddDef extends CMDbStoreDMLDef {

    // Array of LOB properties, used as input for a SELECT statement, as it is not possible 
    // to fill LOB columns directly with the INSERT in a portable way
    protected int numBlobs_;
    /**
     * Indices into properties_ of the LOB properties written through the follow-up SELECT; only
     * the first numBlobs_ entries are valid, in the order the columns were appended.
     */
    protected int[] blobProps_;

    /**
     * Constructor of AddDef
     */
    public CMDbStoreAddDef(String tableName)
    {
        super(tableName);
    }

    /**
     * Finish assembling the SQL INSERT statement, the bind parameters and remember the properties
     * needing a SELECT for LOBs
     * 
     * @param stmt StringBuffer of destination INSERT statement
     * @param values StringBuffer for bind parameters of statement
     * @param optionalLOB indicates that LOB may be null
     */
    protected final void completeCommand(CMDbConnection con, StringBuffer stmt, StringBuffer values, boolean optionalLOB) {

        completeCommand(con, stmt, values, optionalLOB, false);
    }

    /**
     * With firstPropertyOnly only properties_[0] contributes columns, but the blob index array is
     * still sized for all numProps_ properties.
     */
    protected final void completeCommand(CMDbConnection con, StringBuffer stmt, StringBuffer values, boolean optionalLOB, boolean firstPropertyOnly) {

        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        if (numProps_ > 0)
        {
            int numProps = firstPropertyOnly ? 1 : numProps_;

            // Assemble SQL command columns, bind vars and blob props
            for (int i = 0; i < numProps; i++) {
                CMDbProperty currentProp = properties_[i];
                Object value = values_[i];
                int colCount = currentProp.columnCount();
                for (int colIdx = 0; colIdx != colCount; colIdx++)
                {
                    CMDbColumn currentCol = currentProp.getColumn(colIdx);
                    CMDbStoreDataSerializer serializer = currentProp.getDataSerializer();
                    stmt.append(sqlGenerator.createColumnsSeparator() + currentCol.getName());
                    // LOBs are deferred only for dbms_ 2 with the thin driver, when the value is
                    // non-null (or optionalLOB is set) and the property is not externalizable;
                    // every other column gets an ordinary bind marker.
                    if (currentCol.isLob() &&
                        CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE &&
                        CMDbConnection.getDbmsInfo().getIsThinDriver() &&
                        (optionalLOB || !serializer.lobIsNull(value)) &&
                        !currentProp.isExternalizable())
                    {
                        // The array is allocated lazily on the first deferred LOB, so blobProps_
                        // stays null when nothing is deferred, and bindParameters relies on that.
                        if (numBlobs_ == 0)
                            blobProps_ = new int[numProps_];
                        blobProps_[numBlobs_++] = i;
                        if (optionalLOB) {
                            // With optionalLOB the column gets CASE 1=1 THEN empty-LOB ELSE NULL
                            // END in place of a bind marker, so the INSERT carries no parameter
                            // for it.
                            values.append(sqlGenerator.createBindParametersSeparator() +
                                          sqlGenerator.createCase1EqualsThenSql());
                            sqlGenerator.appendEmptyLob(currentCol.getDbType(), values);
                            values.append(sqlGenerator.createElseNullEndSql());
                        } else {
                            values.append(sqlGenerator.createBindParametersSeparator());
                            sqlGenerator.appendEmptyLob(currentCol.getDbType(), values);
                        }
                    } 
                    else {
                        sqlGenerator.appendBindParametersSeparatorAndSymbol(values);
                    }
                } 
            }
        
            // Not all columns to be stored in are actually properties.
            // Use the filter to get these values, too.
            String filter = CMDbStoreUtil.substituteVars(properties_[0].getFilter(), null, null);
            if (filter != null && filter.length() > 0)
            {
                int equalSign = filter.indexOf('=');
                // A filter with no '=' or starting with '=' adds nothing.
                if (equalSign > 0)
                {
                    stmt.append(sqlGenerator.createColumnsSeparator() + filter.substring(0,equalSign));
                    values.append(sqlGenerator.createBindParametersSeparator() + filter.substring(equalSign+1));
                }
            }
    
        }

        // The column list is closed, then the values list is appended and closed. An empty
        // property list still yields a complete statement with only the prefix columns.
        stmt.append(sqlGenerator.createClosingBracket());
        stmt.append(values);
        stmt.append(sqlGenerator.createClosingBracket());
    }

    protected final void generateBlobSelect(CMDbConnection con, StringBuffer stmt)
    {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        stmt.append(sqlGenerator.createSelectSql());
        for (int i = 0; i != numBlobs_; i++) {
            CMDbProperty currentProp = properties_[blobProps_[i]];
            int colCount = currentProp.columnCount();
            for (int colIdx = 0; colIdx != colCount; colIdx++)
            {
                CMDbColumn currentCol = currentProp.getColumn(colIdx);
                if (currentCol.isLob()) {
                    // The separator is keyed on the property index, not on the columns already
                    // written, so a property with two LOB columns gets no separator between them.
                    if (i > 0)
                        stmt.append(sqlGenerator.createColumnsSeparator());
                    stmt.append(currentCol.getName());
                }
            }
        }
        stmt.append(sqlGenerator.createFromSql() + tableName_);
    }

    protected final String generateBlobSelectWithBindForObject(CMDbConnection con) {

        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        StringBuffer stmt = new StringBuffer(1024);

        generateBlobSelect(con, stmt);
        stmt.append(sqlGenerator.createWhereSql());
        sqlGenerator.appendColumnEqualsBindParameterSymbol("CMID", stmt);

        return stmt.toString();
    }

    /**
     * get LOB properties from an open SELECT statement.
     */
    protected final void setBlobProperties(ResultSet rs) throws SQLException, CMException {

        // The SELECT column order matches blobProps_, so ResultSet positions start at 1 and rise
        // by one per deferred property.
        int bindPos = 0;
        for (int i = 0; i != numBlobs_; i++) {
            bindPos++;
            CMDbStorePropertySerialization.bindParameterByProperty(rs, bindPos, properties_[blobProps_[i]], values_[blobProps_[i]]);
        }
    }

    /**
     * Bind values to a statement
     * Similar to the base DMLDef, but skips binding LOB values, as these will be filled
     * in a second round.
     * 
     * @param stmt Prepared statement to get values
     * @param parmOffset index of first bind parameter
     */
    protected final void bindParameters (PreparedStatement stmt, int parmOffset) throws SQLException, CMException {
        
        int paramPos = parmOffset;
        for (int i = 0; i < numProps_; i++)
        {
            boolean boundBlob = false;

            // A property is skipped only if it is stored as a blob and its index is listed in
            // blobProps_.
            if (blobProps_ != null && properties_[i].storedAsBlob()) {
                for (int j = 0; j < numBlobs_; j++) {
                    if (blobProps_[j] == i) {
                        boundBlob = true;
                        break;
                    }
                }
            }
            if (!boundBlob)
                bindParameter(stmt, paramPos, properties_[i], values_[i]);
            // A skipped LOB has no bind marker, so the position advances one less than the column
            // count; for example two columns with one deferred advance by 1.
            paramPos +=  properties_[i].columnCount() - (boundBlob ? 1 : 0);
        }
    }

    /**
     * Execute operation
     */
    public void execute(CMDbConnection con, int objectID) throws SQLException, CMException {
        
        PreparedStatement insertStmt = null;
        PreparedStatement blobStmt = null;

        StringBuffer stmt = new StringBuffer(500);
        StringBuffer values = new StringBuffer(100);

        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        sqlGenerator.appendInsertIntoTableWithCMID(tableName_, stmt);
        sqlGenerator.appendValuesForInsertIntoTableWithCMID(values);
        // The CMID column takes bind position 1, so property parameters start at 2.
        completeCommand(con, stmt, values, false);

        try {
            insertStmt = con.prepareStatement(stmt.toString());
            insertStmt.setInt(1, objectID);
            bindParameters(insertStmt, 2);
            CMDbConnection.executeUpdate(insertStmt);
            insertStmt.close();
            insertStmt = null;
    
            // The LOB contents are written only after the row exists, by selecting the empty LOBs
            // of that CMID; if no row is returned nothing is written.
            if (numBlobs_ > 0) {
                blobStmt = con.prepareStatement(generateBlobSelectWithBindForObject(con));
                blobStmt.setInt(1, objectID);
                ResultSet rs = blobStmt.executeQuery();
                if (rs.next())
                    setBlobProperties(rs);
            }
        } finally {
            CMDbStoreUtil.safeCloseStatement(insertStmt);
            CMDbStoreUtil.safeCloseStatement(blobStmt);
        }
    }
}
