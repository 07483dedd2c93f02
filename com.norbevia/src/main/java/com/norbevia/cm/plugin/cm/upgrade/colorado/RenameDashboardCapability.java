/*
 * Maps canUseDashboardViewer to the message code cmInitCanUseDashboardViewer for the inherited
 * rename logic, and runs that logic only for deployment upgrades.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.RenameCapabilities;

public class RenameDashboardCapability extends RenameCapabilities
{
	@Override
	protected String getInitMsgCode(String userCapability) {
		if ("canUseDashboardViewer".equals(userCapability))
			return "cmInitCanUseDashboardViewer";

		// Every other capability gets no code.
		return null;
	}

	@Override
	public CMUpgradeResult upgrade( CMUpgradeData data ) throws Exception
	{
        // only run when upgrading from a deployment
        String deployment = (String) data.getPropertyValue("UPGRADE_FROM");
        // Any other UPGRADE_FROM value, including none, returns null before the parent runs.
        if (!"DEPLOYMENT".equals(deployment))
            return null;
        
        return super.upgrade(data);
	}
}
