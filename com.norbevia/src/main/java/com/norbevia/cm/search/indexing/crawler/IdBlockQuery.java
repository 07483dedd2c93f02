/*
 * Runs one query over CMOBJECTS, ordered by CMID and starting at a given CMID, and exposes the
 * rows as CmObject values. The statement stays open until close, so Results must be read before
 * the query is closed, as the try-with-resources in IdBlockReader does.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.ICMDbConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IdBlockQuery implements AutoCloseable {
    private static final String SELECT_STATEMENT = "SELECT o.CLASSID, o.CMID FROM CMOBJECTS o WHERE o.CMID >= ? ORDER BY o.CMID";
    /**
     * Column positions follow the SELECT list: CLASSID first, CMID second.
     */
    private static final int CLASSID_INDEX = 1;
    private static final int CMID_INDEX = 2;

    private final ICMDbConnection connection;
    private PreparedStatement stmt;

    public static class Results {
        private final ResultSet rs;

        public Results(ResultSet rs) {
            this.rs = rs;
        }

        public boolean next() throws SQLException {
            return rs.next();
        }

        /**
         * Builds a new CmObject from the current row; valid only after next returned true.
         */
        public CmObject getCmObject() throws SQLException {
            final CmObject cmObject = new CmObject();
            cmObject.setClassId(rs.getInt(CLASSID_INDEX));
            cmObject.setCmId(rs.getInt(CMID_INDEX));
            return cmObject;
        }
    }

    public IdBlockQuery(ICMDbConnection connection) {
        this.connection = connection;
    }

    public Results getObjectsStartingAt(int id) throws SQLException {
        stmt = connection.prepareStatement(SELECT_STATEMENT);
        stmt.setInt(1, id);
        final ResultSet rs = stmt.executeQuery();
        return new Results(rs);
    }

    @Override
    public void close() throws SQLException {
        CMDbStoreUtil.safeCloseStatement(stmt);
    }
}
