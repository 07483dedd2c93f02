package com.norbevia.cm.multitenancy;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMStringUtils;

/**
 * MultiTenancy Utilities for Content Manager.
 * Some methods relevant to the creation and management of
 * MultiTenancy are collected here for convenience
 */
public class MultiTenancyUtils
{

    public static final String CM_ADVANCED_PROPERTY_ignoreInvalidTenantContainmentAtStartup = "ignoreInvalidTenantContainmentAtStartup";

    /**
     * Support quick replacement of instance for unit tests
     */
    private static MultiTenancyUtils INSTANCE = new MultiTenancyUtils();

    /**
     * Retrieve the current instance
     * @return MultiTenancyUtils
     */
    public static MultiTenancyUtils get()
    {
        return INSTANCE;
    }

    /**
     * Set the current instance for unit testing
     * @param mtc
     */
    public static void set(MultiTenancyUtils mtc)
    {
        INSTANCE = mtc;
    }

    /**
     * Reset to a new instance
     */
    public static void reset()
    {
        INSTANCE = new MultiTenancyUtils();
    }

    private Boolean ignoreInvalidTenantContainmentAtStartup;

    /**
     * Validate that the tenantID format is acceptable to the system
     *
     * @param tenantId
     *            ID to be validated
     * @param theObjectClass
     *            class of the object the tenant ID belongs to
     * @param isImport
     *            true if import, false if not
     * @param tenantInfo the TenantRegistry.
     * @throws CMException
     */
    public static void validateTenantId(String tenantId, CMObjectClass theObjectClass, boolean isImport, TenantRegistry tenantInfo)
        throws CMException
    {

        // Only imports and tenant objects themselves may register an unknown tenant ID; other
        // classes must name an existing one.
        boolean createIfNotExist = isImport || theObjectClass == CMObjectClass.TENANT;
        tenantInfo.getTenantIdIntFromString(tenantId, createIfNotExist);
    }

    /**
     * Validates if the parent tenant ID is a valid containment parent to the tenant ID of the object
     *
     * @param parentTenantId
     * @param childTenantId
     * @return true if parent is root or the tenantIDs match
     */
    public static boolean isValidContainment(int parentTenantId, int childTenantId)
    {
        // Tenant 0 is the root and may contain objects of any tenant; otherwise parent and child
        // must match.
        return parentTenantId == 0 || parentTenantId == childTenantId;
    }

    /**
     * Apply virtual inheritance rules for tenantID, using the current user's tenant
     *
     * @param parentTenantId the parent tenant id
     * @return the current user's tenant if it may be contained in the parent, otherwise parentTenantId
     */
    public static int determineTenantIdWithVirtualInheritance(int parentTenantId)
    {
        return determineTenantIdWithVirtualInheritance(parentTenantId, CMExecutionContext.get()
            .getCurrentUserTenantId());
    }

    /**
     * Apply virtual inheritance rules for tenantID
     *
     * @param parentTenantId the parent tenant ID
     * @param userTenantId the user's tenant Id
     * @return userTenantId if it may be contained in the parent, otherwise parentTenantId
     */
    public static int determineTenantIdWithVirtualInheritance(int parentTenantId, int userTenantId)
    {
        // The user's tenant is inherited only where the parent can hold it, e.g. parent 0 and user
        // 5 give 5, parent 3 and user 5 give 3.
        if (!isValidContainment(parentTenantId, userTenantId))
        {
            return parentTenantId;
        }

        return userTenantId;
    }

    /**
     * Normalize a tenantID String.
     * Whitespace is collapsed.
     * @param tenantID
     * @return the normalized tenant ID
     */
	public static String normalizeTenantIDString(String tenantID) 
	{
        return CMStringUtils.collapseWhitespace(tenantID); 
	}
	
    public boolean ignoreInvalidContainmentOnStartup()
    {
        // The setting is read once per instance and cached; reset() or set() is needed to pick up
        // a changed value.
        if (ignoreInvalidTenantContainmentAtStartup == null)
        {

            String value = ConfigurationFactory.getConfig().getConfigAdvancedProp(
                CM_ADVANCED_PROPERTY_ignoreInvalidTenantContainmentAtStartup);

            // Boolean.parseBoolean(null) will return false:
            ignoreInvalidTenantContainmentAtStartup = new Boolean(Boolean.parseBoolean(value));
        }
        return ignoreInvalidTenantContainmentAtStartup.booleanValue();
    }

    public boolean isMultiTenantInstall(CMStore store)
    {
        TenantRegistry tenantRegistry = store.getTenantRegistry();

        // More than one registered tenant counts as multi-tenant, so a single-tenant store reports
        // false.
        return (tenantRegistry.getTenantCount() > 1);
    }
}
