package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMStringUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Remove the specified capabilities
 *  
 */
public class RemoveCapability implements CMUpgradePlugin {
    /**
     * Capability ids to delete; duplicates in the parameter collapse here.
     */
    HashSet<String> capabilities;

    public RemoveCapability() {
        this.capabilities = new HashSet<String>();
    }

    /**
     * Expected descriptor likes the following.  The descriptor
     * id -> indivitual capability id to be removed
     * 
     *  < capabilities value="TMC Activity Uploading,TMC Administration,TMC Administration,TRANSFORMER,TRANSFORMER"/> 
     */
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        String s = desc.getParameters().get("capabilities");
        ArrayList<String> splitter = CMStringUtils.split(s, ',');
        for (String entry : splitter) {
            // Trimmed so that "A, B" matches "B".
            capabilities.add(entry.trim());
        }
    }

    /**
     * Remove the capabilities
     * 
     * @param cmupgradedata upgrade meta data
     */
    public CMUpgradeResult upgrade(CMUpgradeData cmupgradedata) throws Exception {
        // no capabilities to be removed
        if (capabilities.isEmpty()) {
            // Returning null means this object needs no change.
            return null;
        }
        CMUpgradeResult upResult = null;
        // get the user capability property value
        String userCapabilityVal = CMDataUpgradeUtils.getPropertyValue(cmupgradedata, "userCapability");
        // remove it if it is listed
        if (capabilities.contains(userCapabilityVal)) {
            upResult = new CMUpgradeResult();
            // Status 3 is set on a bare result with no data; it marks an object whose capability
            // is listed for removal.
            upResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_DELETE);
        }
        return upResult;
    }
    
    public void terminate() throws Exception {
        return;
    }
}
