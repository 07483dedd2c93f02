package com.norbevia.cm.plugin.cm.upgrade.bering;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMConstants;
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
 * Adds a policy with all actions for PowerPlay Administrators when the
 * policies have none for that group.
 */
public class UpdateAdminFolderPolicy implements CMUpgradePlugin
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
		// Stays true even if the CMException comes after the scan, in which case the method
		// returns null and the error message is dropped.
		boolean foundPowerPlayAdmin = false;

		try
		{
			// get the input policies data
			String policiesXMLString = (String) data.getPropertyValue("policies");
			if (policiesXMLString == null || policiesXMLString.length() == 0)
			{
				return null; // Nothing to do.
			}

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

			// Unlike getOptionalChildWithName, this lookup's behaviour when "value" is absent is
			// up to the XMLElement class; the null test covers the case where it returns null.
			XMLElement elPolicyArray = elPolicies.getChildWithName("value"); //$NON-NLS-1$
			if (elPolicyArray == null || elPolicyArray.children_ == null)
			{
				// Problem with data.
				// Do nothing.

				return null;
			}

			// Actions for the new PowerPlay Administrators policy
			
			String[] adminActions = CMConstants.ALL_ACTIONS;

			// look for an existing PowerPlay Administrators policy
			for (Iterator<XMLElement> it = elPolicyArray.children_.iterator(); it.hasNext();)
			{
				XMLElement policy = it.next();
				if (policy != null && policy.children_ != null)
				{
					XMLElement elSecurityObj = policy.getChildWithName("securityObject"); //$NON-NLS-1$
					// getChildWithName's result is used without a null check, so every non-empty
					// policy is expected to carry a securityObject.
					String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value"); //$NON-NLS-1$ //$NON-NLS-2$

					// A substring match, so any search path containing "PowerPlay Administrators",
					// such as one for a differently scoped group with that name, counts as
					// present.
					if (searchPath != null && searchPath.indexOf("PowerPlay Administrators") != -1) //$NON-NLS-1$
					{
						foundPowerPlayAdmin = true;
					}
				}
			}

			// Add policies for the new default groups

			if (!foundPowerPlayAdmin)
			{
				// Appends to the parsed array in place; elPolicies is serialized below, so the
				// added policy reaches the output through that shared tree.
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":PowerPlay Administrators\")", adminActions); //$NON-NLS-1$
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

		// Convert the updated policies back to XML.

		String newPoliciesXMLString = elPolicies != null ? elPolicies.makeXML(null, true, false, false) : null;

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
