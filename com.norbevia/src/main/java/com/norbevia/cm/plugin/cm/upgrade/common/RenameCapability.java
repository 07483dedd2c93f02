/*
 * Renames the name and description of one capability object during upgrade. initialize reads the
 * old capability value and two optional localization ids from the descriptor parameters, and must
 * run before upgrade, which compares the old value with each object's userCapability value. On a
 * match, each property whose id was supplied is rewritten by UpgradeUtils.updateName and returned
 * in a success result. Other objects get null and are left unchanged.
 */
package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.HashMap;

/**
 * Renames a single capability specified via parameter or during instantiation
 */
public class RenameCapability implements CMUpgradePlugin {
	
    /**
     * Property keys used both to read the current values and as keys in the returned data map.
     */
    private static final String PROP_NAME = "name";
    private static final String PROP_DESCRIPTION = "description";
    
    /**
	 * Old capability name
	 */
	private String capability;
	
	/**
	 * Localization id for new name if it needs changing 
	 */
	private String nameId;
	
    /**
     * Localization id for new description if it needs to be changed 
     */
	private String descriptionId;

	public CMUpgradeResult upgrade(CMUpgradeData cmupgradedata) throws Exception {
		if (cmupgradedata == null) return null;
		try {
        	String userCapabilityVal = CMDataUpgradeUtils.getPropertyValue(cmupgradedata, "userCapability");

        	// Objects whose capability differs from the configured one yield null, so this plugin
        	// makes no change to them.
        	if (!capability.equals(userCapabilityVal)) {
        		return null;
        	}
        	// If neither nameId nor descriptionId was configured, the map stays empty and the
        	// result is still a success with no changed properties.
        	HashMap<String, String> upgradedData = new HashMap<String, String>();
        	if (nameId != null) {
        		String name = (String) cmupgradedata.getPropertyValue(PROP_NAME);
        		name = UpgradeUtils.updateName(name, nameId);
        		upgradedData.put(PROP_NAME, name);
        	}
        	if (descriptionId != null) {
        		String desc = (String) cmupgradedata.getPropertyValue(PROP_DESCRIPTION);
        		desc = UpgradeUtils.updateName(desc, descriptionId);
        		upgradedData.put(PROP_DESCRIPTION, desc);
        	}
            return CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);  	        
	    } catch (Exception e) {
	        return CMUpgradeResultFactory.createErrorUpgradeResult(e.getMessage());
	    }
	}

    /**
     * Empty terminate method
     */
	public void terminate() throws Exception {
	}

	/**
	 * Initialize with capability parameter and localization ids
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
		capability = desc.getParameters().get("capability");
		nameId = desc.getParameter("nameId");
		descriptionId = desc.getParameter("descriptionId");
	}
	
}
