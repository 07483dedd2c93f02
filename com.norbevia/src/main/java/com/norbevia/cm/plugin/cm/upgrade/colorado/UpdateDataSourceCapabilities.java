/*
 * Gives a data source the capabilities property with a single reporting entry. upgrade ignores its
 * input entirely, so every call returns the same upgraded result with next action continue.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;

import java.util.HashMap;

public class UpdateDataSourceCapabilities 
   implements CMUpgradePlugin 
{

	// The dataSource object did not have this capability property.
	// Add it and specify a value of reporting.
	static final public String DEFAULT_CAPABILITIES_VALUE = 
        "<capabilities xsi:type=\"cm:anyURIArrayProp\">\n" +
	    "   <value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xs:string[1]\">\n" +
	    "       <item xsi:type=\"xsd:string\">http://developer.norbevia.com/ceba/constants/dataSourceCapabilityEnum#reporting</item>\n" +
	    "   </value>\n" +
	    "</capabilities>";
	/**
	 * Key under which the default capabilities XML is placed in the result data.
	 */
	static final public String CAPABILITIES_PROPNAME = "capabilities";
	
	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) {
		// No-op
	}

	@Override
	public void terminate() {
		// No-op
	}

	/**
	 * Never returns null and never throws, even when data is null.
	 */
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) {
		// A new map is built on each call, so no two results share their data.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(CAPABILITIES_PROPNAME, DEFAULT_CAPABILITIES_VALUE);

		CMUpgradeResult result = new CMUpgradeResult();
		result.setData(map);
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);

		return result;
	}   
	
}
