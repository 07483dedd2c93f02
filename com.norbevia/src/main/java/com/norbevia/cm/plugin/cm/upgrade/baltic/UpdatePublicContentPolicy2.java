/*
 * Ensures the policies property contains an entry for the Data Manager Authors group, adding one
 * with read, traverse and execute when none exists. upgrade parses the policies XML and checks
 * each policy item's securityObject search path for the group name. If the group is absent, it
 * appends a new entry into the same element tree and serializes the policies element as upgrade
 * data. When the group is already present, upgrade returns null and the property stays unchanged.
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

public class UpdatePublicContentPolicy2 implements CMUpgradePlugin {

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
		throws Exception {}
	
	public void terminate() throws Exception {}

	/*
	 * Add the following permission to the policies property
	 * CAMID(":Data Manager Authors")
	 * default set of permission for this new group is read/traverse/execute
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
		if (data == null)
		{
			return null;
		}
		
		String errorMessage = null;
		XMLElement elPolicies = null;
		// Set when any policy's search path contains the group name; it decides both whether an
		// entry is added and whether a result is returned.
		boolean foundDataManagerAuthors	= false;

		try
		{
			String policiesXMLString = (String)data.getPropertyValue("policies");
			if (policiesXMLString == null || policiesXMLString.length() == 0)
				return null;
				
			// Convert the policies property value (XML string) to XML element.
			// policiesRootXML --> <policies dt="array">
			// elPolicies --> <policies dt="array">
			// elPolicyArray --> <value dt="array">
			XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);
			// Each null return up to the array check means no result, leaving the property as it
			// was.
			if (policiesRootXML == null) return null;
			
			elPolicies = policiesRootXML.getChild(0);
			if (elPolicies == null) return null;
			
			XMLElement elPolicyArray = elPolicies.getChildWithName("value");
			
			// no policies, return null
			if (elPolicyArray == null || elPolicyArray.children_ == null)
				return null;
			
			String[] userActions =															{"read", "traverse", "execute"};
			
			//go through the permissions list, check if the new permission exists
			//<item dt="item">
			Iterator<XMLElement> it = elPolicyArray.children_.iterator();
			while (it.hasNext())
			{
				XMLElement policy = it.next();
				if (policy != null && policy.children_ != null)
				{
					XMLElement elSecurityObj = policy.getChildWithName("securityObject");
					// Reads the value text of the searchPath child inside securityObject; policies
					// without one are skipped.
					String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value");
					if (searchPath == null)
						continue;
					// This is a substring match, so any search path holding the group name counts,
					// whatever surrounds it.
					if (searchPath.indexOf("Data Manager Authors") != -1)
					{
						foundDataManagerAuthors = true;
						continue;
					}															
				}// if policy
			}//while
			if (!foundDataManagerAuthors)
			{
				// Appended into elPolicyArray, which belongs to elPolicies, so the serialization
				// below includes the new entry.
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Data Manager Authors\")", userActions);
			}			
		}
		catch(CMException e)
		{
			errorMessage = e.getMessage();
		}
		if (foundDataManagerAuthors)
		{
			return null;
		}
		// convert the policies XML element to XML string
		String newPoliciesXMLString = elPolicies != null ? elPolicies.makeXML(null, true, false, false) : null;
		CMUpgradeResult result = new CMUpgradeResult();
		// A CMException from parsing or scanning gives a not-upgraded result with its message.
		if(errorMessage != null)
		{
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			if(newPoliciesXMLString != null)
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
