package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cm.plugin.cm.upgrade.utils.RenameCapabilities;

import java.util.HashMap;

/**
 * Same as RenameCapabilities1 but only the analysis capability is mapped.
 */
public class RenameCapabilities2 extends RenameCapabilities {
	/* Map between old userCapability names and new system msg codes */
	protected
	String getInitMsgCode(String userCapability)
	{
		if (msgCodeMap_ == null)
		{
			msgCodeMap_ = new HashMap<String,String>();
			msgCodeMap_.put("canUseAnalysisStudio",	"cmInitAnalysisStudio");
		}
		return msgCodeMap_.get(userCapability);
	}
}
