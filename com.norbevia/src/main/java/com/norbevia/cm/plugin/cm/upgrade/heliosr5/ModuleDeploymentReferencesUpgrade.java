package com.norbevia.cm.plugin.cm.upgrade.heliosr5;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

/**
 *  This upgrade plug-in upgrades baseModule deployment refs to dataSourceSchema deployment refs.
 *  <deploymentRefs>
 *	  <value>
 *	    <item>
 *	    <objects>
 *	      <item>
 *		 <searchPath>
 *		   <value>
 *		     /models/samples.ppf/sampleOutlets/csvdata_a095f4fa9fa827d4a72b06ecf6814a06
 *		   </value>
 *		 </searchPath>
 *		 <storeID>
 *		   <value>
 *		     db_40f2798e5620db82564b2a38cc11b312
 *		   </value>
 *		 </storeID>
 *	      </item>
 *	     </objects>
 *	     <storeID>
 *	       <value>
 *	         m_a5528cbc0f6b7f76748f70b178e860e0
 *	       </value>
 *	     </storeID>
 *	   </item>
 *	  </value>
 *	</deploymentRefs>
 *
 */
public class ModuleDeploymentReferencesUpgrade implements CMUpgradePlugin
{
    /**
     * <p><b>initialize</b></p> 
     * This method is used to do any initialization and to remember the upgrade context and name passed in the CMPluginDescriptor plug-in
     * descriptor parameter.
     * <p><b>Parameters:</b></p><ul>
     *   <li>desc - contains configuration object</li>
     *   <li>config - contains additional upgrade context info, ie. ContentNamespace "mybigNS"</li>
     *  </ul>
     *  <p><b>Returns:</b></p>
     *  null
     */
    @Override
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
    {

    }
    
    /**
     * <p><b>terminate</b></p> 
     * This method is used to do any cleanup needed.<br/>
     */
    @Override
    public void terminate() throws Exception
    {

    }

    /**
     * <p><b>upgrade</b></p> 
     * This method is used to upgrade content manager data.
     * <p><b>Parameters:</b></p><ul>
     *   <li>upgradeData - contains the object being upgraded and its upgraded properties in XML format</li>
     *  </ul>
     *  <p><b>Returns:</b></p>
     *   <b>CMUpgradeResult</b> object with status information.
     */
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData upgradeData) throws Exception
    {
	    // Plug-in for upgrading deploymentReferences; a null input, an empty property or
	    // unparsable XML all return null.
	    if (upgradeData == null)
	    {
	        return null;
	    }
	    
	    String errorMessage = null;
	    XMLElement elDeployRefs = null;
	    boolean upgradeRequired = false;
        try
        {
            String deploymentRefsXMLString = (String) upgradeData.getPropertyValue("deploymentReferences");
            String upgradeFrom = (String)upgradeData.getPropertyValue("UPGRADE_FROM");
    		if (deploymentRefsXMLString == null || deploymentRefsXMLString.length() == 0)
    		{
    			return null;
    		}
        	XMLElement deployRefsXML = CMXMLUtils.convertXMLString2XMLElement(deploymentRefsXMLString);
    		if (deployRefsXML == null)
    		{
    		    return null;
  		    }

    		// The first child of the parsed root is taken to be the deploymentReferences element.
    		elDeployRefs = deployRefsXML.getChild(0); // Get child with name 'deploymentReferences'
            upgradeRequired = updateDeploymentReferences(elDeployRefs, upgradeFrom);
        }
        catch (CMException cme)
        {
            errorMessage = cme.getMessage();
        }

        CMUpgradeResult result = new CMUpgradeResult();
        // Only CMException is caught; other exceptions, such as from the query calls, propagate to
        // the caller.
        if (errorMessage != null)
        {
                result.setMessage(errorMessage);
                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        else if (upgradeRequired)
        {
                // Generate updated deployment references XML and set result
                String newDeployRefsXMLString = elDeployRefs.makeXML(null, true, false, false);
                HashMap<String, String> upgradedData = new HashMap<String, String>();
                upgradedData.put("deploymentReferences", newDeployRefsXMLString);
                result.setData(upgradedData);

                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }
        else
        {
                // Status 0 means every reference stayed as it was and no data is returned.
                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
        }
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

        return result;
    }
    
    private boolean updateDeploymentReferences(XMLElement elDeployRefs, String upgradeFrom) throws Exception
    {
    	boolean upgradeRequired = false;
		XMLElement elDeployRefsArray = elDeployRefs.getChildWithName("value");
    	if(elDeployRefsArray != null && elDeployRefsArray.children_ != null)
    	{
    		Iterator<XMLElement> it = elDeployRefsArray.children_.iterator();
			while(it.hasNext())
			{
				XMLElement ref = it.next();
				// Items with no children carry no objects and are skipped.
				if(ref == null || ref.children_ == null)
				{
					continue;
				}
						
				XMLElement elObjs = ref.getOptionalChildWithName("objects");
				if(elObjs != null && elObjs.children_ != null)
				{
					Iterator<XMLElement> itObjs = elObjs.children_.iterator();
					while(itObjs.hasNext())
					{
						XMLElement refObj = itObjs.next();
						if(refObj == null)
						{
							continue;
						}
						
						String storeID = refObj.getOptionalValueFromChildWithNameWithinChildWithName("storeID", "value");
						String sp = refObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value");
						String refSearchPath = null;
				 		// Deployed references are matched by rewriting the path text, other
				 		// references by the parent of their storeID.
				 		if(upgradeFrom.equalsIgnoreCase("DEPLOYMENT")) 
				 		{
							// A deployed reference without a baseModule step is left unchanged.
							int index = sp.indexOf("/baseModule[@name=");
							if(index == -1)
							{
								continue;
							}
							
							// Replace the 18 characters of "/baseModule[@name="
							refSearchPath = new StringBuilder(sp).replace(index, index+18, "/dataSourceSchema[@name=").toString();
				 		} 
				 		else 
				 		{
				 			// Example: storeID abc gives storeID("abc")/parent::dataSourceSchema,
				 			// the schema the base module was moved under.
				 			refSearchPath = new StringBuilder("storeID(\"").append(storeID).append("\")/parent::dataSourceSchema").toString();
				 		}
						
						String query = CMDataUpgradeUtils.buildQuery(refSearchPath, new String[]{"searchPath", "storeID"});
						String response = ContentManager.getInstance().ExecuteStaticRequest(query, false, true);
                        // Validation happens before parsing, so a faulty response stops the whole
                        // upgrade rather than only this reference.
                        CMDataUpgradeUtils.validateResponse(response);
						Element queryResult = CMDataUpgradeUtils.parseResponse(response);
						// If no dataSourceSchema is found, the reference is left as it was and
						// does not count as upgraded.
						if(queryResult.selectSingleNode("./item") != null)
						{
							String dssSearchPath = queryResult.selectSingleNode("./item/searchPath/value").getText();
							XMLElement searchPathEl = refObj.getOptionalChildWithName("searchPath");
							// Both searchPath and storeID are replaced with the schema's values so
							// the reference points at the schema, not the module.
							searchPathEl.setChildValueWithName("value",CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName(), dssSearchPath);
							String dssStoreID = queryResult.selectSingleNode("./item/storeID/value").getText();
							XMLElement storeIDEl = refObj.getOptionalChildWithName("storeID");
							storeIDEl.setChildValueWithName("value", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName(), dssStoreID);
							upgradeRequired = true;
						}
					}	
				}
			}
    	}
    	
    	return upgradeRequired;
    }
}
