/*
 * Decides, for each object passed to upgrade, whether it is one of a fixed set of search-related
 * content objects and, if so, deletes it from the content store by path. upgrade reads the source
 * kind and path, asks checkForUpgrade for a match, then either deletes the object or, for
 * deployment data, only returns a skip-import status. checkForUpgrade matches on the object class
 * alone for index update tasks, and on class plus the first English name for page folders and
 * portlet producers. An error while checking becomes a not-upgraded result carrying the message,
 * while an error from the delete itself is thrown out of upgrade.
 */
package com.norbevia.cm.plugin.cps.upgrade.titan;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoveGoSearchAdminPortlets implements CMUpgradePlugin {

	/**
	 * Names compared exactly and case-sensitively with the English name taken from the object's
	 * name property.
	 */
	private static final String GO_SEARCH_PAGELET_FOLDER_NAME = "Index Search";
	private static final String GO_SEARCH_PORTLET_PRODUCER_NAME = "IBM Norbevia Go! Search";
	private static final String GO_SEARCH_ADMIN_PORTLET_PRODUCER_NAME = "IBM Norbevia Go! Search Admin";

	@Override
	public void initialize(CMPluginDescriptor descriptor, ICCLConfiguration configuration) throws Exception {
		// This plugin has nothing to initialize.
	}

	@Override
	public void terminate() throws Exception {
		// This plugin has nothing to terminate.
	}

	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {

		// A null input yields no result object at all, not a status.
		if (data == null) {
			return null;
		}

		String upgradeFrom = (String) data.getPropertyValue("UPGRADE_FROM");
		// searchPath arrives wrapped in XML, unlike UPGRADE_FROM, which is read as a plain string.
		String searchPath = getPropertyValue(data, "searchPath");
		CMUpgradeResult result = new CMUpgradeResult();

		String errorMessage = null;
		boolean toUpgrade = false;
		try {
			toUpgrade = checkForUpgrade(data, upgradeFrom);
		} catch (Exception ex) {
			// Some exceptions have no message, so their toString is used to keep the error text
			// non-null.
			errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}

		if (errorMessage != null) {
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
			List<CMUpgradeMessage> messages = new ArrayList<CMUpgradeMessage>();
			messages.add(new CMUpgradeMessage(errorMessage, CMUpgradeConstants.SEVERITY_ERROR));
			result.setMessages(messages);
		} else if (toUpgrade) {
			// Objects coming from a deployment are not deleted here.
			if ("DEPLOYMENT".equals(upgradeFrom)) {
				// The match is still reported, but as a skip-import status, so the object is
				// neither deleted nor imported.
				result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_SKIP_IMPORT);
			}
			else {
				// delete is outside the try above, so a failed delete throws out of upgrade and no
				// result is returned.
				delete(searchPath);
				result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
			}
		} else {
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
		}

		// Every result built here tells the caller to continue, whatever the status.
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		return result;

	}

	/**
	 * The property holds an XML fragment whose root has a child named after the property, with an
	 * optional value child; returns that child's text, or null when the property is missing, empty
	 * or has no value.
	 */
	private String getPropertyValue(CMUpgradeData upgradeData, String propName) throws Exception {
		String propXML = (String) upgradeData.getPropertyValue(propName);
		if (propXML != null && propXML.length() > 0) {
			XMLDocParser parser = new XMLDocParser();
			XMLElement propEl = parser.readXMLFragment(propXML).getRootXMLElement().getChildWithName(propName);
			XMLElement propValueEl = propEl.getOptionalChildWithName("value");
			if(propValueEl!=null){
				return propValueEl.value_;
			}
		}
		return null;
	}

	private void delete(String searchPath) throws Exception {
		String deleteRequest = CMDataUpgradeUtils.buildDelete(searchPath, true);
		String response = ContentManager.getInstance().ExecuteStaticRequest(deleteRequest, false, true);
		// Failure is detected from the response text only: a null response or one containing a
		// SOAP fault element.
		if (response == null || response.indexOf("<SOAP-ENV:Fault") != -1) {
			throw new Exception("Delete failed:\n" + (response != null ? response : ""));
		}
	}

	private boolean checkForUpgrade(CMUpgradeData data, String upgradeFrom) throws Exception {
		boolean found = false;
		String objectClass;

		// Objects read from the database carry objectClass as an XML fragment, other sources as a
		// plain string.
		if ("DB".equals(upgradeFrom)) {
			objectClass = getPropertyValue(data, "objectClass");
		} else {
			objectClass = (String) data.getPropertyValue("objectClass");
		}

		if (objectClass.equals("indexUpdateTask")) {
			found = true;
		} else {
			String nameXML = (String) data.getPropertyValue("name");
			if (nameXML != null && !nameXML.isEmpty()) {
				// The prefix "en" matches locales such as "en" and "en-gb".
				String name = extractNameStartsWithLocalPrefix(nameXML, "en");
	
				if (name != null) {
					if ((objectClass.equals("pageletFolder") && name.equals(GO_SEARCH_PAGELET_FOLDER_NAME))
							|| (objectClass.equals("portletProducer")
									&& (name.equals(GO_SEARCH_PORTLET_PRODUCER_NAME) || name.equals(GO_SEARCH_ADMIN_PORTLET_PRODUCER_NAME)))) {
						found = true;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Walks root, first child, value, then each name entry, and returns the first entry whose
	 * locale starts with the prefix and whose value is non-null; with entries fr then en-gb, the
	 * en-gb value is returned.
	 */
	private String extractNameStartsWithLocalPrefix(String propXML, String locale) throws CMException {
		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(propXML);
		if (rootEl != null) {
			XMLElement propEl = rootEl.getChild(0);
			if (propEl != null) {
				XMLElement propValueEl = propEl.getOptionalChildWithName("value");
				if (propValueEl != null && propValueEl.children_ != null) {
					for (Iterator<XMLElement> i = propValueEl.children_.iterator(); i.hasNext();) {
						XMLElement nameEl = i.next();
						XMLElement nameValueEl = nameEl.getOptionalChildWithName("value");
						XMLElement localeEl = nameEl.getOptionalChildWithName("locale");
						String lang = localeEl.value_;
						if (nameValueEl != null && nameValueEl.value_ != null && lang.startsWith(locale)) {
							return nameValueEl.value_;
						}
					}
				}
			}
		}
		return null;
	}

}
