package com.norbevia.cm.plugin.cm.upgrade.heliosr5;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.HashMap;

/**
 * Upgrade plugin that gives the System Administrators role a profile rank of 1000 when it has none
 * or has zero.
 */
public class SetSysAdminProfileRank implements CMUpgradePlugin 
{

	private static final String PROFILE_RANK = "profileRank";
	private static final String DEFAULT_VALUE = "<profileRank xsi:type=\"cm:intProp\"><value xsi:type=\"xsd:int\">1000</value></profileRank>";
	
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
	{
		String path = CMDataUpgradeUtils.getPropertyValue(data, "searchPath");
		// Only the System Administrators role is touched; any other object gets a null result,
		// meaning no upgrade.
		if (!"CAMID(\"::System Administrators\")".equals(path))
		{
			// this should not happen, but if it does then just return no upgrade
			return null;
		}
		
		String value = CMDataUpgradeUtils.getPropertyValue(data, PROFILE_RANK);
		// A null or "0" rank counts as unset; any other value, including negative ones, is left
		// alone.
		if (value != null && !"0".equals(value))
		{
			// if 'profileRank' is already set to something then there is no 
			// need to upgrade and just return null
			return null;
		}
		
		HashMap<String, String> upgradedData = new HashMap<String, String>();
		upgradedData.put(PROFILE_RANK, DEFAULT_VALUE);
		
		return CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
	}

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception{}
	public void terminate() throws Exception{}
}
