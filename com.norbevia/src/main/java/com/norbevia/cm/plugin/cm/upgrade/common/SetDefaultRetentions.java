/*
 * Fills in a missing "retentions" property with the default retention rules of the object's class.
 * upgrade skips data that already has retentions, looks up the class named by the objectClass
 * property, and renders its default rules as a SOAP-encoded array XML string. That string is
 * returned as the upgraded value, while a caught CMException becomes an error result. initialize
 * and terminate do nothing, so calls share no state.
 */
package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SetDefaultRetentions implements CMUpgradePlugin {

    
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        // do nothing, just implementing the interface
    }

    public void terminate() throws Exception {
        // do nothing, just implementing the interface
    }

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        
        if (data == null) 
            return null;
        
        String retentions = null;
        String errorMessage = null;
        try {
            retentions = (String) data.getPropertyValue(RETENTIONS);
            // Any value, even an empty string, counts as existing retentions.
            if (retentions != null) 
                return null; // retentions already exist!
    
            String className = CMDataUpgradeUtils.getPropertyValue(data, "objectClass");

            // upgrade this data
            ArrayList<CMRetentionRule> rules = getDefaultRetentionRules(className);
    
            // Unknown classes and classes without default rules give null here, and the plugin
            // returns null rather than a not-required result.
            if (rules == null) {
                return null;
            }
            
            retentions = renderAsXML(rules);
            
        } catch (CMException e) {
           errorMessage = e.getMessage(); 
        }
        
        
        CMUpgradeResult result = null;
        if (errorMessage != null) {
            result = CMUpgradeResultFactory.createErrorUpgradeResult(errorMessage);
        } else {
            // Since retentions is otherwise set to a non-null string, this branch is reached only
            // when a caught CMException has a null message.
            if (retentions == null) {
                result = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
            } else {
                HashMap<String, String> upgradedData = new HashMap<String, String>();
                upgradedData.put(RETENTIONS, retentions);
                result = CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
            }
        }
        return result;
    }

    private String renderAsXML(ArrayList<CMRetentionRule> rules) {
        
        StringBuilder buf = new StringBuilder();
        buf.append("<retentions xsi:type=\"cm:retentionRuleArrayProp\">");
        // The declared array length must match the number of item elements; two rules give
        // "cm:retentionRule[2]" followed by two items.
        buf.append("<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:retentionRule[");
        buf.append(rules.size());
        buf.append("]\">");
        for (CMRetentionRule rule : rules) {
            buf.append("<item xsi:type=\"cm:retentionRule\">");
            buf.append(CMPropertyTypeRender.renderRetentionRuleAsXML(rule));
            buf.append("</item>");
        }
        buf.append("</value></retentions>");
        
        return buf.toString();
    }
    
    private ArrayList<CMRetentionRule> getDefaultRetentionRules(String className) {
        
        CMObjectClass cls = CMDbStoreFactory.getObjectClasses().getClassByName(className);
        if (cls == null)
            return null;
        ArrayList<CMRetentionRule> result = cls.getDefaultRetentionRules();
        // Null and empty rule lists are both turned into null, so callers test for null alone.
        if (result == null || result.isEmpty())
            return null;
        return result;
    }

    private static final String RETENTIONS = "retentions";
}
