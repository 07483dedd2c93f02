/*
 * Runs a fixed content-store upgrade script that adds dashboard capabilities, skipping data marked
 * as coming from a deployment. An exception from the script becomes an error result carrying its
 * message. On success the result is built from an empty data map.
 */
package com.norbevia.cm.plugin.cm.upgrade.caspian;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.dbstore.CMDbStoreUpgrade;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.Collections;

public class AddDashboardCapabilities2 implements CMUpgradePlugin {

    public static final String SCRIPT_ADD_DASHBOARD_CAPS = "CMUpgradeScript_capabilities_51.xml";
   
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        
        //skip if data is from a deployment
        if(CMDataUpgradeUtils.getIsFromDeployment(data)){
            // Returning null yields no result at all for deployment data, rather than a
            // not-required status.
            return null;
        }
        
        CMUpgradeResult result = null;

        try {
        	 CMDbStoreUpgrade.RunCMUpgradeScript(SCRIPT_ADD_DASHBOARD_CAPS);
             // The empty map means no property values are returned for this object.
             result = CMUpgradeResultFactory.createSuccessUpgradeResult(Collections.EMPTY_MAP);
        } catch (Exception e) {
            // Catching Exception turns runtime failures into an error result too, so they do not
            // propagate to the caller.
            result = CMUpgradeResultFactory.createErrorUpgradeResult(e.getMessage());
        }
        
        return result;
    }

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
    }

    public void terminate() throws Exception {
    }
}
