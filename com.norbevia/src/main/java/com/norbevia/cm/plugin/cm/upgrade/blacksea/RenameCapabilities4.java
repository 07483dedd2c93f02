/*
 * Supplies the message code for a capability, mapping six capability names to cmInit codes through
 * the inherited msgCodeMap_, which this override fills on its first call.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cm.plugin.cm.upgrade.utils.RenameCapabilities;

import java.util.HashMap;

public class RenameCapabilities4 extends RenameCapabilities
{

    protected String getInitMsgCode(String userCapability)
    {
        if ( msgCodeMap_ == null )
        {
            msgCodeMap_ = new HashMap<String, String>();
            msgCodeMap_.put("canUseMetricsManagerAdministration", "cmInitMetricsManagerAdministration");
            msgCodeMap_.put("canUseCapabilitiesTool", "cmInitCapabilitiesTool");
            msgCodeMap_.put("canUseContentStoreTool", "cmInitContentStoreTool");
            msgCodeMap_.put("canUsePortalAdministrationTool", "cmInitPortalAdministrationTool");
            msgCodeMap_.put("canUseServerAdministrationTool", "cmInitServerAdministrationTool");
            msgCodeMap_.put("canUsePlanningAdministration", "cmInitPlanningAdministrationTool");
        }
        // The HashMap lookup is case-sensitive, and any name outside the six keys gives null.
        return msgCodeMap_.get(userCapability);
    }

}
