package com.norbevia.cm.multitenancy;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.Collection;
import java.util.Set;

public interface TenantRegistry {

    /**
     * Public tenant: string "" pairs with int 0; code elsewhere treats tenant 0 as a parent that
     * may contain any tenant.
     */
    public static final String PUBLIC_TENANTID_STRING = "";

    public static final int PUBLIC_TENANTID_INT = 0;

    /**
     * Sentinel for an unknown tenant; it must not collide with a real id.
     */
    public static final int INVALID_TENANTID_INT = -9999;

    public String getTenantIdStringFromInt(int intTenantID);

    /**
     * Converts a tenantIdString to an integer.
     *
     * @param tenantIdString to convert to an integer
     * @param exceptionOnMissing if true an exception is thrown when tenantIdString is not found
     * @return the integer tenant id
     * @throws com.norbevia.cm.server.CMException
     */
    public int getTenantIdIntFromString(String tenantIdString, boolean exceptionOnMissing) throws CMException;

    /**
     * When skipNotFoundTIDs is true, unknown strings are left out, so the array may be shorter
     * than the input.
     */
    int[] getTenantIdsAsIntArray(Collection<String> tenantIdStrings, boolean skipNotFoundTIDs) throws CMException;

    public Set<String> getTenantIdStrings();

    public void deleteTenants(Integer currentExecutionTenantID) throws CMException;

    public int getTenantCount();

    /**
     * Check existence of a tenant.
     */
    public boolean isExistingTenant(String tenantIdString);

    /**
     * Get the name of a new unique global object of specific type
     */
    public String getTenantObjectDefaultName(CMStore store, String objectStoreId);

}
