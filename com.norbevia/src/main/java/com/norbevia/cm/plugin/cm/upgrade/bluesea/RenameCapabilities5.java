/*
 * Supplies the message code for a renamed capability by filling the inherited map on first lookup;
 * unmapped capability names return null.
 */
package com.norbevia.cm.plugin.cm.upgrade.bluesea;

import com.norbevia.cm.plugin.cm.upgrade.utils.RenameCapabilities;

import java.util.HashMap;

public class RenameCapabilities5 extends RenameCapabilities
{
	@Override
	protected String getInitMsgCode(String userCapability)
	{
		if (msgCodeMap_==null)
		{
			msgCodeMap_ = new HashMap<String, String>();
			msgCodeMap_.put("canUsePowerPlay","cmInitPowerPlay");
		}
		
		return msgCodeMap_.get(userCapability);
	}
}
