/*
 * Relocates a baseModule under a newly created dataSourceSchema through three content manager
 * requests. The upgrade method reads the module's searchPath and renames the module within its
 * dataSourceConnection parent, using a date-based name. It then adds a dataSourceSchema to that
 * connection, built from the module's catalog, schema, status and defaultName, and moves the
 * renamed module into the new schema. Each step uses the searchPath taken from the previous
 * response, so the order is fixed. A failure at any step yields a not-upgraded result with an
 * error message, and objects whose UPGRADE_FROM is DEPLOYMENT return null.
 */
package com.norbevia.cm.plugin.cm.upgrade.heliosr5;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This upgrade plug-in moves a baseModule below a new dataSourceSchema.
 * The baseModule is renamed, a dataSourceSchema is added to its parent dataSourceConnection
 * and the baseModule is moved into that dataSourceSchema.
 * Objects coming from a deployment are not upgraded.
 */
public class BaseModuleUpgrade implements CMUpgradePlugin
{
	/**
	 * This JSON is appended to the request XML without escaping, so it must stay free of
	 * characters such as < and &.
	 */
	private static final String DEFAULT_DATASOURCESCHEMA_SPEC = "{\"dataStatistics\":\"all\",\"excludedTables\":[],\"version\":\"1.0\",\"importPrimaryForeignKeys\":true,\"dataSamplingSize\":1000}";
	/**
	 * This schemaType value is written on every dataSourceSchema this plug-in adds.
	 */
	private static final String DEFAULT_DATASOURCESCHEMA_SCHEMATYPE = "user";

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
	    if (upgradeData == null)
	    {
	        return null;
	    }
	        
	    // The comparison ignores case, so "deployment" also returns null here.
	    String upgradeFrom = (String)upgradeData.getPropertyValue("UPGRADE_FROM");
	    if(upgradeFrom.equalsIgnoreCase("DEPLOYMENT"))
	    {
	    	return null;
	    }
	    
	    String baseModuleOriginalSearchPath = getPropertyValue(upgradeData, "searchPath");
	    // The axis suffix turns the module path into the path of its parent connection, e.g.
	    // "/x/baseModule[@name='m']" becomes
	    // "/x/baseModule[@name='m']/parent::dataSourceConnection".
	    String dataSourceConnectionSearchPath = new StringBuilder(baseModuleOriginalSearchPath).append("/parent::dataSourceConnection").toString();
	    
	    CMUpgradeResult retResult = new CMUpgradeResult();
	    String strErrMsg = null;
	    try
	    {
	    	 // The rename changes the module's path, so the connection path is rebuilt from the
	    	 // returned new path before the schema is added.
	    	 String baseModuleNewSearchPath = renameBaseModule(baseModuleOriginalSearchPath, dataSourceConnectionSearchPath);
	    	 dataSourceConnectionSearchPath = new StringBuilder(baseModuleNewSearchPath).append("/parent::dataSourceConnection").toString();	    	 
	    	 String dataSourceSchemaSearchPath = addDataSourceSchema(dataSourceConnectionSearchPath, upgradeData);
	    	 // The move must come last, because it needs both the renamed module's path and the
	    	 // new schema's path.
	    	 moveBaseModule(baseModuleNewSearchPath, dataSourceSchemaSearchPath);
		} 
	    catch (Exception e)
		{
			// Exceptions without a message, such as a NullPointerException from a missing response
			// node, fall back to toString so that strErrMsg is never null on failure.
			strErrMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
		}

	    if(strErrMsg != null)
	    {
	    	retResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
	    	List<CMUpgradeMessage> msgs = new ArrayList<CMUpgradeMessage>();
	    	msgs.add(new CMUpgradeMessage(strErrMsg, CMUpgradeConstants.SEVERITY_ERROR));
	    	retResult.setMessages(msgs);
	    }
	    else
	    {
	    	retResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
	    }
	    // The next action is continue whether or not the steps succeeded.
	    retResult.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

