package com.norbevia.cm.plugin.cm.upgrade.caspian;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.norbevia.pogo.util.NameValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds tenant objects for tenant IDs in the content store that have no tenant object created
 * for them.
 * <p>
 * If the current user is an administrator or no user session is present, tenant objects will be
 * added for any new tenant IDs in the content store that have no tenant object created for them.
 * <p>
 * Otherwise the missing tenants are logged and the upgrade ends with an error status.
 *
 */
public class AddMissingTenantObjects
        implements CMUpgradePlugin {

    /**
     * shouldRun compares the plugin version recorded in an archive under PLUGIN_FAMILY with
     * VERSION.
     */
    public static final String PLUGIN_FAMILY = "CM_internal";
    public static final String PLUGIN_ID = "CM_internal_5.018";
    public static final float VERSION = 5.018f;

    /**
     * The factory can be injected through the second constructor, so tests can supply their own
     * path factory.
     */
    private CMStorePathFactory pathFactory;
    private CMStore store;
    private TenantRegistry registry;
    private List<CMUpgradeMessage> messages;

    public AddMissingTenantObjects() {
        this(new CMStorePathFactory());
    }

    public AddMissingTenantObjects(CMStorePathFactory factory) {
        this.pathFactory = factory;
    }

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
            throws Exception {
        // Not needed.
    }

    /**
     * Obtains references and initializes state that are required for an entire run of the upgrade
     * plug-in or the dynamic upgrade it is a part of.
     *
     * @throws CMException
     */
    protected void initializeForCurrentRun()
            throws CMException {
        // Store, registry and message list are fetched again on each run, so messages from an
        // earlier run never leak into this one.
        store = CMExecutionContext.get().getStore();
        registry = store.getTenantRegistry();
        messages = new ArrayList<CMUpgradeMessage>();
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data)
            throws Exception {
        // only the empty tenant ID is treated as already present
        return addMissingTenants(Collections.<String> singleton(""));
    }

    public CMUpgradeResult addMissingTenants(Set<String> tenantsBeforeImport)
            throws CMException {
        initializeForCurrentRun();
        Set<String> newTenants = registry.getTenantIdStrings();
        // If every registry ID was already present before the import, neither locks nor queries
        // are needed.
        if (tenantsBeforeImport.containsAll(newTenants)) {
            // nothing to do as this import cannot bring in any new tenant IDs
            return CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        }

        CMExecutionContext context = CMExecutionContext.get();
        // The lock is taken before reading the existing tenants, so the missing set and the
        // created objects come from the same locked view; the finally block always releases it.
        CMStoreXPath tenantsPath = lockTenants();

        CMUpgradeResult result;
        try {
            Collection<String> idsOfMissingTenants = determineIdsOfMissingTenants(tenantsBeforeImport);

            // tenant objects are only created by an administrator or without a user session
            if (context.getCurrentUserIsAdministrator()
                    || context.getContext().getCurrentUserSession() == null) {
                createTenants(tenantsPath, idsOfMissingTenants);
                Map<String, String> empty = Collections.emptyMap();
                result = CMUpgradeResultFactory.createSuccessUpgradeResult(empty);
            } else {
                notifyOfNewTenantIds(idsOfMissingTenants);
                result = new CMUpgradeResult();
                // A non-administrator gets status 2 and no objects are created; the missing IDs
                // are only logged.
                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
            }
        } catch (CMException e) {
            result = CMUpgradeResultFactory.createErrorUpgradeResult(e.getMessage());
        } finally {
            store.getLockManager()
                    .releaseLocks();
        }
        // Messages are attached on every path, including errors, so partial creation messages are
        // kept.
        result.setMessages(messages);
        return result;
    }

    /**
     * Locks the tenants path.
     *
     * @return the tenants path
     * @throws CMStoreParseException
     *             upon an error parsing the path to the tenants folder
     * @throws CMException
     *             upon error locking the tenants path
     */
    private CMStoreXPath lockTenants()
            throws CMStoreParseException, CMException {
        CMStoreXPath tenantsPath = pathFactory.createCMStoreXPath("/directory/tenants",
                ICMLockManager.LM_PATHUSAGE_ADD);
        store.getLockManager()
                .requestLocks(tenantsPath);
        return tenantsPath;
    }

    /**
     * Determines the tenant IDs that exist in the content store <em>after</em> the import but
     * <em>not before</em>, and for which no tenant objects are created.
     * 
     * @param tenantsBeforeImport
     *            the set of tenants IDs that are already in the content store
     *
     * @return a collection of the IDs of tenants that are missing tenant objects
     * @throws CMException
     *             upon error checking for existing tenant objects
     */
    protected Collection<String> determineIdsOfMissingTenants(Set<String> tenantsBeforeImport)
            throws CMException {
        // Get initial set of tenant IDs that exist in the content store after import
        Set<String> tenantIds = registry.getTenantIdStrings();
        // Exclude any tenant IDs that were in the content store prior to importing
        tenantIds.removeAll(tenantsBeforeImport);

        // Exclude any tenants that already exist in the content store
        List<String> modelledTenants = queryExistingTenants();
        tenantIds.removeAll(modelledTenants);

        return tenantIds;
    }

    /**
     * Queries all modelled tenants from the content store.
     *
     * @return a list of modelled tenants
     * @throws CMException
     *             upon error executing the query
     */
    private List<String> queryExistingTenants()
            throws CMException {
        List<String> modelledTenants = new ArrayList<String>();
        CMStoreXPath templateSrcPath = pathFactory.createCMStoreXPath(
                "/directory/tenants/tenant", ICMLockManager.LM_PATHUSAGE_QUERY);
        CMProperty[] tenantId = { CMProperty.TENANTID };
        CMStoreQueryResults results = store.executeQuery(templateSrcPath, tenantId, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY,
                null);
        try {
            while (results.next()) {
                modelledTenants.add(results.getValue(0)
                        .toString());
            }
        } finally {
            results.release();
        }
        return modelledTenants;
    }

    /**
     * Creates tenant objects for each of the given tenant IDs.
     *
     * @param tenantsPath
     *            the tree where these objects are to be added
     * @param tenantIds
     *            the tenant IDs of the new tenant objects
     * @throws CMException
     *             upon error creating the tenant or adding a tenant created message
     */
    protected void createTenants(CMStoreXPath tenantsPath, Collection<String> tenantIds)
            throws CMException {
        List<CMProperty> properties = Collections.singletonList(CMProperty.TENANTID);

        for (String tenantId : tenantIds) {
            // Each tenant is created in its own transaction, so a failure leaves earlier tenants
            // committed.
            store.beginTransaction();
            try {
                String name = getUniqueNameForTenant(tenantId);

                CMStoreQueryResults results = null;
                try {
                    results = store.addObject(tenantsPath, new CMDbStoreString(name),
                            CMObjectClass.TENANT, properties,
                            Collections.singletonList(tenantId));

                    if (results.next()) {
                        addTenantCreatedMessage(results.getSearchPath(), tenantId);
                    }

                } finally {
                    if (results != null) {
                        results.release();
                    }
                }
                store.commitTransaction();
            } finally {
                // This runs after a commit as well; it only undoes a transaction that is still
                // open, such as one cut short by an exception.
                store.rollbackOpenTransaction();
            }
        }
    }

    /**
     * Gives a unique name to the tenant.
     *
     * @param tenantId
     *            the tenant ID string
     * @return a unique name for the tenant
     * @throws CMException
     *             upon error executing queries to determine uniqueness
     */
    protected String getUniqueNameForTenant(String tenantId)
            throws CMException {
        // Names are tried as base, base1, base2 and so on. For example, if "acme" and "acme1"
        // exist, the result is "acme2".
        String baseName = CMStringUtils.normalizeApostropheAndQuote(tenantId);
        String name = baseName;

        boolean unique = false;
        int count = 1;
        CMStoreQueryResults results = null;
        while (!unique) {
            String searchPath = "/directory/tenants/tenant[@name=\""
                    + SearchPathEncoder.escapeDelimiter(name, '"') + "\"]";
            try {
                results = store.executeQuery(searchPath, new CMProperty[] { CMProperty.STOREID },
                        null, CMStore.OP_ADD, CMStore.PERM_ADMINQUERY, null);
                unique = !results.next();
            } finally {
                if (results != null) {
                    results.release();
                }
            }
            if (!unique) {
                name = baseName + count;
                count++;
            }
        }
        return name;
    }

    /**
     * Notify the user why the upgrade has stopped and what objects need to be created.
     * 
     * @param idsOfMissingTenants
     *            the tenants objects that need to be created
     */
    private void notifyOfNewTenantIds(Collection<String> idsOfMissingTenants) {
        // The restricted-tenants message is added once per run, while each missing ID is logged
        // separately.
        CMUpgradeMessage errorMessage = new CMUpgradeMessage(CMError.getMessage(
                "cmArchiveContainedRestrictedTenants", new NameValuePair[0]),
                CMUpgradeConstants.SEVERITY_ERROR);
        messages.add(errorMessage);

        for (String missing : idsOfMissingTenants) {
            CMIndications.logException(new CMException(
                    "cmTenantObjectNotCreated",
                    new CMException.Parm("tenantID", missing)));
        }
    }

    /**
     * Adds tenant created message to the list of upgrade messages.
     *
     * @param searchPath
     *            the search path of the created tenant
     * @param tenantID
     *            the tenant ID
     */
    protected void addTenantCreatedMessage(String searchPath, String tenantID) {
        String messageText = CMError.getMessage("cmTenantCreated",
                new CMException.Parm[] { new CMException.Parm("searchPath", searchPath),
                        new CMException.Parm("tenantID", tenantID) });
        CMUpgradeMessage message = new CMUpgradeMessage(messageText,
                CMUpgradeConstants.SEVERITY_INFO);
        messages.add(message);
    }

    /**
     * Returns all of the tenant created or failure messages (if any).
     *
     * @return all the tenant created or failure messages
     */
    public List<CMUpgradeMessage> getMessages() {
        // This is null until a run has initialized the list.
        return messages;
    }

    public void terminate()
            throws Exception {
        // Not needed.
    }

    /**
     * Decide whether the upgrade needs to run.
     *
     * @param isBalticArchive
     *            true if this is a baltic archive
     * @param archivePlugins
     *            the plugins and versions when a non-Baltic archive is being imported
     * @param isEntireContentStoreSelect
     *            true if all content is being imported
     * @return true if the upgrade should run, false if not.
     */
    public boolean shouldRun(boolean isBalticArchive, Map<String, String> archivePlugins,
            boolean isEntireContentStoreSelect) {
        // only concerned about entire content store non-baltic archives/lco import and will
        // run if archive doesn't have this plugin or of older version
        if (!isBalticArchive && isEntireContentStoreSelect) {
            // A missing entry, or an archive version lower than VERSION, means the plugin should
            // run. For example, "5.017" runs and "5.018" does not; a value that is not a number
            // throws NumberFormatException.
            String versionFromArchive = archivePlugins.get(PLUGIN_FAMILY);
            return versionFromArchive == null
                    || Float.parseFloat(versionFromArchive) < VERSION;
        }

        // for all other cases will let it run since the case has to determine the result
        return true;
    }

}
