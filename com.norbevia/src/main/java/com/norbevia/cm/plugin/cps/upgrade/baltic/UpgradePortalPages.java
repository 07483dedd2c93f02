/*
 * Converts one account's stored portal page setting into content manager commands and reports the
 * outcome as a CMUpgradeResult. It reads the property XML from the upgrade data, lets
 * UpgradePortalPage build the commands, and runs each command through the ContentManager
 * singleton. It returns null and changes nothing when data is null, when a non-empty portalPages
 * property already exists, or when searchPath yields no value. Any exception or SOAP fault becomes
 * a NOT_UPGRADED message, and only a null response from the content manager asks the caller to
 * abort.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.Collection;
import java.util.Iterator;

public class UpgradePortalPages implements CMUpgradePlugin {
    public UpgradePortalPages() {}

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {}

    public void terminate() throws Exception {}

    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {

        CMUpgradeResult result = null;
        if (data == null) {
            return result;
        }

        String errorMessage = null;
        boolean abortUpgrade = false;

        try {
            // portalPages is read as a raw string, unlike the XML-wrapped properties below. Any
            // non-empty value makes the method return null instead of a result.
            String portalPages = (String)data.getPropertyValue("portalPages");
            if(portalPages!=null && portalPages.length()>0)
            {
                // do nothing when portalPages is there
                return result;
            }
    
            String portalPage = getPropertyValue(data, "portalPage");
            String accountPath  = getPropertyValue(data, "searchPath");
            if( accountPath == null || accountPath.length() == 0)
            {
                // do nothing when there is no account path
                return result;
            }            

            // A missing page becomes an empty string so the conversion still runs. A present value
            // is XML-escaped before it is handed on, because getPropertyValue returns it already
            // unwrapped from its value element.
            if ( portalPage == null ) {
                portalPage = "";
            } else {
                portalPage = XMLUtils.escape( portalPage );
                }

            UpgradePortalPage upgradePortalPage = new UpgradePortalPage(portalPage, accountPath);
            upgradePortalPage.execute();
            errorMessage = upgradePortalPage.getErrorMessage();

            // Commands run one at a time in collection order, and the loop stops at the first
            // error, so later commands are skipped once a fault or shutdown is seen.
            if( errorMessage==null)
            {
                Collection<String> commands = upgradePortalPage.getCommands(); 
                Iterator<String> commandIterator = commands.iterator();
                while (errorMessage == null && commandIterator.hasNext())
                {
                    String command = commandIterator.next();
                    ContentManager cm = ContentManager.getInstance();
                    String response = cm.ExecuteStaticRequest(command, false, true);
                    if (response == null) {
                        // CM has been shutdown. Abort data upgrade!
                        abortUpgrade = true;
                        errorMessage =  "CM has been shutdown. Abort data upgrade!";
                    }
                    else {
                        // A SOAP fault anywhere in the response text counts as failure, and the
                        // whole response becomes the result message.
                        if (response.indexOf("<SOAP-ENV:Fault") != -1)
                            errorMessage = response;
                        }
                    }
                }
        }
        catch( Exception e)
        {
            // getMessage can be null, for example for a NullPointerException, so toString is the
            // fallback; this keeps errorMessage non-null and the status NOT_UPGRADED.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        result = new CMUpgradeResult();
        if ( errorMessage != null ) {
            result.setMessage( errorMessage );
            result.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED );
        } else {
            result.setUpgradeStatus( CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED );
        }

        // Abort is requested only in the shutdown case; faults and exceptions still let the caller
        // continue.
        if ( abortUpgrade ) {
            result.setNextAction( CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_ABORT );
        } else {
            result.setNextAction( CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE );
        }

        return result;
    }

    /**
     * Property values are stored as XML fragments whose root holds a child named after the
     * property, which in turn holds an optional value child. For example, a root containing
     * <searchPath><value>/content</value></searchPath> yields "/content". The method returns null
     * for a null or empty property or for a missing value element.
     */
    private String getPropertyValue(CMUpgradeData upgradeData, String propName) throws Exception
    {
        String propXML = (String)upgradeData.getPropertyValue(propName);
        if( propXML!=null && propXML.length()>0)
        {
            XMLDocParser parser = new XMLDocParser();
            XMLElement propEl = parser.readXMLFragment(propXML).getRootXMLElement().getChildWithName(propName);
            XMLElement propValueEl = propEl.getOptionalChildWithName("value");
            if(propValueEl!=null)
            {
                return propValueEl.value_;
            }
        }
        return null;
    }

}