        return retResult;
    }


    private String renameBaseModule(String baseModuleSearchPath, String dataSourceConnectionSearchPath) throws Exception
    {
    	// The current ISO date string serves as the module's new name.
    	String newName = CMDateUtils.getIsoDate();
		String renameRequest = CMDataUpgradeUtils.buildMoveRename(baseModuleSearchPath, dataSourceConnectionSearchPath, "baseModule", newName);
		String response = ContentManager.getInstance().ExecuteStaticRequest(renameRequest, false, true);
		// A null response or any SOAP fault text counts as failure. The response is put into the
		// exception, whose message then becomes the upgrade error.
		if (response == null || response.indexOf("<SOAP-ENV:Fault") != -1)
		{
			throw new Exception("Rename baseModule failed:\n" + (response != null ? response:""));
		}
		
		// The rename response carries the new searchPath at item/searchPath/value.
		return getSearchPathFromResponse(response, "./item/searchPath/value");
    }

    private String addDataSourceSchema(String dataSourceConnectionSearchPath, CMUpgradeData upgradeData) throws Exception
    {
    	String addRequest = CMDataUpgradeUtils.buildAdd(dataSourceConnectionSearchPath, "dataSourceSchema", getDataSourceSchemaProperties(upgradeData));
		String response = ContentManager.getInstance().ExecuteStaticRequest(addRequest, false, true);
		if (response == null || response.indexOf("<SOAP-ENV:Fault") != -1)
		{
			throw new Exception("Add dataSourceSchema failed:\n" + (response != null ? response:""));
		}
		
		// The add response nests the new object's path one level deeper, under addResult.
		return getSearchPathFromResponse(response, "./item/addResult/item/searchPath/value");
    }
    
    private void moveBaseModule(String baseModuleSearchPath, String dataSourceSchemaSearchPath) throws Exception
    {
    	String moveRequest = CMDataUpgradeUtils.buildMove(baseModuleSearchPath, dataSourceSchemaSearchPath);
        String response = ContentManager.getInstance().ExecuteStaticRequest(moveRequest, false, true);
		if (response == null || response.indexOf("<SOAP-ENV:Fault") != -1)
		{
			// The move returns no path, so only a fault is checked.
			throw new Exception("Move baseModule failed:\n" + (response != null ? response:""));
		}
    }
    
    private String getPropertyValue(CMUpgradeData upgradeData, String propName) throws Exception
	{
    	// Get client specified property (input)
		String propXML = (String)upgradeData.getPropertyValue(propName);
		// Returns null when the property is absent or empty, or when it has no value child.
		if ((propXML != null) && (propXML.length() > 0))
		{
			// Parse the property into an XML element
			XMLDocParser parser = new XMLDocParser();
			// The fragment's root is expected to contain a child named after the property itself,
			// e.g. a searchPath element for "searchPath".
			XMLElement propEl = parser.readXMLFragment(propXML).getRootXMLElement().getChildWithName(propName);
			XMLElement propValueEl = propEl.getOptionalChildWithName("value");
			if (propValueEl != null)
			{
				// Get value contained in the XML
				return propValueEl.value_;
			}
		}
		
		return null;
	}
    
    private List<String> getDataSourceSchemaProperties(CMUpgradeData upgradeData) throws Exception
    {
    	List<String> props = new ArrayList<String>();
    	String catalog = getPropertyValue(upgradeData, "catalog");
    	String schema = getPropertyValue(upgradeData, "schema");
    	// The baseModule status is mapped to a schema status before it is written.
    	String status = convertBaseModuleStatus(getPropertyValue(upgradeData, "status"));
    	String defaultName = getPropertyValue(upgradeData, "defaultName");
    	StringBuilder strBuf = new StringBuilder();
    	// Only defaultName passes through XMLUtils.escape; catalog, schema and status are appended
    	// as read, and a null for any of these three becomes an empty value.
    	strBuf.append("    <defaultName xsi:type=\"bus:stringProp\">\n")
    	        .append("            <value xsi:type=\"xsd:string\">").append(XMLUtils.escape(defaultName)).append("</value>\n")
    	       .append("          </defaultName>\n")
				.append("          <catalog xsi:type=\"bus:stringProp\">\n")
			    .append("            <value xsi:type=\"xsd:string\" xml:space=\"preserve\">").append(catalog != null ? catalog : "").append("</value>\n")
			   .append("          </catalog>\n")
			   .append("          <schema xsi:type=\"bus:stringProp\">\n")
				.append("            <value xsi:type=\"xsd:string\" xml:space=\"preserve\">").append(schema != null ? schema : "").append("</value>\n")
				.append("          </schema>\n")
				.append("          <status xsi:type=\"bus:stringProp\">\n")
			    .append("            <value xsi:type=\"xsd:string\" xml:space=\"preserve\">").append(status != null ? status : "").append("</value>\n")
			    .append("          </status>\n")
			    .append("          <schemaType xsi:type=\"bus:stringProp\">\n")
				.append("            <value xsi:type=\"xsd:string\" xml:space=\"preserve\">").append(DEFAULT_DATASOURCESCHEMA_SCHEMATYPE).append("</value>\n")
				.append("          </schemaType>\n")
				.append("          <specification xsi:type=\"cm:anyTypeProp\">\n")
			    .append("            <value xsi:type=\"xsd:string\" xml:space=\"preserve\">").append(DEFAULT_DATASOURCESCHEMA_SPEC).append("</value>\n")
			    .append("          </specification>\n");
    	// All property XML goes into a single list element for buildAdd.
    	props.add(strBuf.toString());
    	
    	return props;
    }
    
    private String getSearchPathFromResponse(String response, String xPath) throws Exception
    {
    	Element resultElement = CMDataUpgradeUtils.parseResponse(response);
        Node searchPathNode = resultElement.selectSingleNode(xPath);
        // dom4j's selectSingleNode returns null when nothing matches, so a response without the
        // expected path throws here and ends in the error result.
        return searchPathNode.getText();
    }
    
    private String convertBaseModuleStatus(String oldStatus)
    {
    	if(oldStatus == null)
    	{
    		return null;
    	}
    	
    	// Any status other than the three mapped ones becomes "", e.g. "pending" maps to "".
    	String newStatus = "";
    	if (oldStatus.equalsIgnoreCase("succeeded"))
    	{
    		newStatus = "loaded";
    	}
		else if (oldStatus.equalsIgnoreCase("executing"))
		{
			newStatus = "loading";
		}
		else if (oldStatus.equalsIgnoreCase("failed"))
		{
			newStatus = "error";
		}
    	
    	return newStatus;
    }
}
