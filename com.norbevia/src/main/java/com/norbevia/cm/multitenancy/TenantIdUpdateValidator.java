package com.norbevia.cm.multitenancy;

import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;

/**
 * Tenant id validation, independent of the database, that is aware of inherited tenant ids.
 * This class is responsible for validating whether or not groups of update
 * operations that result in new tenant ids can result in invalid containment scenarios.
 */
public class TenantIdUpdateValidator {

    private CMCache cache;
    private TenantRegistry registry;
    protected TenantIdUpdateValidatorNode root;

    /**
     * Initializes a new instance of this class.
     * 
     * @param cache The cache to use to look up parent relationships, object numbers and tenant ids for existing objects.
     * @param registry The tenant registry to use for exception message creation.
     */
    public TenantIdUpdateValidator(CMCache cache, TenantRegistry registry) {
        this.cache = cache;
        this.registry = registry;
    }

    /**
     * Adds an object and tenant id that the object is being updated to in order to validate the effect of this change on
     * the database.
     * 
     * @param objectId The object id that is being updated.
     * @param tenantIdUpdatingTo The tenant id number the object is being updated to.
     * @throws CMException Thrown if the update would result in an invalid containment scenario.
     */
    public void addTenantIdUpdateNodeAndValidate(int objectId, int tenantIdUpdatingTo) throws CMException {
        // Checks the new tenant against the parent's stored tenant in the cache, before pending
        // updates are taken into account.
        validateTenancyOnParent(objectId, tenantIdUpdatingTo);

        int[] ancestors = cache.CMCacheGetAncestorObjects(objectId);

        // No ancestors means nothing to record in the tree; only the parent check above applies.
        if (ancestors.length == 0) {
            return;
        }

        if (this.root == null) {
        	//root is always the topmost ancestor
            this.root = new TenantIdUpdateValidatorNode(ancestors[ancestors.length - 1], null);
        }

        TenantIdUpdateValidatorNode currentNode = this.root;
        TenantIdUpdateValidatorNode node;
        for (int index = ancestors.length - 2; index >= 0; index--) {
            int currentId = ancestors[index];
            currentNode = currentNode.getChildWithIdCreateIfMissing(currentId);
            // Each ancestor already given a pending tenant must validly contain the new tenant.
            validateTenancy(objectId, tenantIdUpdatingTo, currentNode);
        }
        node = currentNode.getChildWithIdCreateIfMissing(objectId);
        // A second update of the same object overwrites the first pending tenant.
        node.setTenantId(tenantIdUpdatingTo);
        if (node.hasChildren()) {
            // Pending updates below this object must be valid under the new tenant; the walk
            // covers the whole subtree of the first child, including its siblings.
            validationTraversal(objectId, tenantIdUpdatingTo, node.getFirstChild());
        }

    }

    /**
     * validate an object being added to an existing object is not going to be in invalid tenant containment scanerio
     */
    private void validateTenancyOnParent(int objectId, int tenantIdUpdatingTo) throws CMException {
        int parentId = cache.CMCacheGetParent(objectId);
        // parentId is -1 when there is no parent to check against
        if (parentId != -1) {
            int parentTenantId = cache.CMCacheGetTenantID(parentId);
            if (!MultiTenancyUtils.isValidContainment(parentTenantId, tenantIdUpdatingTo)) {
                int[] locales = CMDbStoreCacheUtil.getCacheSearchLocales();
                String path = cache.CMCacheGetSearchPath(parentId, locales);
                String tenantIdString = this.registry.getTenantIdStringFromInt(tenantIdUpdatingTo);
                String parentTenantString = this.registry.getTenantIdStringFromInt(parentTenantId);

                throw new CMException("cmInvalidTenantContainment", new CMException.Parm("tenant", tenantIdString), new CMException.Parm("path", path), new CMException.Parm("parentTenant", parentTenantString));
            }
        }
    }

    private void validationTraversal(int updateOnObjectId, int tenantIdUpdatingTo, TenantIdUpdateValidatorNode node) throws CMException {

        if (node == null) {
            return;
        }

        validateTenancyForTraversal(updateOnObjectId, tenantIdUpdatingTo, node);

        validationTraversal(updateOnObjectId, tenantIdUpdatingTo, node.getSibling());

        validationTraversal(updateOnObjectId, tenantIdUpdatingTo, node.getFirstChild());
    }

    protected void throwContainmentException(int firstObjectId, int firstTenantId, int secondObjectId, int secondTenantId) throws CMException {
        int[] locales = CMDbStoreCacheUtil.getCacheSearchLocales();
        String firstObject = this.cache.CMCacheGetSearchPath(firstObjectId, locales);
        String firstTenantIdString = this.registry.getTenantIdStringFromInt(firstTenantId);
        String secondOebjct = this.cache.CMCacheGetSearchPath(secondObjectId, locales);
        String secondTenantIdString = this.registry.getTenantIdStringFromInt(secondTenantId);
        throw new CMException("cmConflictingUpdates", new CMException.Parm("firstObject", firstObject), new CMException.Parm("firstTenantID", firstTenantIdString), new CMException.Parm("secondObject", secondOebjct), new CMException.Parm("secondTenantID", secondTenantIdString));
    }

    private void validateTenancy(int updateOnObjectId, int tenantIdUpdatingTo, TenantIdUpdateValidatorNode currentNode) throws CMException {
        if (currentNode.isTenantIdSet()) {
            if (!MultiTenancyUtils.isValidContainment(currentNode.getTenantId(), tenantIdUpdatingTo)) {
                throwContainmentException(updateOnObjectId, tenantIdUpdatingTo, currentNode.getObjectId(), currentNode.getTenantId());
            }
        }
    }

    private void validateTenancyForTraversal(int updateOnObjectId, int tenantIdUpdatingTo, TenantIdUpdateValidatorNode currentNode) throws CMException {
        if (currentNode.isTenantIdSet()) {
            // Argument order is reversed from validateTenancy: here the updated object is the
            // container and the descendant node the contained one.
            if (!MultiTenancyUtils.isValidContainment(tenantIdUpdatingTo, currentNode.getTenantId())) {
                throwContainmentException(updateOnObjectId, tenantIdUpdatingTo, currentNode.getObjectId(), currentNode.getTenantId());
            }
        }
    }
}
