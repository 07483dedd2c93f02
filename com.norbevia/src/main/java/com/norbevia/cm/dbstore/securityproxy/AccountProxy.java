package com.norbevia.cm.dbstore.securityproxy;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMAAAObjectPropertiesDoc;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an Account of a security namespace. AccountProxys are created in
 * the database store as proxy objects for the actual accounts.
 */
public class AccountProxy extends SecurityProxy {
    /**
     * Cached on first use by getAccountPropertiesToQueryForProxy; the order of this array is the
     * column order of the template query, so results are read back by index.
     */
    private static CMProperty[] accountPropertiesToQueryForProxy;
    private static CMProperty accountUsernameProperty;

    /**
     * Value stored as the tenant ID property; an empty string means no tenant, as the anonymous
     * account passes.
     */
    private String tenantName;

    /**
     * @param camID
     * @param parentID
     * @param tenantName
     */
    public AccountProxy(String camID, int parentID, String tenantName) {
        super(camID, CMObjectClass.ACCOUNT, parentID);
        this.tenantName = tenantName;
    }

    /**
     * Overrides creation of the account in the content store, to also add the
     * children that the Account is supposed to have.
     * 
     * @param store
     * @throws CMException
     */
    @Override
    public void createInStore(CMStore store) throws CMException {
        super.createInStore(store);
        // Runs after the proxy row exists; currently does nothing, so accounts get no extra
        // children.
        createAccountChildren();
    }

    private void createAccountChildren() {
        // no-op for Accounts.
    }

    /**
     * Extends the lists of property names and values (setup in the
     * superclass) with the properties shared from an account template and the
     * properties specific to this Account.
     * 
     * @throws CMException
     */
    @Override
    protected void initializePropertyNameAndValueLists() throws CMException {
        // Order matters: the base ID and OWNER pairs come first, then template values, then
        // account-specific values that may repeat a template property.
        super.initializePropertyNameAndValueLists();
        addCommonAccountPropertyNamesAndValues();
        addAccountSpecificPropertyValues();
    }

    protected void addAccountSpecificPropertyValues() {
        addPropertyNameValuePair(CMProperty.TENANTID, tenantName);

        // If the account being created is the current user, the session's display name is used
        // instead of a lookup of the account.
        String path = CMExecutionContext.get().getCurrentUserSearchPath();
        String defaultName = getDefaultNameOfSecurityObject(path);

        // An empty or missing default name adds no first-logon name pair at all.
        if (defaultName != null && defaultName.length() > 0) {
            addPropertyNameValuePair(CMProperty._FIRSTLOGONNAME, defaultName);
        }

        // The "_userid" property may not be defined for the account class; without it no user name
        // lookup is made.
        CMProperty useridProp = CMObjectClass.ACCOUNT.getProperty("_userid");
        if (useridProp != null) {
            String userName = getUserName();
            if (userName != null) {
                addPropertyNameValuePair(useridProp, userName);
            }
        }
    }

    /**
     * 
     * @param props
     *            CMProperties that we want to find values for
     * @param tenantID
     * @return true if profile was found for accounts of the given tenant
     * @throws CMException
     */

