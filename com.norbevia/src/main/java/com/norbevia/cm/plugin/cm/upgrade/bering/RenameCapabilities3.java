package com.norbevia.cm.plugin.cm.upgrade.bering;

import com.norbevia.cm.plugin.cm.upgrade.utils.RenameCapabilities;

import java.util.HashMap;

/**
 * Allow for the renaming of predefined capability names. The display value of
 * each predefined capability is checked and updated if necessary.
 */
public class RenameCapabilities3 extends RenameCapabilities
{
	/** get the message key for a given capability name */
	@Override
	protected String getInitMsgCode(String userCapability)
	{
		// The map is built lazily on first use and reuses the msgCodeMap_ field inherited from the
		// parent class; only one capability name is mapped, and unmapped names yield null.
		if (msgCodeMap_ == null)
		{
			msgCodeMap_ = new HashMap<String, String>();
			msgCodeMap_.put("canUsePlanningAdministration", "cmInitPlanningAdministrationTool"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return msgCodeMap_.get(userCapability);
	}

}
