/*
 * Sets an object's displaySequence property from the capability named in its userCapability
 * property. upgrade reads the value text under the first element of the parsed userCapability XML
 * and maps it through getDisplaySequenceValue. It then parses displaySequence, overwrites the text
 * of its value element and serializes that element back. A missing or empty property, or a
 * capability name without a mapping, makes upgrade return null, so nothing is recorded.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;

public class UpdateCapabilitiesDisplaySequence implements CMUpgradePlugin 
{
	/**
	 * Built on the first getDisplaySequenceValue call and reused by later calls on the same
	 * instance.
	 */
	protected HashMap<String, String> msgCodeMap_;
	
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
		throws Exception {}
	
	public void terminate() throws Exception {}

	/* Replaces the displaySequence property value with the value mapped from 
	 * the userCapability property value.
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		String errorMessage = null;
		
		if (data == null) return null;
		
		String dispSeqXML = null;
		try
		{
			String userCapabilityXML = (String)data.getPropertyValue("userCapability");
			dispSeqXML = (String)data.getPropertyValue("displaySequence");
			
			if (userCapabilityXML == null || userCapabilityXML.length() == 0 ||
				dispSeqXML == null || dispSeqXML.length() == 0) return null;

			String dispSeqValue = null;

			// Get the userCapability value
			XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(userCapabilityXML);
			if (rootEl != null)
			{
				XMLElement userCapabilityEl = rootEl.getChild(0);
				if (userCapabilityEl != null)
				{
					XMLElement userCapabilityValueEl = userCapabilityEl.getOptionalChildWithName("value");
					if(userCapabilityValueEl != null && userCapabilityValueEl.value_ != null)
					{
						// Find the display sequence value for the userCapability
						dispSeqValue = getDisplaySequenceValue(userCapabilityValueEl.value_);
					}
				}
			}
			
			// Exits before displaySequence is parsed, so an unmapped capability costs only one
			// parse.
			if (dispSeqValue == null) return null;

			XMLElement dispSeqRootEl = CMXMLUtils.convertXMLString2XMLElement(dispSeqXML);
			if (dispSeqRootEl != null)
			{
				XMLElement dispSeqEl = dispSeqRootEl.getChild(0);
				if (dispSeqEl != null)
				{
					XMLElement dispSeqValueEl = dispSeqEl.getOptionalChildWithName("value");
					if (dispSeqValueEl != null)
					{
						// Replace the old displaySequence value with the one mapped from userCapability
						dispSeqValueEl.value_ = dispSeqValue;
						// When no value element is found, dispSeqXML keeps the original input
						// string, and that string is what gets returned as data.
						dispSeqXML = dispSeqEl.makeXML("", true, false, false);
					}
				}
			}
		}
		catch(CMException e)
		{
			// A CMException from parsing or serializing becomes a not-upgraded result carrying its
			// message.
			errorMessage = e.getMessage();
		}
		CMUpgradeResult result = new CMUpgradeResult();
		
		if(errorMessage != null)
		{
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			// Reaching here means no CMException was thrown, so the property XML from the steps
			// above is stored under displaySequence.
			if(dispSeqXML != null)
			{
				HashMap<String,String> upgradedData = new HashMap<String,String>();
				upgradedData.put("displaySequence", dispSeqXML);
				result.setData(upgradedData);
			}
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		
		return result;		
	}
	
	/* Map between userCapability names and display sequence values */
	protected
	String getDisplaySequenceValue(String userCapability)
	{
		// Values rise in steps of five from "100" to "140" in the listed order. A name that is not
		// listed returns null, which upgrade treats as nothing to do.
		if (msgCodeMap_ == null)
		{
			msgCodeMap_ = new HashMap<String,String>();

			msgCodeMap_.put("canUseNorbeviaViewer",			"100");
			msgCodeMap_.put("canUseQueryStudio",			"105");
			msgCodeMap_.put("canUseAnalysisStudio",			"110");
			msgCodeMap_.put("canUseReportStudio",			"115");
			msgCodeMap_.put("canUseEventStudio",			"120");
			msgCodeMap_.put("canUseMetricStudio",			"125");
			msgCodeMap_.put("canUseScheduling",				"130");
			msgCodeMap_.put("canReceiveDetailedErrors",		"135");
			msgCodeMap_.put("canUseAdministrationPortal",	"140");
		}
		return msgCodeMap_.get(userCapability);
	}
}
