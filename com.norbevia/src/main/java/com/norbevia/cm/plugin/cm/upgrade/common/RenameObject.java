/*
 * Rewrites the name property of objects from a localization id, optionally only for objects whose
 * name XML contains a configured old name. initialize builds the match text and reads newNameId;
 * upgrade applies UpgradeUtils.updateName and returns the new XML, or returns an error result if
 * anything throws.
 */
package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;

import java.util.HashMap;

public class RenameObject implements CMUpgradePlugin {

	private String oldName;
	private String newNameId;

	/**
	 * Performs the object rename
	 */
	public CMUpgradeResult upgrade(CMUpgradeData cmupgradedata) throws Exception {
		if (cmupgradedata == null) return null;
		try {
        	String nameXML = (String) cmupgradedata.getPropertyValue("name");
        	// With no oldName configured, every object is renamed. Otherwise the name XML must
        	// contain the wrapped text, so oldName Admin matches <value>Admin</value> but not
        	// <value>Administrators</value>.
        	if (oldName != null && !nameXML.contains(oldName)) {
        		return CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        	}
        	nameXML = UpgradeUtils.updateName(nameXML, newNameId);
        	HashMap<String, String> upgradedData = new HashMap<String, String>();
        	upgradedData.put("name", nameXML);  
        	return CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
	    } catch (Exception e) {
	        return CMUpgradeResultFactory.createErrorUpgradeResult(e.getMessage());
	    }
	}

	public void terminate() throws Exception {
	}
	
	/**
	 * Initialize with object rename parameters
	 * 
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
		String param = desc.getParameters().get("oldName");
		if (param != null && param.length() != 0) {
			// Wrapping in '>' and '<' makes the match cover a whole element text rather than any
			// substring. An empty or missing parameter leaves oldName null.
			oldName = '>' + param + '<';
		}
		newNameId = desc.getParameter("newNameId");
	}
	
}
