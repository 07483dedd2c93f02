package com.norbevia.cm.plugin.cm.upgrade.bering;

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

/**
 * Update policies for secured features. Adds a traverse and execute policy for
 * PowerPlay Administrators to the content store tool, scheduling priority and
 * monitor activity capabilities when they have none. Search paths are only
 * checked for the substring "PowerPlay Administrators".
 */
public class UpdateSecuredFeaturePolicy implements CMUpgradePlugin
{

	/**
	 * @see CMUpgradePlugin#initialize
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
	{
	}

	/**
	 * @see CMUpgradePlugin#terminate
	 */
	public void terminate() throws Exception
	{
	}

	/**
	 * @see CMUpgradePlugin#upgrade
	 */
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		if (data == null)
		{
			// Problem with data.
			// Do nothing.

			return null;
		}

		String errorMessage = null;
		XMLElement elPolicies = null;		
		boolean foundPowerPlayAdmin = false;

		try
		{
			// Check if the user capability is one of the secure capabilities
			// get the input policies data

			String userCapabilityXMLString = (String) data.getPropertyValue("userCapability");
			String policiesXMLString = (String) data.getPropertyValue("policies");
			// Both properties must be non-empty; a capability with no policies is left alone, not
			// given a new policy array.
			if (userCapabilityXMLString == null || userCapabilityXMLString.length() == 0 || policiesXMLString == null || policiesXMLString.length() == 0)
			{
				return null; // Nothing to do.
			}

			XMLElement userCapabilityRootXML = CMXMLUtils.convertXMLString2XMLElement(userCapabilityXMLString);
			if (userCapabilityRootXML == null)
			{
				// Problem with data.
				// Do nothing.

				return null;
			}
			// The name is read from the root's "userCapability" child and its "value" child, not
			// from the first child as with the policies XML.
			String userCapability = userCapabilityRootXML.getOptionalValueFromChildWithNameWithinChildWithName("userCapability", "value"); //$NON-NLS-1$ //$NON-NLS-2$

			if (userCapability == null)
			{
				// Problem with data.
				// Do nothing.

				return null;
			}

			
			// if one of the capabilites we are interested in update
			if (userCapability.equalsIgnoreCase("canUseContentStoreTool") //$NON-NLS-1$
			   || userCapability.equalsIgnoreCase("canUseSchedulingPriority") //$NON-NLS-1$
			   || userCapability.equalsIgnoreCase("canUseMonitorActivityTool") //$NON-NLS-1$
			) 
			{
				XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);
				if (policiesRootXML == null)
				{
					// Problem with data.
					// Do nothing.

					return null;
				}
				elPolicies = policiesRootXML.getChild(0);
				if (elPolicies == null)
				{
					// Problem with data.
					// Do nothing.

					return null;
				}

				XMLElement elPolicyArray = elPolicies.getChildWithName("value"); //$NON-NLS-1$
				if (elPolicyArray == null || elPolicyArray.children_ == null)
				{
					// Problem with data.
					// Do nothing.

					return null;
				}

				// Actions for the new PowerPlay Administrators policy
				
				String[] actions = new String[] { "traverse", "execute" }; //$NON-NLS-1$ //$NON-NLS-2$

				// look for an existing PowerPlay Administrators policy
				for (Iterator<XMLElement> it = elPolicyArray.children_.iterator(); it.hasNext();)
				{
					XMLElement policy = it.next();
					if (policy != null && policy.children_ != null)
					{
						XMLElement elSecurityObj = policy.getChildWithName("securityObject"); //$NON-NLS-1$
						String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value"); //$NON-NLS-1$ //$NON-NLS-2$

						if (searchPath != null && searchPath.indexOf("PowerPlay Administrators") != -1) //$NON-NLS-1$
						{
							foundPowerPlayAdmin = true;
						}
					}
				}

				// Add policies for the new default groups

				if (!foundPowerPlayAdmin)
				{
					CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":PowerPlay Administrators\")", actions); //$NON-NLS-1$
				}
			}
		}
		catch (CMException e)
		{
			errorMessage = e.getMessage();
		}

		// If we actually found everything nothing more needs to be done and we
		// should return.

		if (foundPowerPlayAdmin)
		{
			return null;
		}
		// Covers capabilities outside the three handled ones, and a CMException thrown before the
		// policies were parsed; either way nothing is returned and the error message is dropped.
		if (elPolicies == null) {
		    return null;
		}

		// Convert the updated policies back to XML.

		String newPoliciesXMLString = elPolicies.makeXML(null, true, false, false);

		CMUpgradeResult result = new CMUpgradeResult();
		if (errorMessage != null)
		{
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			if (newPoliciesXMLString != null)
			{
				HashMap<String, String> upgradedData = new HashMap<String, String>();
				upgradedData.put("policies", newPoliciesXMLString);
				result.setData(upgradedData);
			}
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;
	}
}
