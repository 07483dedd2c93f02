/*
 * Gives the inherited capability-renaming logic a lookup from four old userCapability names to new
 * init message codes. The map is built once into the inherited msgCodeMap_, and names outside the
 * four give null.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cm.plugin.cm.upgrade.utils.RenameCapabilities;

import java.util.HashMap;

public class RenameCapabilities1 extends RenameCapabilities 
{
	/* Map between old userCapability names and new system msg codes */
	protected
	String getInitMsgCode(String userCapability)
	{
		if (msgCodeMap_ == null)
		{
			msgCodeMap_ = new HashMap<String,String>();
			msgCodeMap_.put("canUseNorbeviaViewer",	"cmInitReportViewer");
			msgCodeMap_.put("canUseAnalysisStudio",	"cmInitAnalysisStudio");
			msgCodeMap_.put("canUseEventStudio",	"cmInitAgentStudio");
			msgCodeMap_.put("canUseReportStudio",	"cmInitReportStudio");
		}
		return msgCodeMap_.get(userCapability);
	}
}
