/*
 * Ensures the policies property holds an entry for each of eight groups, adding any missing group
 * with either the full action set or read, traverse and execute. upgrade parses the policies XML,
 * scans each policy item's securityObject search path, and sets a found flag per group by
 * substring match. It then appends an entry through CMDataUpgradeUtils.addPolicyToPolicyArray for
 * every group whose flag is still false. The appended entries live in the same element tree, so
 * serializing elPolicies afterward carries them into the result. When all eight groups are already
 * present, upgrade returns null and the property is left as it was.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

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

public class UpdatePublicContentPolicy implements CMUpgradePlugin {

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
		throws Exception {}
	
	public void terminate() throws Exception {}

	/*
	 * Add the following new permissions to the policies property
	 * CAMID(":Metrics Administrators")
	 * CAMID(":Planning Administrators")
	 * CAMID(":Planning Users")
	 * CAMID(":Controller Administrators")
	 * CAMID(":Controller Users")
	 * CAMID(":Metrics Authors")
	 * CAMID(":Metrics Users")
	 * CAMID(":Analysis Users")
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
		if (data == null)
		{
			return null;
		}
		
		String errorMessage = null;
		XMLElement elPolicies = null;
		// One flag per group; a flag is set when any policy's search path contains that group's
		// name.
		boolean foundMetricsAdmin		= false;
		boolean foundPlanningAdmin		= false;
		boolean foundPlanningUsers		= false;
		boolean foundControllerAdmin	= false;
		boolean foundControllerUsers	= false;
		boolean foundMetricsAuthors 	= false;
		boolean foundMetricsUsers 		= false;
		boolean foundAnalysisUsers 		= false;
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
			// Each null return up to the array check yields no result, so the property is left as
			// it was.
			if (policiesRootXML == null) return null;
			
			elPolicies = policiesRootXML.getChild(0);
			if (elPolicies == null) return null;
			
			XMLElement elPolicyArray = elPolicies.getChildWithName("value");
			
			// no policies, return null
			if (elPolicyArray == null || elPolicyArray.children_ == null)
				return null;
			
			// Administrator groups receive every action in CMConstants.ALL_ACTIONS, while user
			// groups get only the three listed here.
			String[] adminActions =															CMConstants.ALL_ACTIONS;
			String[] userActions =															{"read", "traverse", "execute"};
			
			//go through the permissions list, check if the new permission exists
			//<item dt="item">
			Iterator<XMLElement> it = elPolicyArray.children_.iterator();
			while (it.hasNext())
			{
				// Null items and items without children are passed over.
				XMLElement policy = it.next();
				if (policy != null && policy.children_ != null)
				{
					XMLElement elSecurityObj = policy.getChildWithName("securityObject");
					// The search path is the value text of the searchPath child inside
					// securityObject; policies without one are skipped.
					String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value");
					if (searchPath == null)
						continue;
					// Each continue stops at the first matching name, so one policy sets at most
					// one flag; for example, a path containing "Planning Users" sets only
					// foundPlanningUsers.
					if (searchPath.indexOf("Metrics Administrators") != -1)
					{
						foundMetricsAdmin = true;
						continue;
					}
					if (searchPath.indexOf("Planning Administrators") != -1)
					{
						foundPlanningAdmin = true;
						continue;
					}					
					if (searchPath.indexOf("Planning Users") != -1)
					{
						foundPlanningUsers = true;
						continue;
					}
					if (searchPath.indexOf("Controller Administrators") != -1)
					{
						foundControllerAdmin = true;
						continue;
					}					
					if (searchPath.indexOf("Controller Users") != -1)
					{
						foundControllerUsers = true;
						continue;
					}				
					if (searchPath.indexOf("Metrics Authors") != -1)
					{
						foundMetricsAuthors = true;
						continue;
					}					
					if (searchPath.indexOf("Metrics Users") != -1)
					{
						foundMetricsUsers = true;
						continue;
					}	
					if (searchPath.indexOf("Analysis Users") != -1)
					{
						foundAnalysisUsers = true;
						continue;
					}										
				}// if policy
			}//while
			// Missing groups are appended in a fixed order; for example, if only Planning Users
			// and Analysis Users were found, six entries are added.
			if (!foundMetricsAdmin)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Metrics Administrators\")", adminActions);
			}	
			if (!foundPlanningAdmin)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Planning Administrators\")", adminActions);
			}	
			if (!foundPlanningUsers)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Planning Users\")", userActions);
			}			
			if (!foundControllerAdmin)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Controller Administrators\")", adminActions);
			}	
			if (!foundControllerUsers)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Controller Users\")", userActions);
			}			
			if (!foundMetricsAuthors)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Metrics Authors\")", userActions);
			}	
			if (!foundMetricsUsers)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Metrics Users\")", userActions);
			}
			if (!foundAnalysisUsers)
			{
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Analysis Users\")", userActions);
			}						
		}
		catch(CMException e)
		{
			errorMessage = e.getMessage();
		}
		if (foundMetricsAdmin && foundPlanningAdmin && foundPlanningUsers &&
			foundControllerAdmin && foundControllerUsers &&
			foundMetricsAuthors && foundMetricsUsers && foundAnalysisUsers)
		{
			return null;
		}
		// convert the policies XML element to XML string
		String newPoliciesXMLString = elPolicies != null ? elPolicies.makeXML(null, true, false, false) : null;
		CMUpgradeResult result = new CMUpgradeResult();
		// A CMException during parsing or scanning yields a not-upgraded result with its message
		// instead of data.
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
		// Both outcomes let the upgrade run continue.
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		
		return result;	
	}

}
