/*
 * Removes the EVStudio entry from the "userInterfaces" property XML for data coming from a
 * deployment import. A substring check comes first, then a dom4j parse with DOCTYPE disabled, and
 * the first item whose text is EVStudio is detached. The root element is written back with
 * UPGRADED status, while a parse failure gives NOT_UPGRADED with the exception message.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado.midmarket;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/*
 * Filters EV Studio out of the user interfaces on deployment imports.
 */

public class FilterUserInterfaces implements CMUpgradePlugin 
{

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception 
    {

    }

    public void terminate() throws Exception 
    {

    }

    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
    {
        if (!CMDataUpgradeUtils.getIsFromDeployment(data)) 
            return null; // only apply this upgrade to deployment imports

        String userInterface = (String) data.getPropertyValue("userInterfaces");
        // Null or absent EVStudio text returns null, which means no change, without parsing.
        if (userInterface == null || userInterface.indexOf("EVStudio") == -1) 
            return null;

        CMUpgradeResult result = new CMUpgradeResult();
        SAXReader reader = new SAXReader();

        try 
        {
            // With DOCTYPE declarations disallowed, input carrying one fails and is reported
            // through the catch below.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(userInterface));
            // Only the first item whose whole text is EVStudio is removed; further duplicates
            // would remain.
            Node node = document.selectSingleNode("//item[text()=\"EVStudio\"]");
            if (node != null) 
            {
                node.detach();
                HashMap<String, String> upgradedData = new HashMap<String, String>();
                // The root element is serialized directly, so the XML declaration of the document
                // is not included.
                upgradedData.put("userInterfaces", document.getRootElement().asXML());
                result.setData(upgradedData);
                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
            }
        }
        catch (Exception ex) 
        {
            result.setMessage(ex.getMessage());
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        // If the text contained EVStudio but no item matched exactly, this result carries neither
        // data nor status.
        return result;
    }  
}
