/*
 * Replaces the name of an object whose name XML contains Express Authors with the code
 * cmInitExpressAuthors, and returns the new name as an upgraded result. In every other case it
 * returns null.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;

import java.util.Hashtable;
import java.util.Map;

public class RenameExpressAuthors implements CMUpgradePlugin
{
	private static String NAME = "Express Authors";
	
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		if (data == null)
			return null;
		
		String nameXML = (String)data.getPropertyValue("name");
		// The check is a plain substring test on the raw XML, so a name that holds Express Authors
		// inside longer text also matches.
		if (nameXML != null && nameXML.contains(NAME))
		{
			nameXML = UpgradeUtils.updateName(nameXML, "cmInitExpressAuthors");
			// A null from updateName is passed on as null rather than as an error result.
			if (nameXML == null)
				return null;
			
			CMUpgradeResult result = new CMUpgradeResult();
			Map<String,String> update = new Hashtable<String,String>();
			
			result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
			result.setData(update);
			
			update.put("name", nameXML);
			
			return result;
		}
		return null;
	}

	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception 
	{
		// nothing needs to be done here
	}

	@Override
	public void terminate() throws Exception 
	{
		// nothing needs to be done here
	}
}
