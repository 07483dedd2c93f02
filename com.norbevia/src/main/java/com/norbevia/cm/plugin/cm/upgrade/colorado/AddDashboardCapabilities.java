package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.dbstore.CMDbStoreUpgrade;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.Collections;

import org.dom4j.Element;

/**
 * 
 * This plugin is responsible for adding security function capabilities 
 * for the dashboard feature.
 * 
 * If the canUseDashboardViewer secured function already exists, its nameID
 * is set to "cmInitCanUseDashboardViewer"; otherwise the initialization
 * script that adds the capabilities is run.
 * 
 */
public class AddDashboardCapabilities implements CMUpgradePlugin {
	public static final String SCRIPT_ADD_DASHBOARD_CAPS = "CMUpgradeScript_addDashboardCapabilities.xml";
	public static final String CANUSEDASHBOARDVIEWER_NAMEID_XML = "<nameID xsi:type=\"cm:stringProp\">\n"+
								                                  "    <value xsi:type=\"xsd:string\">cmInitCanUseDashboardViewer</value>\n"+
								                                  "</nameID>";
	//
	// Whether the canUseDashboardViewer capability is already present decides the action:
	// if it is found it is renamed, otherwise the initialization script is run to add it.
	//
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
	{
		// Nothing to do when called from a deployment.
		if (CMDataUpgradeUtils.getIsFromDeployment(data))
		{
			// A null result here, unlike the error and success results below, means the deployment
			// path is left to another plugin.
			return null;
		}

		CMUpgradeResult result = null;
		try
		{
			// The capability is searched among all secured functions under /capability, so a rerun
			// finds it and renames instead of running the script twice.
			Element canUseDashboardViewerEle = retrieveCanUseDashboardViewerFromCM();
			if (null != canUseDashboardViewerEle)
			{
				renameCanUseDashboardViewerCapability(canUseDashboardViewerEle);
			}
			else
			{
				// The script runs only when no canUseDashboardViewer item was returned; running it
				// again after success would try to add the capability a second time.
				CMDbStoreUpgrade.RunCMUpgradeScript(SCRIPT_ADD_DASHBOARD_CAPS);
			}
			
			result = CMUpgradeResultFactory.createSuccessUpgradeResult(Collections.EMPTY_MAP);
		}
		catch (Exception e) 
		{
			// Any failure in the query, rename or script becomes an error result carrying only the
			// exception message, so the stack trace is not kept.
			result = CMUpgradeResultFactory.createErrorUpgradeResult(e.getMessage());
		}
		return result;
	}

	private Element retrieveCanUseDashboardViewerFromCM() throws Exception
	{
		String response = queryCMForSecuredFunctions();
		Element queryResultEle = CMDataUpgradeUtils.parseResponse(response);
		return getCanUseDashboardViewerSecuredFunctionElment(queryResultEle);
	}
	
	private String queryCMForSecuredFunctions() throws Exception
	{
		String[] queryProps = new String[] { "userCapability", "searchPath" };
		String query = CMDataUpgradeUtils.buildQuery("/capability//securedFunction", queryProps);
		// Query failures surface through validateResponse throwing, which upgrade turns into an
		// error result.
		String response = ContentManager.getInstance().ExecuteStaticRequest(query, false, true);
		CMDataUpgradeUtils.validateResponse(response);
		return response;
	}
	
	private Element getCanUseDashboardViewerSecuredFunctionElment(Element queryResultEle)
	{
		// - Get the securedFunction item whose userCapability
		//   node has value canUseDashboardViewer.
		Element canUseDashboardViewerEle = (Element)queryResultEle.selectSingleNode(
				                              "./item[userCapability/value='canUseDashboardViewer']");
		
		return canUseDashboardViewerEle;
	}

	private void renameCanUseDashboardViewerCapability(Element canUseDashboardViewerEle) throws Exception
	{
		String searchPath = canUseDashboardViewerEle.valueOf("searchPath/value");
		// valueOf yields an empty string rather than null when the path is missing, so an empty
		// searchPath gets past this check.
		if (null == searchPath)
		{
			throw new Exception("Error: No searchPath returned from query.");
		}
		String propsToUpdateXML = CANUSEDASHBOARDVIEWER_NAMEID_XML;
		// Only nameID is sent, so the other properties of the secured function are left as they
		// are.
		String update = CMDataUpgradeUtils.buildUpdate(searchPath, "securedFunction", new String[]{ propsToUpdateXML });
		String response = ContentManager.getInstance().ExecuteStaticRequest(update, false, true);
		CMDataUpgradeUtils.validateResponse(response);
	}

	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
			throws Exception 
	{
		// No-op
	}

	@Override
	public void terminate() throws Exception 
	{
		// No-op
	}
}
