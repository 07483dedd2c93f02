/*
 * Finds objects whose tenant id differs from their parent's non-public tenant id, and reports each
 * one as a CMException while recording the child-to-parent store id pairs.
 * checkTenantContainmentConsistency wraps runConsistencyCheck in a transaction that is rolled back
 * afterwards, and runConsistencyCheck reads one query row at a time through processResult.
 * processResult fills the shared childToParentInconsistentStoreIds map, which
 * getChildToParentInconsistentStoreIds then exposes in the form
 * TenantContainmentConsistencyRepair's constructor accepts.
 */
package com.norbevia.cm.multitenancy;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TenantContainmentConsistencyCheck {

    // Parameters of data returned by query
    private static final int RS_INDEX_STOREID = 1;
    /**
     * These are 1-based JDBC column positions matching the SELECT list order in
     * runConsistencyCheck, where CMID comes before TENANTID, so reordering the select means
     * updating these.
     */
    private static final int RS_INDEX_CMID = 2;
    private static final int RS_INDEX_TENANTID = 3;
    private static final int RS_INDEX_PARENT_STOREID = 4;
    private static final int RS_INDEX_PARENT_CMID = 5;
    private static final int RS_INDEX_PARENT_TENANTID = 6;

    // Database connection
    private CMDbConnection connection;
    private TenantRegistry tenantRegistry;
    /**
     * Keyed by child store id, so a child seen twice keeps the last parent; the map is never
     * cleared, so repeated checks on one instance accumulate entries.
     */
    private Map<String, String> childToParentInconsistentStoreIds;
    private CMStore store;

    public TenantContainmentConsistencyCheck(CMStore store, CMDbConnection connection) {
        this.connection = connection;
        this.store = store;
        this.tenantRegistry = store.getTenantRegistry();
        this.childToParentInconsistentStoreIds = new HashMap<String, String>();
    }

    public List<CMException> checkTenantContainmentConsistency(boolean provideDetails) throws CMConfigurationException {
        List<CMException> exceptions = new ArrayList<CMException>();
        try {
            // On Sybase no transaction is begun or rolled back; every other dbms gets a
            // read-only transaction that is always rolled back, since the check changes nothing.
            if (CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE) {
                connection.beginTransaction();
            }
            runConsistencyCheck(exceptions, provideDetails);
        } catch (SQLException ex) {
            // A failure in beginTransaction lands here too, and the finally block still attempts
            // the rollback.
            throw new CMConfigurationException(ex, "cmStoreUnexpected");
        } finally {
            if (CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE) {
                try {
                    connection.rollbackTransaction();
                } catch (Exception ex) {
                    // safe to ignore exception
                }
            }
        }
        return exceptions;
    }

    protected void runConsistencyCheck(List<CMException> exceptions, boolean provideDetails) throws CMConfigurationException {
        // Parents with TENANTID 0 are excluded, so children of public-tenant objects are never
        // flagged; a parent with tenant 5 is flagged against a child with tenant 7 and also
        // against a child with tenant 0.
        String invalidContainmentSql = "SELECT ids.STOREID, objects.CMID, objects.TENANTID, parentIds.STOREID, parent.CMID, parent.TENANTID"
                + " FROM CMOBJECTS objects"
                + " INNER JOIN CMOBJECTS parent ON (objects.PCMID = parent.CMID AND parent.TENANTID != 0 AND parent.TENANTID != objects.TENANTID)"
                + " INNER JOIN CMSTOREIDS ids ON objects.CMID = ids.CMID"
                + " INNER JOIN CMSTOREIDS parentIds ON objects.PCMID = parentIds.CMID";

        PreparedStatement stmt = null;

        try {
            stmt = connection.prepareStatement(invalidContainmentSql);
            ResultSet rs = stmt.executeQuery();

            int count = 0;
            while (rs.next()) {
                ++count;
                // Called even when details are not wanted, because it is what fills the
                // child-to-parent map.
                CMException processed = processResult(rs);

                if (provideDetails) {
                    exceptions.add(processed);
                }
            }

            // The summary entry comes after any detail entries; when no rows match, the returned
            // list is empty.
            if (count > 0) {
                exceptions.add(new CMException("cmFoundInvalidTenantContainment", new CMException.Parm("count", String.valueOf(count))));
            }
        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "cmStoreUnexpected");
        } finally {
            // Closing the statement also closes its ResultSet under JDBC rules, so rs needs no
            // separate close.
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
    }

    private CMException processResult(ResultSet rs) throws SQLException {
        String storeId = rs.getString(TenantContainmentConsistencyCheck.RS_INDEX_STOREID);
        int tenantId = rs.getInt(TenantContainmentConsistencyCheck.RS_INDEX_TENANTID);
        int objectId = rs.getInt(TenantContainmentConsistencyCheck.RS_INDEX_CMID);
        String parentStoreId = rs.getString(TenantContainmentConsistencyCheck.RS_INDEX_PARENT_STOREID);
        int parentTenantId = rs.getInt(TenantContainmentConsistencyCheck.RS_INDEX_PARENT_TENANTID);
        int parentObjectId = rs.getInt(TenantContainmentConsistencyCheck.RS_INDEX_PARENT_CMID);

        String stringTenantId = tenantRegistry.getTenantIdStringFromInt(tenantId);
        String stringParentTenantId = tenantRegistry.getTenantIdStringFromInt(parentTenantId);

        // Filled before the search paths are resolved, so the pair is kept even when a path lookup
        // falls back.
        childToParentInconsistentStoreIds.put(storeId, parentStoreId);

        String searchPath = getSearchPath(objectId, storeId);
        String parentSearchPath = getSearchPath(parentObjectId, parentStoreId);

        return new CMException("cmInvalidTenantHierarchy", new CMException.Parm("searchPath", searchPath), new CMException.Parm("parentSearchPath", parentSearchPath), new CMException.Parm("tenantID", stringTenantId), new CMException.Parm("parentTenantID", stringParentTenantId));

    }

    private String getSearchPath(int objectId, String storeId) {
        String result;
        try {
            result = store.getObjectSearchPath(objectId);
        } catch (CMException e) {
            // When the object's path cannot be resolved, the message instead shows the store id in
            // storeID function form with the id quoted.
            result = CMConstants.FUNC_STOREID_DEF.getName() + "(" + SearchPathEncoder.quoteString(storeId) + ")";
        }
        return result;
    }

    /**
     * Returns the live map rather than a copy, so later checks on this instance change what a
     * holder sees.
     */
    public Map<String, String> getChildToParentInconsistentStoreIds() {
        return childToParentInconsistentStoreIds;
    }
}
