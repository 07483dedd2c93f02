/*
 * Marks a "userCapability" object for skipping when it is part of a deployment import and its
 * property text contains canUseEV as a whole element value. Other objects, and any data not from a
 * deployment import, get null, which means no action.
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
 * Skips the EV Studio user capability on deployment imports.
 */
public class FilterEVStudioSF implements CMUpgradePlugin 
{
    /**
     * The angle brackets make the match hit only an element whose entire text is canUseEV, so a
     * longer name such as canUseEVX inside the tags does not match.
     */
    private static final String CAN_USE_EV = ">canUseEV<";
    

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

        CMUpgradeResult result= null;
        String userCapability = (String) data.getPropertyValue("userCapability");
        // A null property also falls through to the null result.
        if (userCapability != null && userCapability.indexOf(CAN_USE_EV) != -1) 
        {
            result = new CMUpgradeResult();
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_SKIP_IMPORT);
        }
        // Returns SKIP_IMPORT for a match and null otherwise, so matching objects are dropped
        // rather than rewritten.
        return result;
    }
}
