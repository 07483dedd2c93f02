/*
 * Removes parameter values whose nested item is flagged nil from the serialized parameters
 * property, and writes the rewritten XML back as upgrade data. upgrade parses the string, takes
 * the value element under the first parsed child, and passes that element's children to
 * upgradeParameters. upgradeParameters calls removeNilParameterValue on each child, and that
 * method either deletes a nil value or recurses through upgradeParameters into the item's
 * subNodes. The boolean that comes back up the recursion decides the outcome: when nothing was
 * removed, upgrade returns null instead of a result.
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
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoveNilParameterValues implements CMUpgradePlugin 
{
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
		throws Exception {}
	
	public void terminate() throws Exception {}

	/* Upgrades nil parameter values of objects in the properties collection.
	 * The search path to the parameter element:
	 *   - parameters property element 
	 *     -> .../value[@dt="array"]/item[@dt="item"]/value[@dt="array"]/item[@dt="item"]
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		String errorMessage = null;

		// A null return means no result at all, which differs from a result marked not upgraded.
		if (data == null) return null;

		String parameters = (String)data.getPropertyValue("parameters");
		if (parameters == null || parameters.length() == 0) return null;

		String upgradedParameters = null;
		try
		{
			XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(parameters);
			if (rootEl != null)
			{
				XMLElement parametersEl = rootEl.getChild(0);
				if (parametersEl != null)
				{
					XMLElement parametersValueEl = parametersEl.getOptionalChildWithName("value");
					if(parametersValueEl != null && parametersValueEl.children_ != null)
					{
						// Returning null here leaves the property untouched when no nil value
						// exists at any depth.
						boolean isUpgraded = upgradeParameters(parametersValueEl.children_);
						if (!isUpgraded) return null;
						
						upgradedParameters = parametersEl.makeXML("", true, false, false);
					}
				}
			}
		}
		catch(CMException e)
		{
			// Only a CMException is turned into a not-upgraded result with its message; any other
			// exception propagates out of upgrade.
			errorMessage = e.getMessage();
		}
		CMUpgradeResult result = new CMUpgradeResult();
		if(errorMessage != null)
		{
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			// Stays null when the XML lacks the expected nesting, which gives an upgraded status
			// with no data.
			if(upgradedParameters != null)
			{
				Map<String,String> upgradedData = new HashMap<String,String>();
				upgradedData.put("parameters", upgradedParameters);
				result.setData(upgradedData);
			}
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;
	}

	private boolean upgradeParameters(List<XMLElement> parameterValues)
	{
		if (parameterValues == null) return false;
		
		boolean upgraded = false;
		Iterator<XMLElement> i = parameterValues.iterator();
		while(i.hasNext())
		{
			XMLElement parameterValueItemEl = i.next();
			
			// Uses |= so that every item is still processed after an earlier one reported a
			// change.
			upgraded |= removeNilParameterValue(parameterValueItemEl);
		}
		
		return upgraded;
	}
	
	private boolean removeNilParameterValue(XMLElement parameterValueItemEl)
	{
		if (parameterValueItemEl == null) return false;

		XMLElement valueEl = parameterValueItemEl.getOptionalChildWithName("value");
		if (valueEl != null)
		{
			XMLElement itemEl = valueEl.getOptionalChildWithNameEvenIfNil("item");
			if (itemEl != null)
			{
				if (itemEl.isNil_)
				{
					// Delete the nil parameter value completely
					parameterValueItemEl.deleteChildWithName("value");
					return true;
				}
				else
				{
					// A non-nil item may hold nested parameters under subNodes, and these go
					// through the same removal, so nil values are found at any depth.
					XMLElement subNodesEl = itemEl.getOptionalChildWithName("subNodes");
					if (subNodesEl != null && subNodesEl.children_ != null)
					{
						return upgradeParameters(subNodesEl.children_);
					}
				}
			}
		}
		return false;
	}
}
