/*
 * Rewrites the XML held in the "retentions" property so that MRU shortcut rules sort on
 * modificationTime and keep more objects, and so that a URL rule exists. upgrade parses the string
 * into an XMLElement tree and edits matching "item" children of the "value" array in place. When
 * no URL rule is found, it appends one through addURLRetentions. It serializes the edited tree
 * back into the same property only when something changed. Returning null means no changes should
 * be committed, while a CMException yields a not-upgraded result carrying an error message.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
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
 * Sets MRU folder retentions.
 * 
 *
 */
public class UpdateMruFolderRetentions implements CMUpgradePlugin {

   /**
    * Works on one shared tree: rules are mutated in place, and retentionRuleUpdated records
    * whether any edit happened so that the tree is serialized only when needed.
    */
   public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
       // If we find no matches that need to be updated, we return null to indicate not to commit changes.
       if (data == null) return null;
       boolean errorOccured = false;
       boolean retentionRuleUpdated = false;
       List<CMUpgradeMessage> errorMessages = new ArrayList<CMUpgradeMessage>();
       XMLElement elRetentions = null;
       try 
       {
           // Parse the old retentions xml.
           String retentionsXMLString = (String)data.getPropertyValue("retentions");
           // A missing or empty property, or any missing level of the expected structure below,
           // ends the upgrade with null instead of an error.
           if (retentionsXMLString == null || retentionsXMLString.length()==0) return null;
           XMLElement retentionsRootXML = CMXMLUtils.convertXMLString2XMLElement(retentionsXMLString);
           if (retentionsRootXML == null) return null;
           // The retentions element is taken as the first child of the parsed root, and its
           // "value" child holds one child per retention rule.
           elRetentions = retentionsRootXML.getChild(0);
           if (elRetentions == null) return null;
           XMLElement elRetentionsArray = elRetentions.getChildWithName("value");
           if (elRetentionsArray == null || elRetentionsArray.children_ == null) return null;            

           // Loop through all retention rules and update any that need to be fixed.
           Iterator<XMLElement> it = elRetentionsArray.children_.iterator();
           // Stays true only if no rule has an objectClass of URL, which is compared
           // case-insensitively, so an existing URL rule is never duplicated.
           boolean addURLRetentions = true;
           while (it.hasNext())
           {
               XMLElement retentionRule = it.next();
               if (retentionRule != null && retentionRule.children_ != null)
               {
                   // Get the class for the retention.  Should have one of these.
                   XMLElement elClassObj = retentionRule.getChildWithName("objectClass");
                   if (elClassObj == null) continue;
                   // A rule with an objectClass child but no value text would make these
                   // comparisons throw, and that exception is not a CMException.
                   if (elClassObj.value_.equalsIgnoreCase("URL")) addURLRetentions = false;
                   // If it is a shortcut retention, than increase the number of objects and 
                   // change the prop to modificationTime.
                   if (elClassObj.value_.equals("shortcut"))
                   {
                       XMLElement elProp = retentionRule.getChildWithName("prop");
                       if (elProp != null && !(elProp.value_.equals("modificationTime"))) 
                       {
                           elProp.value_ = "modificationTime";                           
                           retentionRuleUpdated=true;
                       }
                       // Below 8 add 7, otherwise raise to 15.
                       XMLElement attrMaxObj = retentionRule.getChildWithName("maxObjects");
                       if (attrMaxObj != null)
                       {
                           // A non-numeric maxObjects throws NumberFormatException, which the
                           // CMException handler below does not catch, so it leaves upgrade.
                           int maxObj = (new Integer(attrMaxObj.value_)).intValue();
                           // For example, 5 becomes 12, 8 or 10 becomes 15, and 15 or more is left
                           // unchanged, so running the upgrade again does not raise it further.
                           if (maxObj < 15)
                           {
                               if (maxObj < 8)
                                   maxObj+=7;
                               else
                                   maxObj=15;
                               attrMaxObj.value_ = new String(""+maxObj);                                
                               retentionRuleUpdated=true;
                           }
                       }
                   }                   
               }                
           }
           // Appending the URL rule counts as an update, so a file with only shortcut rules that
           // are already correct is still rewritten.
           if (addURLRetentions)
           {
               // Add the URL retentions.
               XMLElement retentionsArray = elRetentions.getChildWithName("value");
               addURLRetentions(retentionsArray);
               retentionRuleUpdated=true;                
           }
       }catch (CMException e)
       {
           // Only CMException is turned into a message; other exceptions propagate to the caller.
           errorMessages.add(new CMUpgradeMessage(e.getMessage(), CMUpgradeConstants.SEVERITY_ERROR ));
           errorOccured = true;
       }        

       // Handle errors.
       CMUpgradeResult result = new CMUpgradeResult();
       // The error status is set first, but the result still moves on to the update checks below.
       if (errorOccured)
       {
           result.setMessages(errorMessages);
           result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);     
           result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
       }
       // If all retention rules ok, return null to signify no update.
       if (!retentionRuleUpdated) {
           if (errorOccured)
               return result;
           else
               return null;
       }
       // Convert back to XML String.
       String newRetentionsXMLString = elRetentions.makeXML(null, true, false, false);
       // If serialization yields null, the result still reports UPGRADED but carries no data map.
       if (newRetentionsXMLString != null)
       {
           HashMap<String,String> upgradedData = new HashMap<String, String>();
           upgradedData.put("retentions", newRetentionsXMLString);             
           result.setData(upgradedData);            
       }
       result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED); 
       result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
       return result;
    }    

    /**
     * Adds the new URL retentions.
     * 
     * @param retentions
     */
    public void addURLRetentions(XMLElement retentions)
    {
        XMLElement itemElement = null;
        //Make a temporary entry.
        retentions.addChild(null, "item", CMSOAPConstants.NS_BIBUS, "retentionRule", "URLitem");
        Iterator<XMLElement> it =  retentions.children_.iterator();
        while (it.hasNext())
        {
            itemElement = it.next();
            if (itemElement != null && itemElement.value_ != null && itemElement.value_.equalsIgnoreCase("URLitem"))
            {
                // Add the URL retention.
                itemElement.value_=null;
                itemElement.addChild(null, "objectClass", CMSOAPConstants.NS_BIBUS, "classEnum", "URL");
                itemElement.addChild(null, "prop", CMSOAPConstants.NS_BIBUS, "propEnum", "modificationTime");
                itemElement.addChild(null, "maxObjects", CMSOAPConstants.NS_XMLSCHEMA, "integer", new String("15"));
                break;
            }
        }
    }    

	
	/**
	 * Initialization and termination need no work because the plugin keeps no state between calls.
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
	}


	public void terminate() throws Exception {
	}

}
