/*
 * Re-serializes the dataBlocks and options properties of an object, each independently. Each
 * present, non-empty property is parsed as a fragment with its own XMLDocParser. dataBlocks is
 * rebuilt from the children of the parsed root, and options from the options element under that
 * root. Only properties that produced output are put in the result data.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;

import java.util.HashMap;

public class UpgradePowerPlayCubes implements CMUpgradePlugin 
{
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
		throws Exception {}
	
	public void terminate() throws Exception {}

	/* Upgrades the dataBlocks and options properties of PowerPlay Cubes 
	 * by re-serializing their XML fragments.
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		String errorMessage = null;

		if (data == null) return null;

		String upgradedDataBlocks = null;
		String upgradedOptions = null;
		XMLDocParser parser = null;
		
		try
		{
			String dataBlocks = (String)data.getPropertyValue("dataBlocks");
			if (dataBlocks != null && dataBlocks.length() > 0)
			{
				parser = new XMLDocParser();
				XMLElement dataBlocksItemsEl = parser.readXMLFragment(dataBlocks).getRootXMLElement();
				
				// With no children, upgradedDataBlocks stays null, so dataBlocks is left out of
				// the data.
				if (dataBlocksItemsEl != null && dataBlocksItemsEl.children_ != null && dataBlocksItemsEl.children_.size() > 0)
				{
					// Construct the new dataBlocks out of the children of dataBlocksItemsEl,
					// so that the wrapping root tag is not written again.
					upgradedDataBlocks = "";
					for (int i = 0; i < dataBlocksItemsEl.children_.size(); i++)
					{
						// Children are concatenated with no separator; for example, a root holding
						// two elements yields their two serializations joined end to end.
						upgradedDataBlocks += dataBlocksItemsEl.getChild(i).makeXML(null, true, false);
					}
				}
			}
			
			String options = (String)data.getPropertyValue("options");
			if(options != null && options.length() > 0)
			{
				parser = new XMLDocParser();
				XMLElement rootEl = parser.readXMLFragment(options).getRootXMLElement();
				
				if (rootEl != null)
				{
					// Get the <options> tag from the root element.
					XMLElement optionsEl = rootEl.getChildWithName("options");
					upgradedOptions = optionsEl.makeXML(null, true, false);
				}				
			}
		}
		catch(Exception e)
		{
			// Falls back to toString when the message is null, so errorMessage is non-null and the
			// failure is reported rather than read as success.
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		CMUpgradeResult result = new CMUpgradeResult();
		// An exception in options after dataBlocks succeeded still discards the rebuilt
		// dataBlocks, since no data is set on this branch.
		if(errorMessage != null)
		{
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			if(upgradedDataBlocks != null || upgradedOptions != null)
			{
				HashMap<String,String> upgradedData = new HashMap<String,String>();
				if(upgradedDataBlocks != null) upgradedData.put("dataBlocks", upgradedDataBlocks);
				if(upgradedOptions != null) upgradedData.put("options", upgradedOptions);
				result.setData(upgradedData);
			}
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;
	}
}
