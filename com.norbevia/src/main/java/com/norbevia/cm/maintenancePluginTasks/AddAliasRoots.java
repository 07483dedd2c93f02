/*
 * Maintenance task that creates an aliasRoot object under each search path supplied in the task
 * data. Each object carries the properties of every alias root in the server configuration.
 * initialize must store the task data before invoke reads it. When the configuration has no
 * alias-root list, the task only traces and adds nothing. Each add is sent through ContentManager,
 * and a missing or SOAP-fault response throws CMException.
 */
package com.norbevia.cm.maintenancePluginTasks;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMMaintenancePluginTask;
import com.norbevia.cm.server.CMMaintenanceTaskData;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

public class AddAliasRoots extends CMMaintenancePluginTask
{

	private CMMaintenanceTaskData data_;
	private List<String> searchPathsToAdd_;

	private List<IConfiguration.AliasRoot> aliasRoots_ = null;
	
	@Override
	public void initialize(CMMaintenanceTaskData data)
	{
		data_ = data;
	}
	
	@Override
	public void invoke() throws CMException 
	{
		IConfiguration config = ConfigurationFactory.getConfig();
		// A null list means alias roots are not configured; an empty list still goes on to send
		// add requests, with no property blocks.
		aliasRoots_	= config.getAliasRoots();
		if(aliasRoots_ == null)
		{
			CMIndications.CMTrace("cmAliasRootsNotConfigured");
			return;
		}
		searchPathsToAdd_ = data_.getSearchPaths();
		addAliasRoots();
	}
	
	private void addAliasRoots() throws CMException
	{
		// The first failing add throws and stops the loop; objects added for earlier paths stay in
		// place.
		for(String sp : searchPathsToAdd_)
		{
			add(sp);
		}
	}
	
	private void add(String searchPath) throws CMException
	{
		// The property blocks are rebuilt from aliasRoots_ for every search path.
		String addRequest = CMDataUpgradeUtils.buildAdd(searchPath, "aliasRoot", getObjectsAndProperties());
		ContentManager cm = ContentManager.getInstance();
		String response = cm.ExecuteStaticRequest(addRequest, false, true);
		if(response == null)
		{
			throw new CMException("Failed to add AliasRoot. No response.");
		}
		
		// Faults are found by searching the raw response text for the SOAP fault element, not by
		// parsing it.
		if(response.indexOf("<SOAP-ENV:Fault") != -1)
		{
			throw new CMException("Failed to add AliasRoot objects:\n" + response);
		}
	}
	
	private List<String> getObjectsAndProperties()
	{
		List<String> objs = new ArrayList<String>();
		for(IConfiguration.AliasRoot root : aliasRoots_)
		{
			// Each value is escaped before it goes into XML element text, so characters such as
			// angle brackets or ampersands cannot break the request.
			String escapedWinURI = XMLUtils.escape(root.getWindowsURI());
			String escapedUnixURI = XMLUtils.escape(root.getUnixURI());
			String escapedName = XMLUtils.escape(root.getName());
			
			StringBuilder strBuf = new StringBuilder();
			
			strBuf.append("          <defaultName xsi:type=\"bus:stringProp\">\n")
			.append("            <value xsi:type=\"xsd:string\">")
			.append(escapedName)
			.append("</value>\n")
			.append("          </defaultName>\n")
			.append("          <windowsURI xsi:type=\"cm:anyURIProp\">\n")
			.append("            <value xsi:type=\"xsd:string\" xml:space=\"preserve\">")
			.append(escapedWinURI)
			.append("</value>\n")
			.append("          </windowsURI>\n")
			.append("          <unixURI xsi:type=\"cm:anyURIProp\">\n")
			.append("            <value xsi:type=\"xsd:string\" xml:space=\"preserve\">")
			.append(escapedUnixURI)
			.append("</value>\n")
			.append("          </unixURI>\n");
			
			// Each list element holds the defaultName, windowsURI and unixURI properties of one
			// alias root.
			objs.add(strBuf.toString());
		}
		
		return objs;
	}
}
