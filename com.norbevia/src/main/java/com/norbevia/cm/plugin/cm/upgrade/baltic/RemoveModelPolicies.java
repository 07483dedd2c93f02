/*
 * Upgrade plugin that drops the policies property. When a policies value is present, it returns an
 * upgraded result that maps policies to null and continues; otherwise it returns null and gives no
 * result.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;

import java.util.HashMap;
import java.util.Map;

public class RemoveModelPolicies implements CMUpgradePlugin {
    public void initialize(CMPluginDescriptor pluginDescriptor, ICCLConfiguration configApi) throws Exception {
    }

    public void terminate() throws Exception {
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData values) throws Exception {
    
        // No result is produced when there is no policies value to remove, so such objects are not
        // marked as upgraded.
        if (values == null || values.getPropertyValue("policies") == null) {
        	return null;
        }

        CMUpgradeResult result;

        /* Remove policies property. */
        result = new CMUpgradeResult();
        Map<String, String> upgradedData = new HashMap<String, String>();
        // Mapping policies to null is how this result removes the property.
        upgradedData.put("policies", null);
        result.setData(upgradedData);
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

        return result;
    }
}
