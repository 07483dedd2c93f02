package com.norbevia.cm.multitenancy;

import com.norbevia.cm.server.CMExecutionContext;

/**
 * Describes the value for tenant id on copy
 */
public abstract class TenantIdCopyAction {

    /**
     * Stateless actions are shared singletons; actions carrying a tenant id are created per call.
     */
    private static TenantIdCopyAction KEEP;
    private static TenantIdCopyAction SESSIONVIRTUALINHERITANCE;

    static {
        KEEP = new Keep();
        SESSIONVIRTUALINHERITANCE = new SessionTenantIdFallbackOnInheritance();
    }

    /**
     * Use the current user's tenant id, falling back to the parent's tenant id if that containment would be invalid.
     *
     * @return the shared action instance
     */
    public static TenantIdCopyAction sessionFallbackVirtualInheritance() {
        return SESSIONVIRTUALINHERITANCE;
    }

    public static TenantIdCopyAction setTargetTenantId(int tenantId) {
        return new SetTargetTenantId(tenantId);
    }

    /**
     * copy existing ID.
     * @return the shared action instance
     */
    public static TenantIdCopyAction keep() {
        return KEEP;
    }

    public static TenantIdCopyAction setFallBackVirtualInheritance(int tenantId) {
        return new SetFallBackOnInheritance(tenantId);
    }

    /**
     * Get calulated tenantId based on fallBackTenant.
     * 
     * @param fallBackOnParentTID
     * @param storedTID
     * @return tenant id to use
     */
    public abstract int getTenantIdValue(int fallBackOnParentTID, int storedTID);

    public static class SetTargetTenantId extends TenantIdCopyAction {

        private int tenantId;

        /**
         *Copy always to tenantId
         * @param tenantId
         */
        public SetTargetTenantId(int tenantId) {
            this.tenantId = tenantId;
        }

        @Override
        public int getTenantIdValue(int fallBackOnParentTID,int storedTID) {
            return tenantId;
        }

        /**
         * The tenantId of destination.
         * @return the target tenant id
         */
        public int getTargetTenantId() {
            return tenantId;
        }

    }

    public static class SessionTenantIdFallbackOnInheritance extends TenantIdCopyAction {

        @Override
        public int getTenantIdValue(int fallBackOnParentTID,int storedTID) {
            int result = CMExecutionContext.get().getCurrentUserTenantId();

            // If the user's tenant may not sit under the parent, the parent's tenant is used
            // instead.
            if (!MultiTenancyUtils.isValidContainment(fallBackOnParentTID, result)) {
                result = fallBackOnParentTID;
            }
            return result;
        }
    }

    public static class SetFallBackOnInheritance extends TenantIdCopyAction {

        private int tenantId;

        public SetFallBackOnInheritance(int tenantId) {
            this.tenantId = tenantId;
        }

        @Override
        public int getTenantIdValue(int fallBackOnParentTID, int storedTID) {
            // If this.tenantId may not sit under the parent, the parent's tenant is used
            // instead.
            if (MultiTenancyUtils.isValidContainment(fallBackOnParentTID, tenantId)) {
                return tenantId;
            } else {
                return fallBackOnParentTID;
            }
        }
    }

    public static class Keep extends TenantIdCopyAction {

        @Override
        public int getTenantIdValue(int fallBackOnParentTID, int storedTID) {
            return storedTID;
        }
    }
}
