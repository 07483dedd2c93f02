/*
 * Rewrites localized name text during upgrade. initialize reads a "translations" XML parameter
 * into a per-locale map of old-to-new text. upgrade parses the object's "name" property XML and
 * replaces each localized value that exactly equals the configured old text for its locale. It
 * then returns the re-serialized name as the only upgraded property. initialize must run first,
 * since an empty map makes upgrade return null without reading the data, and null means nothing
 * changed.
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
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class RetranslateName implements CMUpgradePlugin {

    private static final String ATTR_LOCALE = "locale";
    private static final String ATTR_OLD = "old";
    private static final String ATTR_NEW = "new";

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {

        // The parameter is parsed as XML, and the item elements are taken from the first child of
        // its root; a missing root or child leaves the map empty.
        String param = desc.getParameters().get("translations");
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(param);
        if (rootEl == null)
            return;
        XMLElement paramEl = rootEl.getChild(0);
        if (paramEl == null)
            return;
        // An item without locale, old or new stops initialization with a CMException naming that
        // attribute, and items read before it stay in the map.
        for (XMLElement itemEl : paramEl.children_) {
            String locale = itemEl.getAttribute(ATTR_LOCALE);
            if (locale == null)
                throw missingAttributeException(ATTR_LOCALE);
            String oldTrans = itemEl.getAttribute(ATTR_OLD);
            if (oldTrans == null)
                throw missingAttributeException(ATTR_OLD);
            String newTrans = itemEl.getAttribute(ATTR_NEW);
            if (newTrans == null)
                throw missingAttributeException(ATTR_NEW);
            // One pair per locale: if two items both give locale "en", the second replaces the
            // first.
            translations.put(locale, new Translation(oldTrans, newTrans));
        }

    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {

        if (translations.isEmpty())
            return null;

        String nameXml = (String) data.getPropertyValue("name");
        if (nameXml == null)
            return null;

        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(nameXml);
        if (rootEl == null)
            return null;
        XMLElement nameEl = rootEl.getChild(0);
        if (nameEl == null)
            return null;

        boolean upgraded = false;
        XMLElement nameValueEl = nameEl.getChildWithName("value");
        // Each entry under the name's value element is expected to carry locale and value
        // children.
        for (XMLElement itemEl : nameValueEl.children_) {
            XMLElement localeEl = itemEl.getChildWithName("locale");
            XMLElement valueEl = itemEl.getChildWithName("value");
            Translation tr = translations.get(localeEl.value_);
            // Matching is exact and case-sensitive, so a value already changed to the new text no
            // longer matches, and running the upgrade again leaves it alone.
            if (tr != null && tr.oldTranslation.equals(valueEl.value_)) {
                valueEl.value_ = tr.newTranslation;
                upgraded = true;
            }
        }

        if (!upgraded)
            return null;

        // Only the name element is serialized, not the parsed root, and it goes back under the
        // "name" key.
        nameXml = nameEl.makeXML("", true, false, false);
        CMUpgradeResult result = new CMUpgradeResult();
        Map<String, String> update = new Hashtable<String, String>();
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        result.setData(update);
        update.put("name", nameXml);
        return result;
    }

    public void terminate() throws Exception {
        // do nothing
    }

    private class Translation {

        private String oldTranslation;
        private String newTranslation;

        private Translation(String oldTrans, String newTrans) {
            this.oldTranslation = oldTrans;
            this.newTranslation = newTrans;
        }

    }

    private CMException missingAttributeException(String attr) {
        return new CMException("cmExpectedAttributeMissing", new CMException.Parm("Name", attr), new CMException.Parm("Element", "item"));
    }

    /**
     * Keyed by locale string; filled by initialize and read by upgrade.
     */
    HashMap<String, Translation> translations = new HashMap<String, Translation>();

}
