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
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * This upgrade plug-in is used to add new permission items to the certain policy object based on
 * the roleInitMsg of the Role. It is mainly used in the following cases, if we have some new roles
 * with different permissions introduce into the system, you may define this plug-in to add proper
 * permissions to the old config object for the new role.
 * 
 */
public class AddPolicies implements CMUpgradePlugin {

    /**
     * Shared empty array so toArray can size and type its result without a new allocation per
     * call.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * One configured entry: a role message id and the comma separated permissions to grant that
     * role.
     */
    static class Policy {

        String roleInitMsg;

        String permissions;

        Policy(String roleInitMsg, String permissions) {
            this.roleInitMsg = roleInitMsg;
            this.permissions = permissions;
        }

        /**
         * Builds the role's search path from the English text of the message, so the path is the
         * same whatever the server locale.
         */
        String getNewRoleSearchPath() {
            return "CAMID(\":" + CMError.getRLMessage(roleInitMsg, Locale.ENGLISH) + "\")";
        }

        /**
         * Splits the comma list, for example "read,write" gives two entries.
         */
        String[] getPermissions() {
            return CMStringUtils.split(permissions, ',', true).toArray(EMPTY_STRING_ARRAY);
        }
    }

    private static final String ATTR_ROLE_INITMSG = "roleInitMsg";

    private static final String ATTR_ACTIONS = "actions";

    /**
     * An array of Policy objects each contain CM TypeRole InitMsg description and proper
     * permissions that need to be added to the object.
     */
    Policy[] policies;

    Policy createPolicy(String roleInitMsgId, String actions) {
        return new Policy(roleInitMsgId, actions);
    }

    /**
     * Get roleInitMsg and action for the roles.
     * 
     * @param desc CM's plug in descriptor
     * @throws CMException
     */
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        initPolicies(desc);
    }

    /**
     * Reads the "policies" parameter; the items are the children of the root's first child. If
     * either level is missing, policies stays null.
     */
    protected void initPolicies(CMPluginDescriptor desc) throws CMException {
        String param = desc.getParameters().get("policies");
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(param);
        if (rootEl == null) {
            return;
        }

        XMLElement paramEl = rootEl.getChild(0);
        if (paramEl == null) {
            return;
        }

        // Sized to the item count; every slot gets filled, because any item missing an attribute
        // throws before the loop ends.
        policies = new Policy[paramEl.children_.size()];
        int i = 0;
        for (XMLElement itemEl : paramEl.children_) {
            String roleInitMsgId = itemEl.getAttribute(ATTR_ROLE_INITMSG);
            if (roleInitMsgId == null) {
                throw missingAttributeException(ATTR_ROLE_INITMSG);
            }

            String actions = itemEl.getAttribute(ATTR_ACTIONS);
            if (actions == null) {
                throw missingAttributeException(ATTR_ACTIONS);
            }

            policies[i++] = createPolicy(roleInitMsgId, actions);

        }
    }

    private CMException missingAttributeException(String attr) {
        return new CMException("cmExpectedAttributeMissing", new CMException.Parm(
                "Name", attr), new CMException.Parm("Element", "item"));
    }

    /**
     * In case of reload of upgrade plug-in configuration, this method will be called to release any
     * resources.
     * 
     * @throws Exception
     */
    public void terminate() throws Exception {
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        if (data == null) {
            return null;
        }

        // Midmarket data is left untouched; returning null means this plug-in does nothing for the
        // object.
        if (UpgradeUtils.isMidmarket(data)) {
            return null;
        }

        return getUpgradeResult(data);
    }

    /**
     * This method add the new policies to the CM policy object. Based on whether any new policies
     * are added to the CM policy object, the appropriate CMUpgradeResult object will be returned.
     * 
     * @param data Contains the CM policy object.
     * @return CMUpgradeResult status of the upgrade. If NULL, no failure is logged, and no upgrades
     *         are done
     * @throws Exception
     */
    protected CMUpgradeResult getUpgradeResult(CMUpgradeData data) throws Exception {
        // Outcome: an error gives status 2, nothing added gives status 0, and added policies give
        // status 1 with the new XML.
        String errorMessage = null;
        String newPolicies = null;
        try {
            String oldPolicies = (String) data.getPropertyValue("policies");
            // An object with no policies property, or an empty one, gets no result at all rather
            // than having a policy array created.
            if (oldPolicies == null || oldPolicies.length() == 0) {
                return null;
            }

            newPolicies = addItemsToPolicies(oldPolicies, policies);

        } catch (CMException e) {
            // Only CMException is turned into a failed result; any other exception propagates to
            // the caller.
            errorMessage = e.getMessage(); // It's better to use all parms too
        }

        CMUpgradeResult result = new CMUpgradeResult();
        if (errorMessage != null) {
            result.setMessage(errorMessage);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);

        } else if (newPolicies == null) {
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);

        } else {
            HashMap<String, String> upgradedData = new HashMap<String, String>();
            upgradedData.put("policies", newPolicies);
            result.setData(upgradedData);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }
        // The next action is the same for every outcome.
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        return result;
    }

    /**
     * This method adds the new policies to the CM policy object. Firstly it will check whether the
     * policy already exists in the object. If not, the new policy will be added. If the policy
     * needs to be added, a copy is returned.
     * 
     * @param policies Contains the CM policy object that needs to be updated
     * @return New XML doc
     * @throws CMException
     */
    private String addItemsToPolicies(String policiesXMLString, Policy... policies) throws CMException {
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

        if (elPolicyArray == null || elPolicyArray.children_ == null) {
            return null;
        }

        boolean updated = updatePolicies(policiesXMLString, elPolicyArray, policies);

        // The serialized element is the first child of the parsed root, which is the form the
        // property value takes.
        return updated ? elPolicies.makeXML(null, true, false, false) : null;
    }

    /**
     * Adds each policy whose role search path is not yet present in the policies XML.
     * 
     * @return true, if at least one policy was added
     */
    boolean updatePolicies(String policiesXMLString, XMLElement elPolicyArray, Policy... policies) {
        boolean updated = false;
        for (Policy policy : policies) {
            String searchPath = policy.getNewRoleSearchPath();

            // The presence check is a plain substring search on the original XML string, so any
            // occurrence of the search path counts as already present. Entries added earlier in
            // this loop are not seen by it.
            if (policiesXMLString.indexOf(searchPath) == -1) {
                updated = true;
                CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, searchPath, policy
                        .getPermissions());
            }
        }
        return updated;
    }

}
