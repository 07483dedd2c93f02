/*
 * Upgrade plugin that, for the userCapability entries canUseAdministrationPortal,
 * canUseNorbeviaViewer, canUseConditionalSubscriptions and canUseScheduling, makes sure the
 * policies property grants traverse and execute to the PowerPlay Administrators group and, except
 * for the administration portal, to PowerPlay Users. upgrade parses both XML properties and scans
 * the existing policy array for those groups by search path. It appends the missing policies in
 * place through CMDataUpgradeUtils, then serializes the changed policies element into the result.
 * Missing or unparseable input, other capabilities, and the case where both groups are already
 * present all return null.
 */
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

public class UpdateSecuredFunctionPolicy implements CMUpgradePlugin
{

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception { return; }

    public void terminate() throws Exception { return; }

    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
    {
	// Missing data, empty strings and XML that cannot be navigated all end in a null return, not
	// in an error result.
	if ( data == null )
	    return null;
	String errorMessage  = null;
	XMLElement elPolicies = null;
	boolean foundPowerPlayAdmin = false;
	boolean foundPowerPlayUsers = false;
	try
	{
	    String userCapabilityXMLString =  (String)data.getPropertyValue("userCapability");
	    String policiesXMLString  =  (String)data.getPropertyValue("policies");
	    if ( userCapabilityXMLString == null || userCapabilityXMLString.length() == 0 ||
		 policiesXMLString == null || policiesXMLString.length() == 0 )
	    {
		return null;
	    }

	    XMLElement userCapabilityRootXML = CMXMLUtils.convertXMLString2XMLElement(userCapabilityXMLString);
	    if ( userCapabilityRootXML == null )
		return null;
	    // The capability name is read from the value child inside the userCapability child of the
	    // parsed root.
	    String userCapability = userCapabilityRootXML.getOptionalValueFromChildWithNameWithinChildWithName("userCapability", "value");
	    if ( userCapability == null ) // we were unable to get the userCapability
		return null;
	    if ( userCapability.equalsIgnoreCase("canUseAdministrationPortal") ||
		 userCapability.equalsIgnoreCase("canUseNorbeviaViewer") ||
		 userCapability.equalsIgnoreCase("canUseConditionalSubscriptions") ||
		 userCapability.equalsIgnoreCase("canUseScheduling") )
	    {
		XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);
		if ( policiesRootXML == null )
		    return null;
		// The parsed root wraps the policies property, so its first child is the property element
		// that is serialized at the end; its value child holds the policy array.
		elPolicies = policiesRootXML.getChild(0);
		if ( elPolicies == null )
		    return null;
		XMLElement elPolicyArray = elPolicies.getChildWithName("value");
		if ( elPolicyArray == null || elPolicyArray.children_ == null )
		    return null;
		// Both groups get the same two permissions.
		String[] actions = new String[]{"traverse", "execute"};
		XMLElement policy;
		for ( Iterator<XMLElement> it = elPolicyArray.children_.iterator(); it.hasNext() ; )
		{
		    policy = it.next();
		    if ( policy == null || policy.children_ == null )
			continue;
		    XMLElement elSecurityObj = policy.getChildWithName("securityObject");
		    String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value");
		    if ( searchPath == null ) // we were unable to get the SearchPath
			continue;
		    // Matching is by substring on the search path, so any path containing the group name
		    // counts; because of the else, a path containing both names only sets the
		    // administrators flag.
		    if ( searchPath.indexOf("PowerPlay Administrators") != -1 ) {
			foundPowerPlayAdmin = true;
		    } 
		    else if ( searchPath.indexOf("PowerPlay Users") != -1 ) {
			foundPowerPlayUsers = true;
		    }
		}
		if ( !foundPowerPlayAdmin ) // add the PowerPlay Administrators group policy
		{
		    CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":PowerPlay Administrators\")", actions);
		}
		// The administration portal capability only ever receives the administrators policy.
		if ( !foundPowerPlayUsers && !userCapability.equalsIgnoreCase("canUseAdministrationPortal") ) // add the PowerPlay Users group policy
		{
		    CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":PowerPlay Users\")", actions);
		}
	    }
	}	
	catch (CMException e)
	{
	    // A CMException from parsing or editing is kept as a message instead of propagating; other
	    // exception types still reach the caller.
	    errorMessage = e.getMessage();
	}
	if ( foundPowerPlayAdmin && foundPowerPlayUsers )
	    return null;
	// elPolicies stays null when the capability was not one of the four, so those entries also
	// return null here.
	if ( elPolicies == null )
	    return null;
	String newPoliciesXMLString = elPolicies.makeXML(null, true, false, false);
	CMUpgradeResult result=new CMUpgradeResult();
	// An error reports NOT_UPGRADED without data; otherwise the modified policies XML goes back
	// under the same policies key.
	if (errorMessage !=null) {
	    result.setMessage(errorMessage);
	    result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
	}
	else
	{
	    if ( newPoliciesXMLString != null )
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
