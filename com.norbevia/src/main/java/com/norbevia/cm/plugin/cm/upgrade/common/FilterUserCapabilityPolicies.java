package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This upgrade plugin will filter out all user capability policies, that lists capabilities specified in the
 * plugin parameters XML. The search XPath for this is 
 * <code><pre>//permissions/*[userCapability="&lt;value1&gt;" or userCapability="&lt;value2&gt;" or ...]</pre></code>
 * 
 * Plugin parameters, expected child node: <code>capabilities</code>. 
 * This node sets a comma separated list of capabilities for the filtering query as it's value.
 * e.g. <code><pre>&lt;capabilities&gt;Nullify,Repair&lt;/capabilities&gt;</pre></code>
 * 
 * Plugin deployment data is expected to contain the node <code>userCapabilityPolicies</code> with an XML
 * document value.
 * 
 * If a permissions node is found, that has no other children left after all capability filters are removed, 
 * its policy is removed as well. The same applies to the enclosing value node in this case.
 * 
 */
public class FilterUserCapabilityPolicies implements CMUpgradePlugin {
    
    /**
     * Capabilities are trimmed, so "Nullify, Repair" matches the same as "Nullify,Repair".
     */
    ArrayList<String> capabilities = new ArrayList<String>();
    
    private String xpath;

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        String param = desc.getParameters().get("capabilities");
        ArrayList<String> list = CMStringUtils.split(param, ',');
        for (String s : list) {
            capabilities.add(s.trim());
        }
        
        // The XPath is built only when there is at least one capability; upgrade checks the list
        // first, so xpath is never used while null.
        if (!capabilities.isEmpty()) {
            xpath = getXPath();
        }
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        if (capabilities.isEmpty()) {
            return null;
        }

        String propValue = (String)data.getPropertyValue("userCapabilityPolicies");
        if (propValue == null) {
            return null;
        }

        CMUpgradeResult result = new CMUpgradeResult();
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
        
        try {
            // Status 0 stays unless a node was removed (status 1) or parsing or filtering threw
            // (status 2).
            Document doc = UpgradeUtils.parseXMLValue(propValue);
            if (filterCapabilities(doc)) {
                updateResult(result, doc);
            }
        }
        catch (Exception e) {
            result.setMessage(e.getMessage());
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        return result;
    }

    private void updateResult(CMUpgradeResult result, Document doc) {
        HashMap<String, String> upgradedData = new HashMap<String, String>();
        // The serialized document is unwrapped by one container level before it is stored back.
        String newValue = CMXMLUtils.removeContainerElements(doc.asXML(), 1);
        upgradedData.put("userCapabilityPolicies", newValue);
        
        result.setData(upgradedData);
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
    }

    /**
     * Walk up node tree to see if persmissions nodes and user policies are rendered unused
     * and remove them as well
     * 
     * @param doc the DOM4J document
     * @return true, if filtered nodes were found, false otherwise
     */
    private boolean filterCapabilities(Document doc) {
        // if any nodes were filtered, 
        // the result set contains an upgraded value
        boolean upgraded = false;        
        for (Node node : doc.selectNodes(xpath)) {
            upgraded = true;
            // The parent is captured before detaching, because after detaching the node no longer
            // knows its parent.
            Element permissions = node.getParent();
            node.detach();
            if (permissions.elements().size() != 0) {
                continue;
            }
            // The permissions element sits two levels under the value element. An emptied
            // permissions element removes its policy, and an emptied value removes the value
            // itself.
            Element value = permissions.getParent().getParent();
            permissions.getParent().detach();
            // policy array empty? If yes, remove value as well
            if (value.elements().size() == 0) {
                value.detach();
                // The loop stops once the value is gone; the remaining selected nodes lie under
                // the detached value anyway.
                break;               
            }
        }
        return upgraded;
    }

    /**
     * Creates the XPath query. capabilities can't be empty
     * 
     * @return the XPath in the syntax as can be used by dom4j
     */
    private String getXPath() {
        StringBuilder buf = new StringBuilder("//permissions/*[userCapability=\"");
        String separator = "";
        for (String capability : capabilities) { 
            buf.append(separator);
            buf.append(capability).append('"');
            separator = " or userCapability=\"";
        }
        buf.append(']');
        return buf.toString();
    }

    public void terminate() throws Exception {
        // nothing to do here
    }

}
