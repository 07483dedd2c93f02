/*
 * Tells the import to skip any launchable from a deployment import whose "launchableType" contains
 * the EV content type. Every other object gets null, which means no action.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado.midmarket;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.util.CMDataUpgradeUtils;

/*
 * Skips EV launchables on deployment imports.
 */
public class FilterLaunchable implements CMUpgradePlugin 
{
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception 
    {

    }

    public void terminate() throws Exception 
    {

    }

    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
    {
        if (!CMDataUpgradeUtils.getIsFromDeployment(data)) 
            return null; // only apply this upgrade to deployment imports

        CMUpgradeResult result = null;
        String launchableType = (String) data.getPropertyValue("launchableType");
        // This is a substring test, so any type string that merely contains the EV content type,
        // for example with extra parameters, is skipped as well.
        if (launchableType != null && launchableType.indexOf("application/vnd.ibm.norbevia.ev") != -1) 
        {
            result = new CMUpgradeResult();
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_SKIP_IMPORT);
        }
        // No data map is set, because the object is dropped rather than rewritten.
        return result;
    }

}
