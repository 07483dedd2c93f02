package com.norbevia.cm.plugin.cm.upgrade.bering;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Allow for the renaming of predefined role names. The display value of each
 * predefined role is checked and updated if necessary.
 */
public class RenameRoles implements CMUpgradePlugin
{
	/**
	 * Built lazily by getInitMsgCode; subclasses override that method and may fill this same field
	 * with their own mapping.
	 */
	protected HashMap<String, String> msgCodeMap_;

	/**
	 * @see CMUpgradePlugin#initialize
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
	{
	}

	/**
	 * @see CMUpgradePlugin#terminate
	 */
	public void terminate() throws Exception
	{
	}

	/**
	 * @see CMUpgradePlugin#upgrade
	 */
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		String errorMessage = null;

		if (data == null)
		{
			return null;
		}

		// the XML for the current predefined role display name(s)
		String nameXML = null;

		try
		{
			// Check if the name is in the list of names known to us
			nameXML = (String) data.getPropertyValue("name");
			if (nameXML == null || nameXML.length() == 0)
			{
				return null;
			}

			// the message key for the initText
			String initMsgCode = null;

			// the roote element of the name XML
			XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(nameXML);
			if (rootEl != null)
			{
				XMLElement namesEl = rootEl.getChild(0);
				if (namesEl != null)
				{
					// get the array of names
					XMLElement namesValueEl = namesEl.getOptionalChildWithName("value"); //$NON-NLS-1$
					// Names are scanned in order; only entries whose locale is "en"
					// (case-insensitive) are looked up, and the first English value with a known
					// key wins.
					if (namesValueEl != null && namesValueEl.children_ != null)
					{
						// look for an english name first, if found look up
						// message key, if found stop looping wecan use that key
						Iterator<XMLElement> i = namesValueEl.children_.iterator();
						while (i.hasNext())
						{

							// each name
							XMLElement nameEl = i.next();

							// the value for the name
							XMLElement nameValueEl = nameEl.getOptionalChildWithName("value"); //$NON-NLS-1$

							// the locale for the name
							XMLElement localeEl = nameEl.getOptionalChildWithName("locale"); //$NON-NLS-1$

							// if this name is in English, check if the value
							// (not the displayed name, but the value)
							// is in the list of predefined roles, if we
							// find the predefined keep the msgcode
							// for later and stop looking for the English name
							if (nameValueEl != null && localeEl != null && localeEl.value_ != null && localeEl.value_.equalsIgnoreCase("en")) //$NON-NLS-1$
							{
								// The lookup is on the stored English value and is case-sensitive,
								// so "planning users" would not match "Planning Users".
								initMsgCode = getInitMsgCode(nameValueEl.value_);

								// found the msg code stop
								if (initMsgCode != null)
								{
									break;
								}
							}
						}
					}
				}
			}

			// if there is no initMsgCode then we don't have to do anything else
			if (initMsgCode == null)
			{
				// Returning null means no change and no result for this object, distinct from a
				// status 1 result.
				return null;
			}

			// Use the initMsgCode to udpate the name with the appropriate
			// translated name in every language
			nameXML = UpgradeUtils.updateName(nameXML, initMsgCode);
		}
		catch (CMException e)
		{
			// A failure in parsing or in updateName yields a status 2 result and no data, so the
			// stored name is left as it was.
			errorMessage = e.getMessage();
		}

		CMUpgradeResult result = new CMUpgradeResult();
		if (errorMessage != null)
		{
			result.setMessage(errorMessage);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			if (nameXML != null)
			{
				HashMap<String, String> upgradedData = new HashMap<String, String>();
				upgradedData.put("name", nameXML);
				result.setData(upgradedData);
			}
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;
	}

	/**
	 * get the message key for a given role name
	 * 
	 * @param roleName
	 *            the name we want to find a msg key for
	 */
	protected String getInitMsgCode(String roleName)
	{
		if (msgCodeMap_ == null)
		{
			msgCodeMap_ = new HashMap<String, String>();
			// Keys must match the English display value exactly; adding a role here makes its name
			// be replaced with the translated text for the given key in every language.
			msgCodeMap_.put("Planning Administrators", "cmInitPlanningAdministrators"); //$NON-NLS-1$ //$NON-NLS-2$
			msgCodeMap_.put("Planning Users", "cmInitPlanningUsers"); //$NON-NLS-1$ //$NON-NLS-2$

		}
		return msgCodeMap_.get(roleName);
	}

}
