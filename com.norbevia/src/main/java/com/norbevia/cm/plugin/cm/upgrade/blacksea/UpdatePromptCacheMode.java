/*
 * Rewrites the "options" run-option XML by removing the first item named refreshPromptCache. When
 * that item's value was true, it appends a promptCacheMode item with value refresh. upgrade
 * returns null, meaning no change, when data or options is null or when upgradeOptions finds
 * nothing to rewrite. A CMException raised while rewriting becomes a single error message with
 * status NOT_UPGRADED. Otherwise the re-serialized options are returned as upgraded data. Both
 * outcomes set the next action to continue.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdatePromptCacheMode implements CMUpgradePlugin
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.cm.plugin.Interface.CMUpgradePlugin#initialize(com.norbevia.cm
	 * .plugin.Interface.CMPluginDescriptor,
	 * com.norbevia.cclcfgapi.ICCLConfiguration)
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.plugin.Interface.CMUpgradePlugin#terminate()
	 */
	public void terminate() throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.cm.plugin.Interface.CMUpgradePlugin#upgrade(com.norbevia.cm
	 * .plugin.Interface.CMUpgradeData)
	 */
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		String options = null;
		// With no data there is nothing to read, so no result is produced.
		if (data != null)
		{
			// Only execute upgrade function when "options" property is set
			options = (String) data.getPropertyValue("options");
			if (options == null)
				return null;
		}
		else
			return null;
		String upgradedOptions = null;
		CMUpgradeMessage errMessage = null;
		try
		{
			// null from upgradeOptions means the XML lacked the expected structure or had no
			// refreshPromptCache item.
			upgradedOptions = upgradeOptions(options);
			if(upgradedOptions == null)
				return null;
		}
		catch (CMException ex)
		{
			// Only CMException is turned into a message. Any other exception leaves upgrade
			// uncaught.
			errMessage = new CMUpgradeMessage(ex.getMessage(), CMUpgradeConstants.SEVERITY_ERROR);
		}
		CMUpgradeResult result = new CMUpgradeResult();
		// The error result carries messages but no data, so options is left as it was.
		if (errMessage != null)
		{
			List<CMUpgradeMessage> errMessages = new ArrayList<CMUpgradeMessage>();
			errMessages.add(errMessage);
			result.setMessages(errMessages);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			Map<String, String> upgradedData = new HashMap<String, String>();
			if (upgradedOptions != null)
				upgradedData.put("options", upgradedOptions);
			result.setData(upgradedData);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		// Set on both the error and the success result.
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;
	}

	/**
	 * Walks from the converted root to its first child, the options element, and then to that
	 * element's "value" child, which holds the run-option items. It returns null as soon as any
	 * level is missing.
	 */
	private String upgradeOptions(String options) throws CMException
	{
		/*
		 * Removes the refreshPromptCache run option item. If its value was
		 * true, a promptCacheMode run option item with the value refresh
		 * is added in its place.
		 */
		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(options);
		if (rootEl == null)
			return null;
		XMLElement optionsEl = rootEl.getChild(0);
		if (optionsEl == null)
			return null;
		
		XMLElement optionsValueEl = optionsEl.getOptionalChildWithName("value");
		if (optionsValueEl == null)
			return null;
		
		boolean foundRefreshPromptCache = false;
		boolean replaceValue = false;
		List<XMLElement> listOptions = optionsValueEl.getChildren();
		XMLElement itemEl;
		String name;
		int i;
		// Stops at the first refreshPromptCache item, so only one is removed even if duplicates
		// exist.
		for (i=0; i < listOptions.size(); i++)
		{
			itemEl = listOptions.get(i);
			name = itemEl.getOptionalChildValueWithName("name");
			if ((name != null) && (name.equals(NAME_REFRESHPROMPTCACHE)))
			{
				// Remember the old value so we write the new value as the proper equivalent
				replaceValue = itemEl.getOptionalChildBooleanValueWithName("value", false);
				listOptions.remove(i);
				foundRefreshPromptCache = true;
				break;
			}
		}
		// Without a refreshPromptCache item, nothing is serialized and the caller reports no
		// change.
		if (!foundRefreshPromptCache)
			return null;

		// A promptCacheMode entry is only added when refreshPromptCache was true.
		if (replaceValue)
		{
			// Now write a new item, but this one for promptCacheMode
			XMLElement optionItemEl = optionsValueEl.addChild(null, "item", CMSOAPConstants.NS_BIBUS, TYPE_RUN_OPTION_PROMPT_CACHE_MODE);
			optionItemEl.addChild(null, "name", CMSOAPConstants.NS_BIBUS, TYPE_RUN_OPTION_ENUM, NAME_PROMPTCACHEMODE);
			optionItemEl.addChild(null, "value", CMSOAPConstants.NS_BIBUS, TYPE_PROMPTCACHEMODE_ENUM, PROMPTCACHEMODE_REFRESH);
		}

		// Serializes the options element itself, not the wrapping root that came from the string
		// conversion.
		return optionsEl.makeXML("", true, false, false);
	}

	/**
	 * Item names, bibus type names and the enum value used to build the replacement item.
	 */
	private static final String NAME_REFRESHPROMPTCACHE = "refreshPromptCache";
	private static final String NAME_PROMPTCACHEMODE = "promptCacheMode";
	private static final String TYPE_RUN_OPTION_PROMPT_CACHE_MODE = "runOptionPromptCacheMode";
	private static final String TYPE_RUN_OPTION_ENUM = "runOptionEnum";
	private static final String PROMPTCACHEMODE_REFRESH = "refresh";
	private static final String TYPE_PROMPTCACHEMODE_ENUM = "promptCacheModeEnum";

}
