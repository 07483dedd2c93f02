package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMCountInfo;
import com.norbevia.cm.properties.CMCountSizeInfo;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMSizeInfoArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for data size data model access
 */
public class CMDbStoreSizeUtil {

    /**
     * column ORDER BY specification
     */
    public static class OrderByColumn {
        /**
         * The fields are public and set only by the constructor; note that the constructor takes
         * descending before the column name.
         */
        public String columnName_;

        public boolean descending_;

        public OrderByColumn( boolean descending, String columnName ) {
            columnName_ = columnName;
            descending_ = descending;
        }
    }

    /**
     * Query the object count of every class from the data model.
     *
     * @param store the store
     *
     * @return a HashMap that contains the count for each class id
     *
     * @throws CMException in case of SQLException
     */
    public static Map<Integer, Long> selectAllClassCounts(CMStore store) throws CMException {

        HashMap<Integer, Long> allClassCountsMap = new HashMap<Integer, Long>();

        CMDbStore dbstore = (CMDbStore) store;
        CMDbConnection con = dbstore.getConnection();
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        Statement stmt = null;
        ResultSet rs = null;

        try {
            StringBuffer buffer = new StringBuffer();

            buffer.append(sqlGenerator.createSelectAllClassCountsSql());

            stmt = con.createStatement();
            rs = stmt.executeQuery(buffer.toString());

            // Column 1 is the class id and column 2 is the count, in the order produced by
            // createSelectAllClassCountsSql.
            while (rs.next()) {
                int classId = rs.getInt(1);
                long totalCount = rs.getLong(2);
                allClassCountsMap.put(new Integer(classId), new Long(totalCount));
            }

        } catch (SQLException ex) {
            throw new CMException(ex);
        } finally {
            // The result set is not closed separately here; it is left to safeCloseStatement on
            // the statement.
            if (stmt != null) {
                CMDbStoreUtil.safeCloseStatement(stmt);
            }
        }

        return allClassCountsMap;
    }

    /**
     * Query the total size and count from the data model.
     *
     * @param store the store
     *
     * @param storeID ID of the store of interest
     *
     * @return a HashMap that contains the totals for each class id, using a CMCountInfo
     *
     * @throws CMException in case of SQLException
     */
    public static Map<Integer, CMCountInfo> getTotalsFromDatabase(CMStore store, String storeID) throws CMException {

        // map class ids to totals (count and size)
        Map<Integer, CMCountInfo> allTotalsMap = new HashMap<Integer, CMCountInfo>();

        CMDbStore dbstore = (CMDbStore) store;
        CMObjectClasses objectClasses = dbstore.getObjectClasses();
        CMDbConnection con = dbstore.getConnection();
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        CMCountInfo info = null;

        // buffer for dynamic sql expressions
        StringBuffer buffer = new StringBuffer();

        // construct SELECT statement with WHERE conditions
        // select TOTALFORCLASSID, TOTALCOUNT, TOTALSIZE from CMSIZEINFO
        // where STOREID = ?

        buffer.append(sqlGenerator.createSelectSql());
        sqlGenerator.appendColumnNames(new String[] { "TOTALFORCLASSID", "TOTALCOUNT", "TOTALSIZE" }, buffer);
        buffer.append(sqlGenerator.createFromSql());
        buffer.append("CMSIZEINFO");
        buffer.append(sqlGenerator.createWhereSql());
        sqlGenerator.appendColumnEqualsBindParameterSymbol("STOREID", buffer);

        try {

            stmt = con.prepareStatement(buffer.toString());
            stmt.setString(1, storeID);

            rs = stmt.executeQuery();

            while (rs.next()) {

                int totalForClassId = rs.getInt(1);

                // Rows for class ids unknown to this store's class model are skipped.
                CMObjectClass objectClass = objectClasses.getClassByID(totalForClassId);
                if (objectClass == null) {
                    continue;
                }
                String className = objectClass.getName();

                long totalCount = rs.getLong(2);
                // A null count means the row holds no usable total, so it is skipped rather than
                // recorded as 0.
                if (rs.wasNull()) {
                    continue;
                }

                long totalSize = rs.getLong(3);
                // A null size is kept distinct from 0 by storing a count-only CMCountInfo;
                // saveAllTotalsInDatabase writes it back as NULL.
                if (rs.wasNull()) {
                    // create a total with just a count
                    info = new CMCountInfo(className, totalCount);
                } else {
                    // create a total with count and size
                    info = new CMCountSizeInfo(className, totalCount, totalSize);
                }

                allTotalsMap.put(new Integer(totalForClassId), info);
            }

        } catch (SQLException ex) {
            throw new CMException(ex);
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
        }

        return allTotalsMap;
    }

    /**
     * Deletes all the totals from the data model with a specific storeID.
     *
     * @param store
     * @param storeID ID of the store to be deleted
     *
     * @throws CMException in case of SQLException
     */
    public static void deleteTotalsInDatabase(CMStore store, String storeID) throws CMException {

        CMDbStore dbstore = (CMDbStore) store;
        CMDbConnection con = dbstore.getConnection();
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        PreparedStatement stmt = null;
        // The transaction is opened before the try block, so the finally clause always commits or
        // rolls it back.
        store.beginTransaction();
        boolean bCommit = true;


        StringBuffer buffer = new StringBuffer();

        // construct "delete" statement
        sqlGenerator.appendDeleteFromTableSql("CMSIZEINFO", buffer);

        // apend WHERE condition
        buffer.append(sqlGenerator.createWhereSql());
        sqlGenerator.appendColumnEqualsBindParameterSymbol("STOREID", buffer);

        try {

            int columnIdx = 1;

            stmt = con.prepareStatement(buffer.toString());
            stmt.setString(columnIdx++, storeID);
            stmt.executeUpdate();

        } catch (SQLException ex) {
            bCommit = false;
            throw new CMException(ex);
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
            // The commit runs only when no SQLException occurred, while the rollback runs in
            // finally before the exception propagates. A runtime exception still commits.
            if (bCommit) {
                store.commitTransaction();
            } else {
                store.rollbackTransaction();
            }
        }
    }

