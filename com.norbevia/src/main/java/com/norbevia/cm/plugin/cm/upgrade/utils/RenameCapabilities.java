package com.norbevia.cm.plugin.cm.upgrade.utils;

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

/**
 * RenameCapabilities
 * This is a CMUpgradePlugin. 
 * It updates the "name" property for the Capability class based on the "userCapability" property.
 * 
 * <p>This is an abstract class and the subclass must implements abstract method
 * <ul>
 * <li>String getInitMsgCode(String userCapabilityValue)</li>
 * </ul>
 *
 */
public abstract class RenameCapabilities implements CMUpgradePlugin {
	
	protected HashMap<String, String> msgCodeMap_;

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception{

	}

	public void terminate() throws Exception{
	}
	
	/**
	 * Returns null, meaning no upgrade, for null data, for empty userCapability or name, or when
	 * the subclass maps the capability value to no message code.
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
		
		String errorMessage = null;
		
		if (data == null) {
			return null;
		}
		
		// extract "userCapability" and "name" from properties of object being upgraded 
		String nameXML = null;
		
		try {
			String userCapabilityXML = (String)data.getPropertyValue("userCapability");
			nameXML = (String)data.getPropertyValue("name");
			
			if (userCapabilityXML == null || userCapabilityXML.length() == 0
					|| nameXML == null || nameXML.length() == 0) {
				return null;
			}
			
			String initMsgCode = null;
			// get message code for "userCapability" property
			 XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(userCapabilityXML);
			 if (rootEl != null) {
				 XMLElement userCapabilityEl = rootEl.getChild(0);
				 if (userCapabilityEl != null) {
					 XMLElement userCapabilityValueEl = userCapabilityEl.getOptionalChildWithName("value");
					 if (userCapabilityValueEl != null && userCapabilityValueEl.value_ != null) {
						 initMsgCode = getInitMsgCode(userCapabilityValueEl.value_);
					 }
				 }
			 }
			 if (initMsgCode == null) {
				 return null;
			 }
			// update the "name" property
			 nameXML = UpgradeUtils.updateName(nameXML, initMsgCode);
			
		} catch (CMException e) {
			errorMessage = e.getMessage();
		}
		
		CMUpgradeResult result = new CMUpgradeResult();
		
		if (errorMessage != null) {
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		} else {
			// nameXML cannot be null here once the checks above pass, so success always carries
			// the updated name.
			if (nameXML != null) {
				HashMap<String, String> upgradedData = new HashMap<String, String>();
				upgradedData.put("name", nameXML);
				result.setData(upgradedData);
			}
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		
		return result;
	}
	
	/**
	 * Returns the message code for the capability value, or null to leave the object unchanged.
	 */
	protected abstract String getInitMsgCode(String userCapabilityValue);
}
