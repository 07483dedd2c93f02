package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *         Update the RetentionRules for the shortcut object class with modificationTime
 */
public class UpdateMruFolderRetentions implements CMUpgradePlugin
{
    public void initialize( CMPluginDescriptor desc, ICCLConfiguration config ) throws Exception
    {
    }

    public void terminate() throws Exception
    {
    }

    /**
     * A null result means this object needs no upgrade. Status 1 with next action 1 marks an
     * applied change; status 2 marks a failure that is reported but does not stop the run.
     */
    public CMUpgradeResult upgrade( CMUpgradeData data ) throws Exception
    {
        if ( data == null ) {
            return null;
        }
        boolean errorOccured = false;
        boolean retentionRuleUpdated = false;
        List errorMessages = new ArrayList(); 
        XMLElement elRetentions = null;
        
        try {
            String retentionsXMLString = (String)data.getPropertyValue("retentions");
            if ( retentionsXMLString == null || retentionsXMLString.length() == 0 ) {
                return null;
            }
            XMLElement retentionsRootXML = CMXMLUtils.convertXMLString2XMLElement(retentionsXMLString);
            if ( retentionsRootXML == null ) {
                return null;
            }
            // get the first child (that should be the retentionRuleArrayProp)
            elRetentions = retentionsRootXML.getChild(0);
            if ( elRetentions == null ) {
                return null;
            }
            //lets go through array portion of the retention rules
            XMLElement elRetentionsArray = elRetentions.getChildWithName("value");
            // A rule array that is absent or has no children leaves nothing to rewrite, so the
            // object is skipped instead of being written back unchanged.
            if ( elRetentionsArray == null || elRetentionsArray.children_ == null ) {
                return null;
            }
            //for each retentionRule, get its child objectClass, check if its shortcut,
            // if so get its prop element value and change its value to modificationTime
            // if the property is not present, thats ok, assumed we shouldn't add it
            // --- shortcut retentionRules look like:
            // <item xsi:type="bus:retentionRule">
            //		<expression xsi:type="xsd:string">(objectClass() == 'shortcut')</expression>
            //		<prop xsi:type="xsd:string">modificationTime</prop>
            //		<min xsi:type="xsd:int">yyy</min>
            //		<objectClass xsi:type="xsd:string">shortcut</objectClass>
            //	</item>
            Iterator it = elRetentionsArray.children_.iterator();
            while ( it.hasNext() ) {
                XMLElement retentionRule = (XMLElement) it.next();
                if ( retentionRule == null || retentionRule.children_ == null ) {
                    continue;
                }
                XMLElement elClassObj = retentionRule.getChildWithName("objectClass");
                // Only rules whose objectClass value is exactly "shortcut" are changed. Every
                // other object class keeps its own retention property.
                if ( elClassObj == null || ! elClassObj.value_.equals("shortcut") ) {
                    continue;
                }
                XMLElement elProp = retentionRule.getChildWithName("prop");
                // A shortcut rule that has no prop element is left as it is. No prop is added, and
                // one already set to modificationTime does not count as an update.
                if ( elProp != null && ! elProp.value_.equals("modificationTime") ) {
                    // we have found the shortcut we want to update
                    elProp.value_ = "modificationTime";
                    retentionRuleUpdated = true;
                    continue; // carry on to the next RetentionRule
                }
            }
        }
        catch ( CMException e ) {
            errorMessages.add(new CMUpgradeMessage(e.getMessage(), CMUpgradeConstants.SEVERITY_ERROR));
            errorOccured = true;
        }
        CMUpgradeResult result = new CMUpgradeResult();
        if ( errorOccured ) { 
            result.setMessages(errorMessages);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
            result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        }
        //dont write it back if we've made no updates
        if ( ! retentionRuleUpdated ) {
            if ( errorOccured ) {
                return result;
            }
            return null; // nothing to do
        }
        // Only the first child of the parsed root is serialized, so the returned XML has the same
        // shape as the retentions property that was read.
        String newRetentionsXMLString = elRetentions.makeXML(null, true, false, false);
        if (newRetentionsXMLString != null ) {
            HashMap upgradedData = new HashMap();
            upgradedData.put("retentions", newRetentionsXMLString);
            result.setData(upgradedData);
        }
        // retention rules updated so keep upgrading
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

        return result;
    }
}
