/*
 * Base for upgrade plugins that rewrite an object's displaySequence property. upgrade reads name,
 * displaySequence and the searchPath value from the upgrade data and asks the subclass's
 * upgradeToNewValue for a new sequence. If one comes back, it is written into the value child of
 * the displaySequence XML and returned as result data. The outcome is upgraded, not upgraded with
 * an error message, or not required, and the next action is always continue. getPropertyValue and
 * isMatched are helpers for subclasses; initialize and terminate have empty bodies.
 */
package com.norbevia.cm.plugin.cps.upgrade;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BaseUpgradeCogadminTabSequence implements
		CMUpgradePlugin {
	
	private static Pattern SP_PATTERN = Pattern.compile("portalPackage.*/pageletFolder.*/pageletFolder.*/pageletFolder");
	
	@Override
	public void initialize(CMPluginDescriptor descriptor, ICCLConfiguration config) 
	throws Exception {
	}

	@Override
	public void terminate() throws Exception {
	}

	/**
	 * Returns the new sequence value for the object at searchPath, or null when nothing changes;
	 * searchPath is the extracted value text, while name and displaySequence are passed as the raw
	 * property strings.
	 */
	protected abstract String upgradeToNewValue(String searchPath, String name, String displaySequence) throws CMException;
	/**
	 * Upgrades Norbevia Places Cogadmin tab sequence.
	 * The method returns null if no upgrade data is given.   
	 */
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData upgradeData) throws Exception {
		if(upgradeData == null) {
			return null;
		}
		boolean doUpgrade = false;
		Map<String,String> resultData = null;
		String errorMessage = null;
		// Any Throwable, including one from the subclass, is caught so it becomes a not-upgraded
		// result with an error message instead of propagating to the caller.
		try {
			String name = (String)upgradeData.getPropertyValue("name");
			String displaySequence = (String)upgradeData.getPropertyValue("displaySequence");
			String spValue = getPropertyValue(upgradeData, "searchPath");
			
			String newSequence = upgradeToNewValue(spValue, name, displaySequence);
			// A null new sequence leaves doUpgrade false, which gives not-required unless an error
			// was recorded.
			if(newSequence != null) {
				XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(displaySequence);
				if(rootEl != null) {
					XMLElement el = rootEl.getChild(0);
					if(el != null) {
						XMLElement valueEl = el.getOptionalChildWithName("value");
						// If the XML has no root, first child or value child, nothing is written
						// and the result is not-required.
						if(valueEl != null) {
							valueEl.value_ = newSequence;
							// Only the property element is re-serialised, so resultData holds the
							// whole displaySequence property XML with the new value in place.
							displaySequence = el.makeXML("", true, false, false);
							resultData = new HashMap<String,String>();
							resultData.put("displaySequence", displaySequence);
							doUpgrade = true;
						}
					}
				}
			}
		}
		catch(Throwable e) {
			// Some exceptions carry no message, so toString supplies at least the class name.
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// create result object
		CMUpgradeResult upgradeResult = new CMUpgradeResult();
		// doUpgrade is set only as the last step of the try block, so it and errorMessage are
		// never both set.
		if(doUpgrade) {
			upgradeResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
			upgradeResult.setData(resultData);
		}
		else if(errorMessage != null) {
			upgradeResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
			ArrayList<CMUpgradeMessage> messages = new ArrayList<CMUpgradeMessage>();
			messages.add(new CMUpgradeMessage(errorMessage, CMUpgradeConstants.SEVERITY_ERROR));
			upgradeResult.setMessages(messages);
		}
		else {
			upgradeResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
		}
		upgradeResult.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		return upgradeResult;
	}
	
	/**
	 * Parses a property holding XML such as a searchPath element with a value child and returns
	 * that value's text; a null or empty property, or no value child, gives null.
	 */
	protected String getPropertyValue(CMUpgradeData upgradeData, String propName) 
	throws Exception {
		String result = null;
		String propXML = (String)upgradeData.getPropertyValue(propName);
		if(propXML != null && propXML.length() > 0) {
			XMLDocParser parser = new XMLDocParser();
			XMLElement propEl = parser.readXMLFragment(propXML).getRootXMLElement().getChildWithName(propName);
			XMLElement valueEl = propEl.getOptionalChildWithName("value");
			if(valueEl != null) {
				result = valueEl.value_;
			}
		}
		return result;
	}
	
	/**
	 * True when any entry under the property's value element has value text exactly equal to
	 * nameToMatch, compared case-sensitively; a missing root, first child or value list gives
	 * false.
	 */
	protected boolean isMatched(String nameToMatch, String nameXML) throws CMException {
		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(nameXML);
		if(rootEl != null) {
			XMLElement el = rootEl.getChild(0);
			if(el != null) {
				XMLElement valueEl = el.getOptionalChildWithName("value");
				if(valueEl != null && valueEl.children_ != null) {
					Iterator<XMLElement> iter = valueEl.children_.iterator();
					while(iter.hasNext()) {
						XMLElement nameEl = iter.next();
						XMLElement childValueEl = nameEl.getOptionalChildWithName("value");
						if(childValueEl != null && childValueEl.value_ != null) {
							if(nameToMatch.equals(childValueEl.value_)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
