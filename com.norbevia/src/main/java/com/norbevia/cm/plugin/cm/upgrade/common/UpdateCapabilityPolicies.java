/*
 * Adds an access policy for a role to capability objects during upgrade. initialize reads a
 * "capabilities" XML parameter that maps each capability enum value to a role message id and a
 * comma-separated action list. upgrade skips null and midmarket data and matches the object's
 * userCapability to a configured enum. If the policies XML does not yet mention that role's CAMID
 * path, it appends a policy granting the configured actions. Cases with nothing to do mostly
 * return null, while finished work and CMExceptions go through createUpgradeResult.
 */
package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class UpdateCapabilityPolicies implements CMUpgradePlugin {

    /**
     * Keyed by capability enum value; filled by initialize and read by findCapabilityToUpgrade and
     * getUpdatedPolicies.
     */
    protected HashMap<String, CapabilityData> capabilityDataObjs_ = new HashMap<String, CapabilityData>();

    protected static final String ATTR_CAPABILITYENUM = "capEnum";
    protected static final String ATTR_ROLE_INITMSG = "roleInitMsg";
    protected static final String ATTR_ACTIONS = "actions";

    public class CapabilityData {
        private String roleInitMsg;
        private String permissions;

        private CapabilityData(String roleInitMsg, String permissions) {
            this.roleInitMsg = roleInitMsg;
            this.permissions = permissions;
        }

        public CapabilityData(String roleInitMsg, String permissions, String access) {
            this.roleInitMsg = roleInitMsg;
            this.permissions = permissions;
            this.access = access;
        }

        /**
         * Field initializers run before the constructor body, so the three-argument constructor's
         * access replaces "grant", while the two-argument one used by initialize keeps it.
         */
        private String access = "grant";

        public String getNewRoleSearchPath() {
            // Uses the English text of the message whatever the server locale, so the path is
            // stable; it is also the exact string getUpdatedPolicies searches for.
            return "CAMID(\":" + CMError.getRLMessage(roleInitMsg, Locale.ENGLISH) + "\")";

        }

        public String[] getActions() {
            // No trimming is done: "read,write" gives ["read","write"], but "read, write" gives
            // ["read"," write"].
            return permissions.split(",");
        }

        public String getAccess() {
            return access;
        }
    }

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {

        String param = desc.getParameters().get("capabilities");
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(param);
        if (rootEl == null) {
            return;
        }

        XMLElement paramEl = rootEl.getChild(0);
        if (paramEl == null) {
            return;
        }

        // Missing attributes throw as in RetranslateName; a repeated capEnum replaces the earlier
        // entry.
        for (XMLElement itemEl : paramEl.children_) {
            String userCapabilityEnum = itemEl.getAttribute(ATTR_CAPABILITYENUM);
            if (userCapabilityEnum == null) {
                throw missingAttributeException(ATTR_CAPABILITYENUM);
            }
            String roleInitMsgId = itemEl.getAttribute(ATTR_ROLE_INITMSG);
            if (roleInitMsgId == null) {
                throw missingAttributeException(ATTR_ROLE_INITMSG);
            }
            String actions = itemEl.getAttribute(ATTR_ACTIONS);
            if (actions == null) {
                throw missingAttributeException(ATTR_ACTIONS);
            }
            capabilityDataObjs_.put(userCapabilityEnum, new CapabilityData(roleInitMsgId, actions));
        }
    }

    protected CMException missingAttributeException(String attr) {
        return new CMException("cmExpectedAttributeMissing", new CMException.Parm("Name", attr), new CMException.Parm("Element", "item"));
    }

    public void terminate() throws Exception {
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {

        if (data == null) {
            return null;
        }

        // Midmarket data is left untouched without even reading the capability.
        if (UpgradeUtils.isMidmarket(data)) {
            return null;
        }

        String errorMessage = null;
        String newPoliciesXMLString = null;
        try {
            String userCapabilityVal = CMDataUpgradeUtils.getPropertyValue(data, "userCapability");

            String userCapEnum = findCapabilityToUpgrade(userCapabilityVal);
            if (userCapEnum == null) {
                // if the capability doesn't exist in data set we will upgrade then
                // it is not a capability we know how to handle.
                return null;
            }

            // The raw XML string is needed because getUpdatedPolicies both searches and parses it.
            String policiesXMLString = (String) data.getPropertyValue("policies");
            if (policiesXMLString == null) // no polices to upgrade!
            {
                return null;
            }

            newPoliciesXMLString = getUpdatedPolicies(userCapEnum, policiesXMLString);
            if (newPoliciesXMLString == null) {
                return null;
            }

        } catch (CMException e) {
            errorMessage = e.getMessage();
        }

        return createUpgradeResult(errorMessage, newPoliciesXMLString);
    }

    /** returns the updated policies, or null if no upgrade is required */
    protected String getUpdatedPolicies(String userCapEnum, String policiesXMLString) throws CMException {

        // capData is non-null here because userCapEnum is only ever a key returned by
        // findCapabilityToUpgrade.
        CapabilityData capData = capabilityDataObjs_.get(userCapEnum);
        String roleCAMID = capData.getNewRoleSearchPath();
        // A plain substring test over the whole XML: the role path appearing anywhere counts as
        // already upgraded, which keeps repeated runs from adding duplicate policies.
        if (policiesXMLString.indexOf(roleCAMID) != -1) {
            // we have already upgraded this asset!
            return null;
        }

        return addItemsToPolicies(policiesXMLString, roleCAMID, capData.getActions());
    }

    /** creates upgradeResult based on errorMessage and newPoliciesXMLString vals */
    private CMUpgradeResult createUpgradeResult(String errorMessage, String newPoliciesXMLString) {
        CMUpgradeResult result = new CMUpgradeResult();
        if (errorMessage != null) {
            result.setMessage(errorMessage);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        } else if (newPoliciesXMLString == null) {
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
        } else {
            HashMap<String, String> upgradedData = new HashMap<String, String>();
            upgradedData.put("policies", newPoliciesXMLString);
            result.setData(upgradedData);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }
        // Every result, errors included, tells the caller to continue.
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        return result;
    }

    /**
     * Returns the matching map key, or null for a null or unconfigured value; the comparison is
     * exact and case-sensitive.
     */
    protected String findCapabilityToUpgrade(String userCapabilityVal) {

        String capEnumToUpgrade = null;
        if (userCapabilityVal != null) {

            Set<String> capEnums = capabilityDataObjs_.keySet();
            for (String cap : capEnums) {
                if (userCapabilityVal.equals(cap)) {
                    capEnumToUpgrade = cap;
                    break;
                }
            }
        }
        return capEnumToUpgrade;
    }

    /** return null if there is no upgrade required otherwise return updated policies */
    private String addItemsToPolicies(String policiesXMLString, String roleCAMID, String[] actions) throws CMException {

        String newPoliciesXMLString = null;
        XMLElement elPolicies = null;

        XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);
        if (policiesRootXML == null) {
            return null;
        }

        elPolicies = policiesRootXML.getChild(0);
        if (elPolicies == null) {
            return null;
        }

        XMLElement elPolicyArray = elPolicies.getChildWithName("value");
        // Missing structure returns null, which upgrade treats as no upgrade required.
        if (elPolicyArray == null || elPolicyArray.children_ == null) {
            return null;
        }

        // The policy array is changed in place, then the policies element, not the parsed root, is
        // serialized so the string holds the added policy.
        CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, roleCAMID, actions);
        newPoliciesXMLString = elPolicies.makeXML(null, true, false, false);

        return newPoliciesXMLString;
    }
}
