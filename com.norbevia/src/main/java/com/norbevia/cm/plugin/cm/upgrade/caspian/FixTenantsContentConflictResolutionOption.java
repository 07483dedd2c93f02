package com.norbevia.cm.plugin.cm.upgrade.caspian;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

/**
 * Fixes the invalid values for the option "tenantsContentConflictResolution". Such invalid values
 * are typed but empty string &lt;value
 * xsi:type="xsd:string"&gt;&lt;/value&gt;.
 *
 */
public class FixTenantsContentConflictResolutionOption implements CMUpgradePlugin {
    private static final String OPTIONS_PROP = "options";
    /**
     * Empty values of the option are replaced with "keep".
     */
    private static final String REPLACEMENT_VALUE = "keep";
    private static final String OPTION_NAME = "tenantsContentConflictResolution";

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
            throws Exception {}

    public void terminate()
            throws Exception {}

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data)
            throws Exception {
        String value = (String)data.getPropertyValue(OPTIONS_PROP);
        if (!needUpgrade(value))
            return null;
        CMUpgradeResult result = new CMUpgradeResult();
        try {
            String newValue = upgradeValue(value);
            if (newValue == null) {
                return null;
            }
            result.setPropertyValue(OPTIONS_PROP, newValue);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        } catch (Exception e) {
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
        // This substring check only gates parsing; the per-item test below decides whether
        // anything changes.
        return value != null && -1 != value.indexOf(OPTION_NAME);
    }

    /**
     * Replace empty values of the option with the default value.
     *
     * @param value
     *            the XML string for the options
     * @return the upgraded XML string
     * @throws CMException
     *             if an error occurs
     */
    private String upgradeValue(String value) throws CMException {
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(value);
        XMLElement elProp = rootEl.getChild(0);
        if (elProp == null)
            return null;
        XMLElement propValue = elProp.getOptionalChildWithName("value");
        if (propValue == null || !propValue.hasChildren())
            return null;

        boolean upgraded = false;
        for (XMLElement item : propValue.getChildren()) {
            String name = item.getChildValueWithName("name");
            if (OPTION_NAME.equals(name)) {
                // An option with no value element is skipped, so only a value that is present but
                // empty gets replaced.
                XMLElement valueEl = item.getChildWithName("value");
                // must be typed but empty
                if (valueEl != null && (valueEl.value_ == null ||
                        valueEl.value_.trim().isEmpty())) {
                    valueEl.value_ = REPLACEMENT_VALUE;
                    upgraded = true;
                }
            }
        }
        if (!upgraded)
            return null;
        // If no empty value was found, null is returned and upgrade reports no change.
        return elProp.makeXML(null, true, false, false);
    }
}
