/*
 * Adds traverse and execute permissions for the Adaptive Analytics Administrators role to an
 * object's policies when its userCapability XML mentions canUseAdministrationPortal. upgrade first
 * drops out for null data, midmarket installs, objects without that capability, and policies that
 * already name the role. Otherwise it passes the policies XML to addItemsToPolicies, which parses
 * it, appends one policy for the role's search path and serialises the property element back. The
 * result reports one of three outcomes: upgraded with the new policies, not required when no XML
 * was produced, or not upgraded with the message of a CMException.
 */
package com.norbevia.cm.plugin.cm.upgrade.bluesea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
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

public class UpdateAdminSecuredFunctionPolicy implements CMUpgradePlugin 
{
	private static final String ADAPTIVE_ANALYTICS_ADMINISTRATORS = "Adaptive Analytics Administrators"; 
	private static final String SEARCHPATH_ADAPTIVE_ANALYTICS_ADMINISTRATORS_ROLE = "CAMID(\":Adaptive Analytics Administrators\")"; 

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {}
	
	public void terminate() throws Exception {}
	
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		if (data == null) return null;
		
		// if this is midmarket, we shall skip the upgrade
        if (UpgradeUtils.isMidmarket(data)) {
        	return null;
        }		
		
		String errorMessage = null;
		String newPoliciesXMLString=null;
		try
		{
			// Return null if "userCapability" does not contain "canUseAdministrationPortal"
			String userCapabilityXMLString = (String) data.getPropertyValue("userCapability");
			// These are plain substring tests on the raw XML, so the text matching anywhere
			// counts, even inside another name.
			if (userCapabilityXMLString==null || userCapabilityXMLString.indexOf("canUseAdministrationPortal") == -1)
				return null;

			// Return null if "policies" already contains Adaptive Analytics Administrators"
			String policiesXMLString = (String)data.getPropertyValue("policies");
			// The role's search path itself contains this name, so once the policy is added a
			// rerun returns here and no duplicate policy is appended.
			if (policiesXMLString==null || policiesXMLString.indexOf(ADAPTIVE_ANALYTICS_ADMINISTRATORS) != -1 )
				return null;

			// A null from addItemsToPolicies means the XML lacked the expected structure. That
			// case falls through to NOT_REQUIRED rather than to an error.
			newPoliciesXMLString = addItemsToPolicies(policiesXMLString);			
		}catch (CMException err) {
			errorMessage = err.getMessage();
		}

		CMUpgradeResult result = new CMUpgradeResult();

		if (errorMessage != null) {
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else if (newPoliciesXMLString==null) {
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
		}
		else
		{
			HashMap<String, String> upgradedData = new HashMap<String, String>();
			upgradedData.put("policies", newPoliciesXMLString);	
			result.setData(upgradedData);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		
		// Continue is set in every branch that reaches here, including the not-upgraded error
		// case.
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);			
		return result;
	}
	
	// adds extra items to policies.  
	private String addItemsToPolicies(String policiesXMLString) throws CMException
	{
        XMLElement elPolicies = null;
                			
        XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);

        if (policiesRootXML==null)    return null;

        // The parsed root wraps the property element. Child 0 is that element, and its "value"
        // child holds the policy array.
        elPolicies=policiesRootXML.getChild(0);
        if (elPolicies==null)         return null;

        XMLElement elPolicyArray = elPolicies.getChildWithName("value");
		if (elPolicyArray == null || elPolicyArray.children_ == null) return null;
		
				// create traverse and execute actions on policy with administrator role
				String[] actions = new String[] { "traverse", "execute" };
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray,SEARCHPATH_ADAPTIVE_ANALYTICS_ADMINISTRATORS_ROLE,actions);

		// Serialises the property element rather than the wrapper root, which matches the shape
		// the policies value is read from.
		return elPolicies.makeXML(null,true,false,false);
	}

}