    /**
     * Save all the totals into the data model.
     *
     * @param store
     * @param storeID ID of the store whose totals are saved
     * @param objectClassId ID of the object class whose totals are saved
     * @param sizeInfoArray the totals to be saved
     *
     * @throws CMException in case of SQLException
     */
    public static void saveAllTotalsInDatabase(CMStore store, String storeID, int objectClassId,
            CMSizeInfoArray sizeInfoArray) throws CMException {

        CMDbStore dbstore = (CMDbStore) store;
        CMDbConnection con = dbstore.getConnection();
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        CMObjectClasses objectClasses = store.getObjectClasses();

        PreparedStatement stmt_delete = null;
        PreparedStatement stmt_insert = null;

        // construct delete statement:
        //   DELETE FROM CMSIZEINFO
        //   WHERE STOREID=? AND TOTALFORCLASSID=?
        StringBuffer deleteBuffer = new StringBuffer();
        sqlGenerator.appendDeleteFromTableSql("CMSIZEINFO", deleteBuffer);
        deleteBuffer.append(sqlGenerator.createWhereSql());
        sqlGenerator.appendColumnEqualsBindParameterSymbol("STOREID", deleteBuffer);
        deleteBuffer.append(sqlGenerator.createAndSql());
        sqlGenerator.appendColumnEqualsBindParameterSymbol("TOTALFORCLASSID", deleteBuffer);

        // construct insert statement:
        //  INSERT INTO CMSIZEINFO
        //  (STOREID, CLASSID, TOTALFORCLASSID, TOTALCOUNT, TOTALSIZE)
        //  VALUES
        //  (?, ?, ?, ?, ?)
        StringBuffer insertBuffer = new StringBuffer();
        sqlGenerator.appendInsertIntoTable("CMSIZEINFO", insertBuffer);
        sqlGenerator.appendColumnNames(
                new String[] { "STOREID", "CLASSID", "TOTALFORCLASSID", "TOTALCOUNT", "TOTALSIZE" }, insertBuffer);
        insertBuffer.append(sqlGenerator.createClosingBracket());
        sqlGenerator.appendValuesForInsertIntoTable(insertBuffer);
        sqlGenerator.appendNBindParameters(5, insertBuffer);
        insertBuffer.append(sqlGenerator.createClosingBracket());

        store.beginTransaction();
        boolean bCommit = true;

        try {

            stmt_delete = con.prepareStatement(deleteBuffer.toString());
            stmt_insert = con.prepareStatement(insertBuffer.toString());

            int it_number = 0;
            int columnIdx = 1;

            for (int i = 0; i < sizeInfoArray.getSize(); i++) {

                CMCountInfo info = (CMCountInfo) sizeInfoArray.getItem(i);

                String className = info.getClassName();
                // Items whose class name is not known to the store are skipped and do not count
                // toward it_number.
                CMObjectClass totalObjectClass = objectClasses.getClassByName(className);

                if (totalObjectClass != null) {

                    int classId = totalObjectClass.getID();

                    // delete existing data

                    columnIdx = 1;

                    stmt_delete.setString(columnIdx++, storeID);
                    stmt_delete.setInt(columnIdx++, classId);

                    stmt_delete.addBatch();

                    // Each batch row must bind parameters from index 1, so the index is reset for
                    // each statement.
                    columnIdx = 1; // index should always be reset

                    stmt_insert.setString(columnIdx++, storeID);
                    stmt_insert.setInt(columnIdx++, objectClassId);
                    stmt_insert.setInt(columnIdx++, classId);
                    stmt_insert.setLong(columnIdx++, info.getCount());

                    if (info instanceof CMCountSizeInfo) {
                        //if there is size info then set it
                        stmt_insert.setLong(columnIdx++, ((CMCountSizeInfo) info).getSize());
                    } else {
                        //if there's no size info set null
                        stmt_insert.setNull(columnIdx++, java.sql.Types.BIGINT);
                    }

                    stmt_insert.addBatch();

                    //every 1024th iteration we flush data in the database
                    if (((it_number + 1) & 0x03FF) == 0) {
                        try {
                            // A failed delete batch is ignored so that the inserts still run. If
                            // old rows remain and the inserts then conflict, the insert batch
                            // throws and the whole transaction is rolled back.
                            stmt_delete.executeBatch();
                        } catch (SQLException e) {
                            // ignore exception if the delete batch fails
                        }
                        stmt_insert.executeBatch();
                    }
                    it_number++;
                }

            }

            // Flushes the rows left over since the last multiple of 1024; for example, 1500 rows
            // leave 476 still to flush. With zero rows, no batch is executed.
            if (((it_number) & 0x03FF) != 0) { // there is something to flush
                try {
                    stmt_delete.executeBatch();
                } catch (SQLException e) {
                    // ignore exception if the delete batch fails
                }
                stmt_insert.executeBatch();
            }

        } catch (SQLException ex) {
            bCommit = false;
            throw new CMException(ex);
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt_delete);
            CMDbStoreUtil.safeCloseStatement(stmt_insert);
            if (bCommit) {
                store.commitTransaction();
            } else {
                store.rollbackTransaction();
            }
        }
    }
}
