package com.norbevia.cm.plugin.cm.upgrade.endorr6;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.server.XMLElement;

import java.util.HashMap;

/**
 * This upgrade plugin assign default tags for explorations.
 * Assign "dashboard" for dash content type and "story" for workspaces.
 */
public class UpgradeExplorationSpecTags implements CMUpgradePlugin
{   
    // define default tags
    private static final String TAG_DASHBOARD = "dashboard";
    private static final String TAG_WORKSPACE = "story";

    /**
     * <p><b>initialize</b></p> 
     * This method is used to do any initialization and to remember the upgrade context and name passed in the CMPluginDescriptor plug-in
     * descriptor parameter.
     * @param desc CMPluginDescriptor Supplies the plug-in descriptor for the object.
     * @param config ICCLConfiguration Supplies the configration object for the object.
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
     * @param upgradeData CMUpgradeData Supplies the upgrade data that is to be upgraded and the properties that are available to the plug-ins.
     * @return  CMUpgradeResult The results of upgrading the object.
     */
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData upgradeData) throws Exception
    {
        // Exceptions from _upgrade are turned into an error result, so callers never see them
        // thrown.
        CMUpgradeResult result = null;
        try
        {
            result = _upgrade(upgradeData);
        }
        catch(Exception ex)
        {
            result = CMUpgradeResultFactory.createErrorUpgradeResult(ex.getMessage());
        }
     
        return result;
    }

    private CMUpgradeResult _upgrade(CMUpgradeData upgradeData) throws Exception
    {
    	CMUpgradeResult result = null;
    	// A null upgradeData falls through to the not-required result rather than returning null.
    	if (upgradeData == null)
        {
    		// ignore
        }
        else
        {
        	// if no custom tags is assigned before, start to assign tag
        	String tags = (String)upgradeData.getPropertyValue("tags");
        	// Objects that already have any tags value, even one without these defaults, are never
        	// changed.
        	if(tags == null)
        	{
        		// for dashboard 
        		String tag= TAG_DASHBOARD;
        		String iconURI = (String)upgradeData.getPropertyValue("iconURI");
        		// A missing iconURI keeps the dashboard tag; only an iconURI containing the
        		// common-catalog marker selects the workspace tag.
        		if(iconURI != null)
        		{
        			// for workspace 
        			if(iconURI.contains(">#common-catalog<"))
        			{
        				tag= TAG_WORKSPACE;
        			}
        		}
		        
        		// build tag xml
        		StringBuffer upgradedTags = new StringBuffer();
		        // The CM namespace prefixes go on the tags root so the result carries the same
		        // namespace declarations as other CM property XML.
		        upgradedTags.append("<tags").append(XMLElement.getCMPrefixes()).append("><value><item>").append(tag).append("</item></value></tags>");
		        
		        // set upgraded data
		        HashMap<String, String> upgradedData = new HashMap<String, String>();
			    upgradedData.put("tags", upgradedTags.toString());
			    
			    result = CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
        	}
        }
        
        // Every path that set no success result, including the null input, ends here as update not
        // required.
        if(result == null)
        {
        	// update not required
        	result = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        }
        
        return result;
    }
}
