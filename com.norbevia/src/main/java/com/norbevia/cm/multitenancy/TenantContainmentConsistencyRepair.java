/*
 * Repairs each recorded child-to-parent tenant mismatch by giving the child's whole subtree the
 * parent's tenant id. repairInconsistencies handles every map entry through repairSubtree, and
 * each call locks the child, opens its own transaction and re-reads both objects. It skips the
 * entry if the parent or child is gone, the child has moved, or the containment is already valid.
 * Each successful update is committed and recorded as a CMException entry in the returned list.
 */
package com.norbevia.cm.multitenancy;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TenantContainmentConsistencyRepair {

    private CMStore store;
    private TenantRegistry tenantRegistry;
    private Map<String, String> childToParentStoreIds;
    private CMStorePathFactory pathFactory;
    private ICMLockManager lockManager;

    public TenantContainmentConsistencyRepair(CMStore store, Map<String, String> childToParentStoreIds) {
        // Uses a fresh default path factory; the three-argument form lets callers supply another.
        this(store, childToParentStoreIds, new CMStorePathFactory());
    }

    public TenantContainmentConsistencyRepair(CMStore store, Map<String, String> childToParentStoreIds, CMStorePathFactory pathFactory) {
        this.store = store;
        this.tenantRegistry = store.getTenantRegistry();
        this.lockManager = store.getLockManager();
        this.childToParentStoreIds = childToParentStoreIds;
        this.pathFactory = pathFactory;
    }

    /**
     * Each entry runs in its own transaction, so a CMException from one entry stops the loop with
     * earlier repairs already committed, and the list of fixes is not returned.
     */
    public List<CMException> repairInconsistencies() throws CMException {
        List<CMException> fixes = new ArrayList<CMException>();
        for (Map.Entry<String, String> entry : childToParentStoreIds.entrySet()) {
            repairSubtree(fixes, entry.getKey(), entry.getValue());
        }
        return fixes;
    }

    protected void repairSubtree(List<CMException> fixes, String childStoreId, String parentStoreId) throws CMException {
        CMStoreQueryResults parentQuery = null;
        CMStoreQueryResults childQuery = null;
        CMStoreQueryResults toUpdate = null;

        try {
            CMStoreXPath parentPath = pathFactory.fromStoreID(parentStoreId);
            CMStoreXPath childPath = pathFactory.fromStoreID(childStoreId);

            childPath.setLockManagerUsageFlag(13);

            // The lock is taken before the transaction begins, and the finally block releases it
            // on every path, early returns included.
            lockManager.requestLocks(childPath);

            store.beginTransaction();

            parentQuery = store.executeQuery(parentPath, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            // The pair came from an earlier, separate read, so both objects are read again here
            // and may no longer exist.
            if (!parentQuery.next()) {
                // invalid parent, skip
                return;
            }

            int parentTenantId = parentQuery.getTenantID();
            int parentId = parentQuery.getObjectID();

            childQuery = store.executeQuery(childPath, null, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null);

            if (!childQuery.next()) {
                // invalid child, skip
                return;
            }

            int childTenantId = childQuery.getTenantID();
            int childParentId = childQuery.getParentObjectID();

            // If the child has been moved since the check, for example under parent 42 instead of
            // 17, the recorded pair is stale and is left untouched.
            if (childParentId != parentId) {
                // parent changed, skip
                return;
            }

            if (MultiTenancyUtils.isValidContainment(parentTenantId, childTenantId)) {
                // tenant id changed, skip
                return;
            }

            String childSearchPath = childQuery.getSearchPath();
            String parentTenantIdString = tenantRegistry.getTenantIdStringFromInt(parentTenantId);

            // select entire subtree of invalid child node and update TID
            CMStoreXPath queryPath = pathFactory.createCMStoreXPath("storeID('" + childStoreId + "')/descendant-or-self::*");
            toUpdate = store.executeQuery(queryPath, null, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null);
            // Every node in the subtree, including descendants that had their own tenant id, gets
            // the parent's tenant string.
            store.update(toUpdate, Arrays.asList(CMProperty.TENANTID), Arrays.asList(new Object[]{parentTenantIdString}));

            store.commitTransaction();

            addRepairInfo(fixes, childSearchPath, parentTenantIdString);
        } finally {
            releaseQueryResults(parentQuery, childQuery, toUpdate);
            // Runs after both commits and early returns, so a skipped entry's open transaction is
            // always rolled back.
            store.rollbackOpenTransaction();
            lockManager.releaseLocks();
        }
    }

    /**
     * Queries that were never reached are still null, which is why nulls are skipped.
     */
    protected void releaseQueryResults(CMStoreQueryResults... results) {
        for (CMStoreQueryResults result : results) {
            if (result != null) {
                result.release();
            }
        }
    }

    private void addRepairInfo(List<CMException> fixes, String searchPath, String tenantID) {
        fixes.add(new CMException("cmRepairInvalidTenantContainmentUpdate", new CMException.Parm("searchPath", searchPath), new CMException.Parm("tenantID", tenantID)));
    }

}
