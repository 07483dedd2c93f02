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
 * Update the Public Content policy Upgrade plug-in. Adds a policy with all
 * actions for PowerPlay Administrators and a read, traverse and execute policy
 * for PowerPlay Users when the policies have none for those groups.
 */
public class UpdatePublicContentPolicy3 implements CMUpgradePlugin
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
		boolean foundPowerPlayUsers = false;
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

			XMLElement elPolicyArray = elPolicies.getChildWithName("value"); //$NON-NLS-1$
			if (elPolicyArray == null || elPolicyArray.children_ == null)
			{
				// Problem with data.
				// Do nothing.

				return null;
			}

			// Set the default policies for administrators (full control) and
			// users (read, traverse, execute)
			
			String[] adminActions = CMConstants.ALL_ACTIONS;
			// Users get read, traverse and execute, while administrators get every action in
			// CMConstants.ALL_ACTIONS.
			String[] userActions = new String[] { "read", "traverse", "execute" };  //$NON-NLS-1$ //$NON-NLS-2$

			// look for existing policies for the PowerPlay groups
			for (Iterator<XMLElement> it = elPolicyArray.children_.iterator(); it.hasNext();)
			{
				XMLElement policy = it.next();
				if (policy != null && policy.children_ != null)
				{
					XMLElement elSecurityObj = policy.getChildWithName("securityObject"); //$NON-NLS-1$
					String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value"); //$NON-NLS-1$ //$NON-NLS-2$

					// Policies without a search path are skipped, so they never count as either
					// group.
					if (searchPath == null)
					{
						continue;
					}

					// Checked before the users test, so a path containing both substrings counts
					// only as administrators and a users policy would still be added.
					if (searchPath.indexOf("PowerPlay Administrators") != -1) //$NON-NLS-1$
					{
						foundPowerPlayAdmin = true;
					}
					else if (searchPath.indexOf("PowerPlay Users") != -1) //$NON-NLS-1$
					{
						foundPowerPlayUsers = true;
					}
				}
			}

			// Add policies for the new default groups

			if (!foundPowerPlayAdmin)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":PowerPlay Administrators\")", adminActions ); //$NON-NLS-1$
			}

			if (!foundPowerPlayUsers)
			{
				// Each group is added independently; if only the administrators policy exists,
				// only the users one is appended.
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":PowerPlay Users\")", userActions); //$NON-NLS-1$
			}
		}
		catch (CMException e)
		{
			errorMessage = e.getMessage();
		}

		// If we actually found everything nothing more needs to be done and we should return.

		if (foundPowerPlayUsers && foundPowerPlayAdmin)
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
