/*
 * Sets the format and dataType properties on parquet-backed data sets during content upgrade. The
 * upgrade method first filters on the dataDescriptor text. For an object from a deployment whose
 * format is empty, it returns a skip-import result. Otherwise it collects replacement XML for
 * whichever of format and dataType is empty or different, and returns null when nothing applies.
 */
package com.norbevia.cm.plugin.cm.upgrade.endorr7;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class UpgradeDataSetFormat implements CMUpgradePlugin {

    private static final String VALID_CONTENT_TYPE = "application/vnd.ibm.bi.pq";

    private static final String FORMAT = "format";

    private static final String DATA_TYPE = "dataType";

    private static final String UPGRADED_FORMAT = "<format><value>dataSet</value></format>";

    private static final String UPGRADED_DATA_TYPE = "<dataType><value>" + VALID_CONTENT_TYPE + "</value></dataType>";

    /**
     * Upgrades the format and dataType of data sets.
     *
     * Requirements:  dataDescriptor must contain '"container":"parquet"'
     *
     * A data set from a deployment which still needs a format upgrade gives an error result.
     */
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData upgradeData) throws Exception {

        // A null result leaves objects that are not parquet data sets untouched.
        if (!isDataSet(upgradeData)) {
            return null;
        }

        boolean deployment = false;
        boolean isFromDeployment = CMDataUpgradeUtils.getIsFromDeployment(upgradeData);
        if (isFromDeployment) {
            deployment = true;
        }

        CMUpgradeResult result = null;

        // A deployment data set with an empty format is not repaired in place; it gets the
        // skip-import result. A deployment set that already has a format falls through, so only
        // its dataType is checked.
        if (deployment && formatNeedsUpgrade(upgradeData) ) {
            result = createErrorResult();
        }
        else {
            HashMap<String, String> upgradedData = new HashMap<String, String>();
            if(formatNeedsUpgrade(upgradeData))
            {
                upgradedData.put(FORMAT, UPGRADED_FORMAT);
            }

            if(dataTypeNeedsUpgrade(upgradeData))
            {
                upgradedData.put(DATA_TYPE, UPGRADED_DATA_TYPE);
           }

            // If neither property needs a change, result stays null. For example, a format of
            // "dataSet" with dataType equal to the content type produces no result.
            if(!upgradedData.isEmpty())
            {
                result = CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
            }

        }

        return result;
    }

    private static CMUpgradeResult createErrorResult() {

        String msg = CMError.getMessageInProductLocale("cmDataSetNotUpgraded");
        CMUpgradeResult result = new CMUpgradeResult();
        result.setMessage(msg);
        // The message is looked up in the product locale; the status makes the import skip this
        // object.
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_SKIP_IMPORT);
        return result;

    }

    private static boolean formatNeedsUpgrade(CMUpgradeData upgradeData) throws Exception {

        String xmlString = CMDataUpgradeUtils.getPropertyValue(upgradeData, FORMAT);
        // Null and "" both count as missing. Any non-empty format is kept as it is.
        return StringUtils.isEmpty(xmlString);

    }

    private static boolean dataTypeNeedsUpgrade(CMUpgradeData upgradeData) throws Exception {

        String xmlString = CMDataUpgradeUtils.getPropertyValue(upgradeData, DATA_TYPE);
        // Any value other than the exact content type, including null, causes the dataType to be
        // replaced.
        return !VALID_CONTENT_TYPE.equals(xmlString);

    }

    private static boolean isDataSet(CMUpgradeData upgradeData) throws Exception {

        String dataDescriptorString = CMDataUpgradeUtils.getPropertyValue(upgradeData, "dataDescriptor");
        // This is a plain substring test on the descriptor JSON, so the key and value must appear
        // with no space around the colon.
        return dataDescriptorString != null && dataDescriptorString.contains("\"container\":\"parquet\"");
      
    }

    @Override
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {

    }

    @Override
    public void terminate() throws Exception {

    }
}
