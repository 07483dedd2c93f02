/*
 * Adds role policies to a capability object's policies property during upgrade. Subclasses
 * register, through addCapability, a map from capability name to roles and their actions; upgrade
 * picks the first registered name found in the userCapability XML. Then, unless the object is
 * flagged POLICIES_ACQUIRED, it parses the policies XML, adds one policy per role to its value
 * array and returns the rewritten XML. Empty input, an unknown capability, acquired policies or a
 * policies string that doesn't parse all yield null, while exceptions raised while rewriting
 * become an error result.
 */
package com.norbevia.cm.plugin.cm.upgrade.utils;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAddPoliciesToCapabilitiesPlugin implements CMUpgradePlugin {
    /**
     * For role "Readers" this returns CAMID(":Readers").
     */
    public static String toCAMID(String role) {
        return "CAMID(\":" + role + "\")";
    }

    // The key of the map is the user capability. The values of this map
    // are maps of role names to actions.
    protected Map<String, Map<String, String[]>> capabilities = new HashMap<String, Map<String, String[]>>();

    /**
     * Replaces any roles map already registered under the same capability name.
     */
    public void addCapability(String capability, Map<String, String[]> rolesToActions) {
        capabilities.put(capability, rolesToActions);
    }

    /**
     * Adds policies to one of the specified user capabilities.
     */
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        String userCapabilityXMLString = (String)data.getPropertyValue("userCapability");
        String policiesXMLString = (String)data.getPropertyValue("policies");
        
        // Either property missing or empty means nothing to upgrade; null is returned rather than
        // a not-required result.
        if (areParametersEmpty(userCapabilityXMLString, policiesXMLString)) {
            return null;
        }
        
        String capability = whichCapability(userCapabilityXMLString);
        if (capability == null) {
            // user capability is not in this container
            return null;
        }
        
        CMUpgradeResult result = null;
        try {
            // Kept inside the try so parse or policy errors become an error result with continue
            // instead of propagating.
            if (!arePoliciesAcquired(data)) {
                XMLElement policiesXML = upgradePolicies(policiesXMLString, capability);
                // Null means the policies string had no parsable root or root child, and the
                // result stays null.
                if (policiesXML != null) {
                    String newPoliciesXMLString = policiesXML.makeXML(null, true, false, false);
                    result = createSuccessUpgradeResult(newPoliciesXMLString);
                }
            }        
        } catch (Exception e) {
            result = CMUpgradeResultFactory.createErrorUpgradeResult(e.getMessage());
        }
        return result;
    }

    /**
     * Returns the policies element with the new policies added, or null if there is no policies element.
     */
    protected XMLElement upgradePolicies(String policiesXMLString, String capability) throws CMException {
        XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);
        XMLElement elPolicies = null;
        if (policiesRootXML != null) {
            elPolicies = policiesRootXML.getChild(0);
            if (elPolicies == null) {
                return null;
            }
            
            // Non-null here because capability came from this map's keys, unless a null roles map
            // was registered.
            Map<String, String[]> rolesAndActions = capabilities.get(capability);
            XMLElement elPolicyArray = elPolicies.getChildWithName("value");
            addNewPolicies(elPolicyArray, rolesAndActions);
        }
        return elPolicies;
    }

    /**
     * Returns true if the policies have already been acquired.
     */
    protected boolean arePoliciesAcquired(CMUpgradeData data) {
        String isPolicyAcquired = (String)data.getPropertyValue("POLICIES_ACQUIRED");
        if (isPolicyAcquired != null) {
            // Boolean.valueOf is true only for "true" in any letter case; any other text counts as
            // not acquired.
            return Boolean.valueOf(isPolicyAcquired);
        }
        return false;
    }

    protected boolean areParametersEmpty(String userCapabilityXMLString, String policiesXMLString) {
        return (userCapabilityXMLString == null || userCapabilityXMLString.length() == 0 ||
                policiesXMLString == null || policiesXMLString.length() == 0);
    }
    
    
    protected void addNewPolicies(XMLElement policiesArrayEle, Map<String, String[]> rolesAndActions) {
        for (String role : rolesAndActions.keySet()) {
            String roleSearchPath = toCAMID(role);
            String[] actions = rolesAndActions.get(role);
            CMDataUpgradeUtils.addPolicyToPolicyArray(policiesArrayEle, roleSearchPath, actions);
        }
    }

    /**
     * Keys are checked in HashMap order, which is unspecified, so when one registered name is a
     * substring of another, or of other text in the XML, either may be returned.
     */
    protected String whichCapability(String userCapabilityXMLString) {
        for (String capability : capabilities.keySet()) {
            if (userCapabilityXMLString.indexOf(capability) != -1) {
                return capability;
            }
        }
            
        return null;
    }
    
    protected CMUpgradeResult createSuccessUpgradeResult(String newPoliciesXMLString) {
        HashMap<String, String> upgradedData = new HashMap<String, String>();
        upgradedData.put("policies", newPoliciesXMLString);
        return CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
    }
    

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception{}

    public void terminate() throws Exception{}    
}
