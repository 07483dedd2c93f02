/*
 * Skips the base policy upgrade for midmarket data, returning a not-required result there, and
 * otherwise defers to the base upgrade with its null and error outcomes.
 */
package com.norbevia.cm.plugin.cm.upgrade.utils;

import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;

/**
 * Plugin that uses enterprise capability mappings. This plugin does nothing for midmarket
 */
public abstract class AbstractEnterpriseAddPoliciesToCapabilitiesPlugin extends
        AbstractAddPoliciesToCapabilitiesPlugin {
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        
        CMUpgradeResult upgradeResult;
        // The check runs before any property is read, so midmarket data never reaches the base
        // parsing.
        if (UpgradeUtils.isMidmarket(data)) {
            upgradeResult = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        } else {
            upgradeResult = super.upgrade(data);
        }
        
        return upgradeResult;
    }
}
