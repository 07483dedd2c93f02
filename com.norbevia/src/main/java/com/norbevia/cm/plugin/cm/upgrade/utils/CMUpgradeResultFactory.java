/*
 * Builds the three upgrade results the plugins return; each tells the caller to continue with the
 * next step, and they differ in status and in whether a message or upgraded property data is
 * attached.
 */
package com.norbevia.cm.plugin.cm.upgrade.utils;

import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;

import java.util.Map;

public class CMUpgradeResultFactory {
    public static CMUpgradeResult createErrorUpgradeResult(String errorMessage) {
        CMUpgradeResult result = new CMUpgradeResult();
        result.setMessage(errorMessage);
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        return result;
    }
    
    public static CMUpgradeResult createUpgradeNotRequiredResult() {
        CMUpgradeResult result = new CMUpgradeResult();
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        return result;
    }

    public static CMUpgradeResult createSuccessUpgradeResult(Map<String, String> upgradedData) {
        CMUpgradeResult result = new CMUpgradeResult();
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        // Keys of the map are property names such as "policies" or "members", values their new
        // XML.
        result.setData(upgradedData);
        return result;
    }        
}
