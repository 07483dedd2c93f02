/*
 * Ensures a group's members property includes the role whose CAMID search path is built from the
 * English text of one message. upgrade first loads every localized form of that message and
 * reports no upgrade needed when any of them already appears in the members XML. Otherwise it
 * parses the XML, or builds an empty baseClassArrayProp when there is none, makes sure a
 * SOAP-encoded value array exists, appends one role item and returns the rewritten members XML as
 * the upgraded data.
 */
package com.norbevia.cm.plugin.cm.upgrade.heliosr9;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AddSysAdminMember implements CMUpgradePlugin
{
	private static String PROP_MEMBERS = "members";
	
	private static final String msgId = "cmInitAnalyticsAdministrators";
	/**
	 * Filled by loadRoleNames on every upgrade call and never cleared; earlier entries stay, which
	 * doesn't change foundRole's any-match answer.
	 */
	ArrayList<String> roleNames = new ArrayList<String>();
	
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {}
	public void terminate() throws Exception {}

	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
	{
		loadRoleNames();
		
		String membersXML = (String)data.getPropertyValue(PROP_MEMBERS);
		// A null members property skips the check and falls through to building a new members
		// element.
		if ((membersXML != null) && (foundRole(membersXML)))
		{
			return CMUpgradeResultFactory.createUpgradeNotRequiredResult();
		}
		
	
		XMLElement memberRootXML = CMXMLUtils.convertXMLString2XMLElement(membersXML);
		// The parsed root wraps the property; its first child is the members element itself.
		XMLElement elMembers = (memberRootXML == null) ? null : memberRootXML.getChild(0);
		if (elMembers == null)
		{
			elMembers = new XMLElement(PROP_MEMBERS, CMSOAPConstants.NS_BIBUS, "baseClassArrayProp");
		}
		XMLElement membersArray = elMembers.getOptionalChildWithName("value");
		if (membersArray == null)
		{
			membersArray = elMembers.addChild(null, "value", CMSOAPConstants.NS_SOAP_ENC, "Array");
		}
		
		addMember(membersArray);
		String newMembers = elMembers.makeXML(null, true, false, false);
		
		HashMap<String, String> upgradedData = new HashMap<String, String>();
		upgradedData.put(PROP_MEMBERS, newMembers);
		return CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
	}
	
	private void loadRoleNames() throws CMException {
		CMLocalizedStringArray mls = CMLocaleUtils.getLocalizedStringsForMessageID(msgId);
		
		for (int i = 0; i < mls.getSize(); i++) {
			roleNames.add(mls.get(i).getValue()); 
		}
	}
	
	/**
	 * For a message text of "X" this returns CAMID(":X"), always using the English text rather
	 * than the localized names checked in foundRole.
	 */
	private String getInitRoleSearchPath(String roleInitMsgId) {
		return "CAMID(\":" + CMError.getRLMessage(roleInitMsgId, Locale.ENGLISH) + "\")"; 
	}

	/**
	 * Appends an item typed role whose searchPath stringProp holds the CAMID path; existing items
	 * are left untouched.
	 */
	private void addMember(XMLElement membersArray) 
	{
		String searchPath = getInitRoleSearchPath(msgId);
		
		XMLElement newMember = membersArray.addChild(null, "item", CMSOAPConstants.NS_BIBUS,
				"role", null);
		
		XMLElement elem = newMember.addChild(null, "searchPath", CMSOAPConstants.NS_BIBUS, 
				"stringProp", null);
		elem.addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, "string", searchPath);
	}
	
	/**
	 * Plain substring test on the raw XML: a localized name appearing anywhere, even inside
	 * another member's path, counts as found.
	 */
	private boolean foundRole(String membersXML)
	{
		for(int i = 0; i < roleNames.size(); i++) {
			String localizedName = roleNames.get(i);
			if(membersXML.indexOf(localizedName) != -1) {
				return true;
			}
		}
		
		return false;
	}
}
