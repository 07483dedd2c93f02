package com.norbevia.cm.plugin.cm.upgrade.caspian;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plugin to fix the contentTaskOption type. The plugin changes the type from "contentTaskOption"
 * to the predefined types such as "contentTaskBooleanOption", "contentTaskTimeOfDayOption" and
 * "contentTaskComboBoxOption".
 * 
 *
 */
public class FixContentTaskOptionType implements CMUpgradePlugin {
    /**
     * The options property name.
     */
    private static final String OPTIONS_PROP = "options";

    /**
     * the pattern to detect if some upgrade work needs to be done
     */
    private static final Pattern pattern = Pattern.compile("contentTaskOption['\"]");

    /* (non-Javadoc)
     * @see com.norbevia.cm.plugin.Interface.CMUpgradePlugin#upgrade(com.norbevia.cm.plugin.Interface.CMUpgradeData)
     */
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        // Deployment data is never changed by this plugin.
        String deployment = (String) data.getPropertyValue("UPGRADE_FROM");
        if ("DEPLOYMENT".equals(deployment)) {
            return null;
        }

        String value = (String) data.getPropertyValue(OPTIONS_PROP);
        // This is a cheap regex test on the raw string that avoids parsing XML for options that
        // cannot need the change.
        if (!needUpgrade(value))
            return null;
        CMUpgradeResult result = new CMUpgradeResult();
        try {
            String newValue = upgradeOptions(value);
            // A null result means nothing was changed, so the plugin reports no upgrade rather
            // than a success.
            if (newValue == null)
                return null;
            result.setPropertyValue(OPTIONS_PROP, newValue);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        } catch (Exception e) {
            // Parse or processing failures become status 2 with the exception message.
            result.setMessage(e.getMessage());
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        return result;
    }

    /**
     * Detect whether the options need to be upgraded.
     * 
     * @param value
     *            the XML string for the options
     * @return true if need to do the upgrade
     */
    private boolean needUpgrade(String value) {
        if (value == null)
            return false;
        Matcher m = pattern.matcher(value);
        return m.find();
    }

    /**
     * Upgrade the type of the options.
     * 
     * @param value
     *            the XML string for the options
     * @return the upgraded XML string
     * @throws CMException
     *             if an error occurs
     */
    private String upgradeOptions(String value) throws CMException {
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(value);
        XMLElement elProp = rootEl.getChild(0);
        if (elProp == null)
            return null;
        XMLElement propValue = elProp.getOptionalChildWithName("value");
        if (propValue == null || !propValue.hasChildren())
            return null;

        boolean upgraded = false;
        for (XMLElement item : propValue.getChildren()) {
            // Only the exact base type is retyped; items that already carry a specific type are
            // left alone.
            if (item.xsiType_.equals("contentTaskOption")) {
                String name = item.getChildValueWithName("name");
                ContentTaskOption opt = ContentTaskOption.forString(name);
                // Names that ContentTaskOption does not recognize keep the generic type.
                if (opt != null) {
                    item.xsiType_ = opt.getOptionType();
                    upgraded = true;
                }
            }
        }
        if (!upgraded)
            return null;
        // Only the property element is serialized, not the parsed root.
        return elProp.makeXML(null, true, false, false);
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.plugin.Interface.CMUpgradePlugin#initialize(com.norbevia.cm.plugin.Interface.CMPluginDescriptor, com.norbevia.cclcfgapi.ICCLConfiguration)
     */
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.plugin.Interface.CMUpgradePlugin#terminate()
     */
    public void terminate() throws Exception {
    }
}
