package com.norbevia.cm.plugin.cm.upgrade.utils;

import com.norbevia.cm.plugin.Interface.CMUpgradeResult;

import java.util.Map;

/**
 * Status codes: 0 not required, 1 success, 2 error; every result sets next action 1.
 */
public class CMUpgradeResultFactory {
    public static CMUpgradeResult createErrorUpgradeResult(String errorMessage) {
        CMUpgradeResult result = new CMUpgradeResult();
        result.setMessage(errorMessage);
        result.setUpgradeStatus(2);
        result.setNextAction(1);
        return result;
    }
    
    public static CMUpgradeResult createUpgradeNotRequiredResult() {
        CMUpgradeResult result = new CMUpgradeResult();
        result.setUpgradeStatus(0);
        result.setNextAction(1);
        return result;
    }

    public static CMUpgradeResult createSuccessUpgradeResult(Map<String, String> upgradedData) {
        CMUpgradeResult result = new CMUpgradeResult();
        result.setUpgradeStatus(1);
        result.setNextAction(1);
        result.setData(upgradedData);
        return result;
    }        
}
