/*
 * Replaces exact per-locale translations in a capability's name with new strings. initialize
 * parses a translations parameter of item elements, each giving a capability, locale, old text and
 * new text, into a map from capability to locale to Translation. upgrade looks up the object's
 * userCapability in that map, walks the locale entries in its name XML and swaps each value equal
 * to the recorded old text. It then returns the rebuilt name with continue and upgraded status.
 * Objects with no match produce null.
 */
package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Replaces old per-locale translations of capability names with new ones
 */
public class RetranslateCapabilityName implements CMUpgradePlugin {

	/**
	 * Attribute: user capability
	 */
	private static final String ATTR_CAPABILITY = "userCapability";

    /**
	 * Attribute: locale
	 */
	private static final String ATTR_LOCALE = "locale";

	/**
	 * Attribute: Old translation string
	 */
	private static final String ATTR_OLD = "old";

	/**
	 * Attribute: New translation string
	 */
	private static final String ATTR_NEW = "new";

	/**
	 * Translation from old to new
	 */
	private class Translation {

	/**
	 * Old translation string
	 */
		private String oldTranslation_;

		/**
		 * New translation string
		 */
			private String newTranslation_;

		/**
		 * Holds one old and new text pair; upgrade compares the old text by exact string equality.
		 */
		private Translation(String oldTrans, String newTrans) {
			oldTranslation_ = oldTrans;
			newTranslation_ = newTrans;
		}
	}

	/**
	 * Map of locales and their translations
	 */
	HashMap<String, Translation> localeMap = null;

	/**
	 * Map of capabilities and their translations
	 */
	HashMap<String, Map<String, Translation>> translations = new HashMap<String, Map<String, Translation>>();

	/**
	 * Return expception - 'missing attribute' exception
	 */
	private CMException missingAttributeException(String attr) {
		// The parameters name the missing attribute and the item element, so a bad translations
		// entry makes initialize fail with this message.
		CMException e = new CMException("cmExpectedAttributeMissing", new CMException.Parm[]{
				new CMException.Parm("Name", attr), new CMException.Parm("Element", "item")}
		);
		return e;
	}

	/**
	 * Initialize with capability translation parameters
	 * 
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
		String param = desc.getParameters().get("translations");
		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(param);
		// A parameter that does not parse, or has no first child, leaves translations empty, and
		// upgrade then returns null for every object.
		if (rootEl == null) {
			return;
		}
		XMLElement paramEl = rootEl.getChild(0);
		if (paramEl == null) {
			return;
		}
		// Each item needs all four attributes, and the first one missing throws, which stops
		// initialization.
		for (XMLElement itemEl : paramEl.children_) {
			String capability = itemEl.getAttribute(ATTR_CAPABILITY);
			if (capability == null) throw missingAttributeException(ATTR_CAPABILITY);
			String locale = itemEl.getAttribute(ATTR_LOCALE);
			if (locale == null) throw missingAttributeException(ATTR_LOCALE);
			String oldTrans = itemEl.getAttribute(ATTR_OLD);
			if (oldTrans == null) throw missingAttributeException(ATTR_OLD);
			String stringId = itemEl.getAttribute(ATTR_NEW);
			if (stringId == null) throw missingAttributeException(ATTR_NEW);
			// A later item with the same capability and locale replaces the earlier pair.
			if (translations.get(capability) == null) {
				localeMap = new HashMap<String, Translation>();
				localeMap.put(locale, new Translation(oldTrans, stringId));
				translations.put(capability, localeMap);
			} else {
				//capability found add locale
				Map<String, Translation> tranEntry = translations.get(capability);
				tranEntry.put(locale, new Translation(oldTrans, stringId));
				translations.put(capability, tranEntry);
			}
		}
	}

	public void terminate() throws Exception {
	}

	/**
	 * Replaces matching old name translations with the new ones
	 */
	public CMUpgradeResult upgrade(CMUpgradeData cmupgradedata) throws Exception {
		if (translations.isEmpty()) {
			return null;
		}

		String userCapXML = (String) cmupgradedata.getPropertyValue(ATTR_CAPABILITY);
		String nameXML = (String) cmupgradedata.getPropertyValue("name");
		// The raw userCapability and name values must both be present and non-empty before the
		// capability value is extracted for the lookup.
		if (userCapXML == null || userCapXML.length() == 0 || nameXML == null || nameXML.length() == 0) {
			return null;
		}
		String userCapabilityVal = CMDataUpgradeUtils.getPropertyValue(cmupgradedata, "userCapability");
		Map<String, Translation> transSource = translations.get(userCapabilityVal);
		if (transSource == null) {
			return null;
		}
		XMLElement rootNameEl = CMXMLUtils.convertXMLString2XMLElement(nameXML);
		if (rootNameEl == null) {
			return null;
		}
		XMLElement nameEl = rootNameEl.getChild(0);
		if (nameEl == null) {
			return null;
		}
		
		boolean upgraded = false;
		XMLElement nameValueEl = nameEl.getChildWithName("value");
		// Each item under the name's value element pairs a locale child with a value child. For
		// example, an entry with locale fr and old text A, configured with new text B, has its
		// value changed to B. A locale with no entry, or with different text, is kept.
		for (XMLElement itemEl : nameValueEl.children_) {
			XMLElement localeEl = itemEl.getChildWithName("locale");
			XMLElement valueEl = itemEl.getChildWithName("value");
			String locale = localeEl.value_;
			Translation tr = transSource.get(locale);
			if (tr != null) {
				if (tr.oldTranslation_.equals(valueEl.value_)) {
					valueEl.value_ = tr.newTranslation_;
					upgraded = true;
				}
			}
		}
		
		// If no locale text matched exactly, null is returned, so unchanged names are not written
		// back.
		if (!upgraded) {
			return null;
		}

		// Only the name element is serialized, without the wrapper root from parsing.
		nameXML = nameEl.makeXML("", true, false, false);
		
       	CMUpgradeResult result = new CMUpgradeResult();
        Map<String, String> update = new Hashtable<String, String>();
        // Status is upgraded and the next action continue; the only entry in the returned data is
        // the rebuilt name.
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        result.setData(update);
        update.put("name", nameXML);

        return result;
	}
}
