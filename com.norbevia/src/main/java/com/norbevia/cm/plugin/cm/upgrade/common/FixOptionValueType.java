package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This plugin replaces the xsi type of option values in the "options" property. Each configured patch
 * names the option type to look for, optionally the value type to match, and the replacement type
 * (prefixed with "xsd:" or "bus:").
 * 
 */
public class FixOptionValueType implements CMUpgradePlugin {

    private static final String PROP_NAME = "options";

    static class Patch {
        // lookup type: optional, defaults to type
        String lookup;
        // required
        String type;
        // optional
        String match;
        // required, will be split into ns prefix and type name
        String replace;

        // replaceNs contains the namespace extracted from the replace value
        CMSOAPConstants.XMLNamespace replaceNs;
    }

    private ArrayList<Patch> patches;

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        String xml = desc.getParameters().get("patches");
        Element root = DocumentHelper.parseText(xml).getRootElement();
        List<Element> children = root.elements();
        patches = new ArrayList<Patch>(children.size());
        for (Element item : children) {
            Patch patch = new Patch();
            @SuppressWarnings("unchecked")
            List<Attribute> attrs = item.attributes();

            for (Attribute attr : attrs) {
                String name = attr.getName();
                // Each attribute name must equal a Patch field name; an unknown name makes
                // getDeclaredField throw and initialization fail.
                Field f = Patch.class.getDeclaredField(name);
                // attribute names of the parameters XML map directly to the Patch fields
                f.set(patch, attr.getStringValue());
            }

            // lookup defaults to type, so the cheap substring pre-check still has a value to
            // search for.
            if (patch.lookup == null) {
                patch.lookup = patch.type;
            }
            
            if (!parseReplaceValue(patch)) {
                throw new CMException("cmInvalidObjectClass", new CMException.Parm("Class", patch.replace));
            }

            patches.add(patch);

        }
    }

    /**
     * Splits on the first colon. For example "xsd:string" sets the XML Schema namespace and the
     * replace value "string". A missing colon or any other prefix makes initialization fail.
     */
    private boolean parseReplaceValue(Patch patch) {
        int i = patch.replace.indexOf(":");
        if (i == -1) {
            return false;
        }
        String prefix = patch.replace.substring(0, i);
        
        if (prefix.equals("xsd")) {
            patch.replaceNs = CMSOAPConstants.NS_XMLSCHEMA;
        } else if (prefix.equals("bus")) {
            patch.replaceNs = CMSOAPConstants.NS_BIBUS;
        } else {
            return false;
        }
        
        // After this, replace holds only the local type name, and the namespace is kept
        // separately.
        patch.replace = patch.replace.substring(i + 1);
        return true;
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        String value = (String) data.getPropertyValue(PROP_NAME);

        // A substring pre-check skips XML parsing for options that cannot contain any patched
        // type.
        if (!needUpgrade(value)) {
            return null;
        }

        CMUpgradeResult result = new CMUpgradeResult();
        
        try {
            String newValue = upgradeOptions(value);
            // newValue is null iff no patches have been applied
            if (newValue == null) {
                return null;
            }
            result.setPropertyValue(PROP_NAME, newValue);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }
        catch (Exception e) {
            result.setMessage(e.getMessage());
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        return result;
    }

    /**
     * Checks whether the options contain the lookup value of any patch.
     * 
     * @param value XML string of the options
     * @return <code>true</code> if any lookup value occurs in the options
     */
    private boolean needUpgrade(String value) {
        // A null options property never upgrades.
        if (value == null) {
            return false;
        }
        for (Patch item : patches) {
            if (value.indexOf(item.lookup) != -1) {
                return true;
            }
        }
        return false;
    }

    private String upgradeOptions(String value) throws Exception {
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(value);
        XMLElement elProp = rootEl.getChild(0);

        if (elProp == null) {
            return null;
        }

        
        XMLElement propValue = elProp.getOptionalChildWithName("value");
        if (propValue == null || !propValue.hasChildren()) {
            return null;
        }

        boolean upgraded = false;
        
        for (XMLElement el : propValue.getChildren()) {
            for (Patch patch : patches) {
                // Matching uses the option's own xsi type, not the lookup string, so the pre-check
                // may pass while nothing changes, and upgrade then returns null.
                if (patch.type.equals(el.xsiType_)) {
                    XMLElement optionValue = el.getOptionalChildWithName("value");
                    if (optionValue != null && (patch.match == null || patch.match.equals(optionValue.xsiType_))) {
                        optionValue.xsiType_ = patch.replace;
                        optionValue.xsiTypeNs_ = patch.replaceNs;
                        upgraded = true;
                        // The first matching patch wins for each option; later patches are not
                        // applied to it.
                        break;
                    }
                }
            }
        }
        
        if (!upgraded) {
            return null;
        }

        return elProp.makeXML(null, true, false, false);
    }

    public void terminate() throws Exception {
        // nothing to do here
    }

}
