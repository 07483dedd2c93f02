/*
 * Adds missing administrator-group policies to a policy array during upgrade. upgrade parses the
 * userCapability and policies properties as XML and acts only when the capability value is
 * canUseAdministrationPortal. It then scans each policy's securityObject search path for four
 * administrator group names. For each group not found, it appends a policy granting traverse and
 * execute to the same array, and serializes the edited policies element back as the new policies
 * value.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Iterator;

public class AdminSecuredFunctionPolicy implements CMUpgradePlugin {
    public void initialize(CMPluginDescriptor pluginDescriptor, ICCLConfiguration configApi) throws Exception {
    }

    public void terminate() throws Exception {
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData values) throws Exception {
        // A null return here and at each early exit below gives no upgrade result.
        if (values == null) {
        	return null;
        }
        String errorMessage = null;

        XMLElement elPolicies = null;

        // These flags are read again after the try block, so an exception partway through still
        // counts the groups found up to that point.
        boolean foundPortalAdmin = false;
        boolean foundMetricsAdmin = false;
        boolean foundPlanningAdmin = false;
        boolean foundControllerAdmin = false;
        try {
            String userCapabilityXMLString= (String)values.getPropertyValue("userCapability");
            String policiesXMLString = (String)values.getPropertyValue("policies");

            if ((userCapabilityXMLString == null) || (userCapabilityXMLString.length() == 0) ||
                ((policiesXMLString == null) || (policiesXMLString.length() == 0)))
            {
                return null;
            }           
            XMLElement userCapabilityRootXML = CMXMLUtils.convertXMLString2XMLElement(userCapabilityXMLString);
            
            if (userCapabilityRootXML == null) {
            	return null;
            }
            String userCapability = userCapabilityRootXML.getOptionalValueFromChildWithNameWithinChildWithName("userCapability", "value");
            
            if (userCapability == null) {
            	return null;
            }
            // Case is ignored, so "CANUSEADMINISTRATIONPORTAL" also qualifies; any other
            // capability skips the upgrade.
            if (!(userCapability.equalsIgnoreCase("canUseAdministrationPortal"))) {
            	return null;
            }
            XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);
            if (policiesRootXML == null) {
            	return null;
            }
            // Only the first child of the parsed root is treated as the policies element; its
            // "value" child holds the array that is edited in place.
            elPolicies = policiesRootXML.getChild(0);
            if (elPolicies == null) {
            	return null;
            }

            XMLElement elPolicyArray = elPolicies.getChildWithName("value");

            if ((elPolicyArray == null) || (elPolicyArray.children_ == null)) {
                return null;
            }
            
            // Every added policy grants these same two actions.
            String [] actions = {"traverse", "execute" };
            
            Iterator<XMLElement> it = elPolicyArray.children_.iterator();
            while(it.hasNext()) {
            	XMLElement policy = it.next();
            	// Entries with no children are skipped before their securityObject is read.
            	if ((policy == null) || (policy.children_ == null)) {
            		continue;
            	}
            	XMLElement elSecurityObj = policy.getChildWithName("securityObject");
            	String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value");
            	if (searchPath == null) {
            		continue;
            	}
            	// Substring match in an else-if chain: a path naming two groups sets only the
            	// first matching flag. For example, a path containing both Portal and Metrics
            	// Administrators marks Portal only, so a Metrics policy is still added.
            	if (searchPath.indexOf("Portal Administrators") != -1) {
            		foundPortalAdmin = true;
            	} else if (searchPath.indexOf("Metrics Administrators") != -1) {
            		foundMetricsAdmin = true;
            	} else if (searchPath.indexOf("Planning Administrators") != -1) {
            		foundPlanningAdmin = true;
            	} else if (searchPath.indexOf("Controller Administrators") != -1) {
            		foundControllerAdmin = true;
            	}
            }

            // Appending changes elPolicyArray, which sits inside elPolicies, so the later
            // serialization of elPolicies includes the new entries.
            if (!foundPortalAdmin) {
                CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Portal Administrators\")", actions);
            }
            if (!foundMetricsAdmin) {
                CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Metrics Administrators\")", actions);
            }
            if (!foundPlanningAdmin) {
                CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Planning Administrators\")", actions);
            }
            if (!foundControllerAdmin)  {
                CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Controller Administrators\")", actions);
            }
        }
        catch(CMException e) {
            // The error is kept rather than rethrown, so a NOT_UPGRADED result carrying the
            // message can be returned.
            errorMessage = e.getMessage();
        }

        // All four groups present means nothing was added, so no result is returned.
        if (foundPortalAdmin && foundMetricsAdmin && foundPlanningAdmin && foundControllerAdmin)  {
        	return null;
        }

        // elPolicies stays null when parsing stopped before it was assigned; then no result is
        // returned, even if an error message was captured.
        if (elPolicies == null) {
        	return null;
        }
        String newPoliciesXMLString = elPolicies.makeXML(null, true, false, false);
        
        CMUpgradeResult result;
        result = new CMUpgradeResult();

        //error occured
        if (errorMessage != null)
        {
            result.setMessage(errorMessage);                    
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        else {
            // On success the serialized XML replaces the policies property; the status is UPGRADED
            // even when makeXML gave null and no data is set.
            if (newPoliciesXMLString != null) {
                HashMap<String, String> upgradedData = new HashMap<String, String>();
                upgradedData.put("policies", newPoliciesXMLString);
                result.setData(upgradedData);
            }
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }    
        // Both the error and success outcomes set the next action to continue.
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

        return result;

    }

}