    private boolean fetchTenantAccountProfileProperties(CMProperty[] props,
            String tenantID) throws CMException {
        CMStoreQueryResults templateSrcQry = null;
        try {
            CMStore store = CMExecutionContext.get().getStore();
            // The tenant ID is attribute-encoded so quotes in it cannot break the path predicate.
            CMStoreXPath tenantAccountPath = new CMStoreXPath(
                    "/configuration/account[@tenantID='"
                            + CMStoreXPath.attributeEncodeString(tenantID)
                            + "']", 16);
            templateSrcQry = store.executeQuery(tenantAccountPath, props,
                    null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            // Only the first matching template row is used; any further rows are ignored.
            if (!templateSrcQry.next()) {
                return false;
            }
            getPropValuesFromQueryResult(props, templateSrcQry);
        } finally {
            // Released on every path, including the early false return and exceptions.
            CMQueryUtils.safeQueryResultsRelease(templateSrcQry);
        }
        return true;
    }

    /**
     * Load the values of Account properties that should be shared with proxies
     * from a Tenant-level template, falling back on /configuration/account if
     * there aren't any appropriate tenant-level Accounts.
     * 
     */
    private void addCommonAccountPropertyNamesAndValues() throws CMException {
        // Shared cached array; it must not be modified here, since all proxies read the same
        // instance.
        CMProperty[] props = getAccountPropertiesToQueryForProxy();

        // First try the account template of the account's tenant; if there is
        // none, use the template without a tenant.
        if (!fetchTenantAccountProfileProperties(props, tenantName)) {
            // Fallback to the template with an empty tenant ID; if that also finds nothing, no
            // template values are added and no error is raised.
            fetchTenantAccountProfileProperties(props, "");
        }
    }

    /**
     * Fill our results into the property/value lists
     * 
     * @param props
     * @param queryResult
     * @throws CMException
     */
    private void getPropValuesFromQueryResult(CMProperty[] props,
            CMStoreQueryResults queryResult) throws CMException {
        for (int i = 0; i < props.length; i++) {
            // Column i of the result lines up with props[i] because the same array was passed to
            // the query.
            Object value = queryResult.getValue(i);
            if (props[i] == CMProperty.POLICIES) {
                // policies are byte arrays here - must be converted
                try {
                    // On failure the raw byte array is kept in value and still added below, since
                    // only a log entry is written.
                    value = AccMan.createUserAccountPolicyFromTemplate(
                            getCamID(), (byte[]) value, isAnonymousCamID());
                } catch (AAAException ex) {
                    CMException cmex = new CMException(ex,
                            "cmErrAddUserPolicy");
                    CMIndications.logException(cmex);
                } catch (Exception ex) {
                    CMException cmex = new CMException(ex,
                            "cmErrAddUserPolicy");
                    CMIndications.logException(cmex);
                }
            }

            // Null template values are skipped, so the proxy leaves those properties unset.
            if (value != null) {
                addPropertyNameValuePair(props[i], value);
            }
        }
    }

    /**
     * @return true if this account is anonymous, false for other accounts
     */
    protected boolean isAnonymousCamID() {
        return false;
    }

    /**
     * 
     * @param currentUserSearchPath
     *            search path of the current user
     * @return name that should be used by all objects owned by this CAMID
     */
    private String getDefaultNameOfSecurityObject(
            String currentUserSearchPath) {
        String defaultName = null;
        // Compares the CAMID taken from the current user's search path with this proxy's CAMID.
        if (CMCAMIDHelper.CAMIDFromSearchPath(currentUserSearchPath).equals(
                getCamID())) {
            defaultName = CMExecutionContext.get().getCurrentUserDisplayName();
        } else {
            try {
                CMAAAObjectPropertiesDoc aaaDoc = new CMAAAObjectPropertiesDoc(
                        CMObjectClass.ACCOUNT, getCamID(),
                        new CMProperty[] { CMProperty.DEFAULTNAME });

                Object defaultNameValue = aaaDoc.getValue(0);
                if (defaultNameValue != null) {
                    defaultName = defaultNameValue.toString();
                }
            } catch (CMException cmEx) {
                // A failed lookup is only logged; the caller then sees null and adds no
                // first-logon name.
                CMIndications.logException(cmEx);
            }
        }
        return defaultName;
    }

    /**
     * Returns the user name of the account, used for the special property
     * "_userid".
     * 
     * @return the user name, or null if there is none or an error
     */
    private String getUserName() {
        try {
            CMAAAObjectPropertiesDoc aaaDoc = new CMAAAObjectPropertiesDoc(
                    CMObjectClass.ACCOUNT, getCamID(),
                    new CMProperty[] { CMProperty.USERNAME });
            Object value = aaaDoc.getValue(0);
            if (value == null) {
                return null;
            }
            return value.toString();
        } catch (CMException cmEx) {
            // Even if there is error in retrieving account property log an
            // exception but continue
            CMIndications.logException(cmEx);
            return null;
        }
    }

    /**
     * Returns the list of Account properties that are copied from an account
     * template to the proxy. The result is cached.
     * 
     * @return the Account properties to query
     */
    private synchronized static CMProperty[] getAccountPropertiesToQueryForProxy() {
        // Lazy initialization; the method is synchronized so the array is built once even under
        // concurrent first calls.
        if (null == accountPropertiesToQueryForProxy) {
            determineAccountPropertiesToQueryForProxy();
        }
        return accountPropertiesToQueryForProxy;
    }

    private static void determineAccountPropertiesToQueryForProxy() {
        List<CMProperty> accountPropertiesList = new ArrayList<CMProperty>();
        for (CMProperty property : CMObjectClass.ACCOUNT.getProperties()) {
            if (isApplicableProperty(property)) {
                accountPropertiesList.add(property);
            }
        }

        // Properties excluded by isApplicableProperty are never copied from a template, so the
        // proxy's own ID, name, owner and tenant cannot be overridden by one.
        accountPropertiesToQueryForProxy = new CMProperty[accountPropertiesList
                .size()];
        accountPropertiesList.toArray(accountPropertiesToQueryForProxy);
    }

    private static boolean isApplicableProperty(CMProperty property) {
        return property != CMProperty.OBJECTCLASS &&
                !property.hasMeaning(CMPropertyMeaning.DATA) &&
                property != CMProperty.OBJECTCLASS &&
                property != CMProperty.NAME &&
                property != CMProperty.OWNER &&
                property != CMProperty.ID &&
                property != CMProperty.PARAMETERS &&
                property != CMProperty.TENANTID &&
                property.isUpdateable() &&
                !property.isDefaultMultilingualProperty();
    }

    /**
     * Synchronized lazy lookup; stays null if the account class has no "userName" property, and
     * null is returned then.
     */
    static synchronized CMProperty getAccountUsernameProperty() {
        if (null == accountUsernameProperty) {
            determineAccountUsernameProperty();
        }
        return accountUsernameProperty;
    }

    private static void determineAccountUsernameProperty() {
        accountUsernameProperty = CMObjectClass.ACCOUNT
                .getProperty("userName");
    }

}
