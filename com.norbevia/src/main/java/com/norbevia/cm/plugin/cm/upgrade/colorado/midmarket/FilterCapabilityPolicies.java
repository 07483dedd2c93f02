/*
 * Strips every permission granting the canUseEV capability from the "userCapabilityPolicies"
 * property, but only for data coming from a deployment import. It parses the XML with
 * UpgradeUtils, detaches each matching item, and then prunes the wrapping elements that have
 * become empty. The pruned document is written back with UPGRADED status, and a parse or edit
 * failure yields NOT_UPGRADED with the exception message.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado.midmarket;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/*
 * Removes the canUseEV capability from capability policies on deployment imports.
 */
public class FilterCapabilityPolicies implements CMUpgradePlugin 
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

        String policies = (String)data.getPropertyValue("userCapabilityPolicies");
        // A plain substring check avoids parsing policies that cannot match; null tells the caller
        // to leave the data untouched.
        if (policies == null || policies.indexOf("canUseEV")==-1) 
            return null;

        CMUpgradeResult result = new CMUpgradeResult();
        try 
        {
            Document document = UpgradeUtils.parseXMLValue(policies);
            // Matches items under any permissions element whose userCapability child text is
            // exactly canUseEV.
            List nodes = document.selectNodes("//permissions/item[userCapability=\"canUseEV\"]");
            if (!nodes.isEmpty()) 
            {
                Iterator it = nodes.iterator();
                while (it.hasNext()) 
                {
                    Node node = (Node)it.next();
                    // The parent is read before detach, because a detached node no longer reports
                    // one.
                    Element permissions = node.getParent();
                    node.detach();
                    // When the permissions element becomes empty, the element that holds it is
                    // removed. If the element above that is then empty, it is removed as well and
                    // the loop ends, so any remaining matched nodes stay in place.
                    if (permissions.elements().size() == 0) 
                    {
                        Element value = permissions.getParent().getParent();
                        permissions.getParent().detach();
                        if (value.elements().size() == 0) 
                        {
                            value.detach();
                            break;
                        }
                    }
                }

                HashMap<String, String> upgradedData = new HashMap<String, String>();
                String newValue = CMXMLUtils.removeContainerElements(document.asXML(), 1);
                upgradedData.put("userCapabilityPolicies", newValue);
                result.setData(upgradedData);
                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
                return result;
            }
        }
        catch (Exception e) 
        {
            result.setMessage(e.getMessage());
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        // When the text mentions canUseEV but no item matches, the caller gets a new result on
        // which no status or data has been set.
        return result;
    }
}
