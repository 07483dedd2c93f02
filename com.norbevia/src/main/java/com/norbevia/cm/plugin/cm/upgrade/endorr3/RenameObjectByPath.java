package com.norbevia.cm.plugin.cm.upgrade.endorr3;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.plugin.cm.upgrade.utils.PathMatcherWithCAMID;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;

/**
 * This upgrade plug-in will rename all objects conditionally.
 * This upgrade plug-in is intended to be used for any object type which uses a full name property (name) which is the searchPath path and the
 * local name (name).
 * 
 * <b>Specification:<br/><br/>
 * <b>Description:</b><br/> Use this plug-in to rename all objects which matches the pathParam.<br/><br/>
 *
 * <b>Initialization Parameters:</b><ul>
 * <li><b>path (mandatory)</b><br/><br/>
 *  The xml contains paths. If object path matches any xpath in the xml, plug-in will rename object.</li>
 *  <li><b>newNameId (mandatory)</b><br/><br/>
 *  The id of the new name of the CM object.</li>
 * </ul>
 */
public class RenameObjectByPath implements CMUpgradePlugin
{
    /**
     * Raw XML text of the "path" init parameter, parsed lazily into the matcher on the first
     * upgrade call.
     */
    private String pathParam;
    private PathMatcherWithCAMID matcher;
    private String newNameId;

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
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
    {
        pathParam = desc.getParameters().get("path");
        newNameId = desc.getParameter("newNameId");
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
    	// The matcher is built on first use rather than in initialize, so a bad path parameter
    	// surfaces as a CMException from upgrade.
    	if (matcher == null)
    	{
    		initPath();
    	}
    	// A null upgradeData is checked only after the matcher is built, so initPath runs even for
    	// a null call.
    	if (upgradeData == null)
    	{
                return null;
    	}

        try
        {
            String nameXML = (String) upgradeData.getPropertyValue("name");
            String searchPath = CMDataUpgradeUtils.getPropertyValue(upgradeData, "searchPath");
            // Objects without a searchPath cannot be matched and are left untouched by returning
            // null.
            if (searchPath == null)
            {
                return null;
            }
            
            // Only objects whose searchPath matches one of the configured paths are renamed; all
            // others return null.
            if (matcher.match(searchPath) == false)
            {
                return null;
            }


            
            // Update name to use the new name Id
            nameXML = UpgradeUtils.updateName(nameXML, newNameId);

            // Only the name property is replaced; every other property of the object stays as it
            // was.
            HashMap<String, String> upgradedData = new HashMap<String, String>();
            upgradedData.put("name", nameXML);

            return CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
        }
        catch (Exception ex)
        {
            // Any failure while reading or renaming becomes an error result carrying the exception
            // message instead of propagating.
            return CMUpgradeResultFactory.createErrorUpgradeResult(ex.getMessage());
        }
    }

    private void initPath() throws CMException
    {
    	// When the path parameter does not parse to an element, matcher stays null and is retried
    	// on the next upgrade call.
    	XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(pathParam);
    	if (rootEl == null)
    	{
    		return;
    	}
    	
    	// The root element's text value, not the element itself, is handed to the matcher.
    	matcher  = new PathMatcherWithCAMID(rootEl.value_);
    }
}
