/*
 * Sets an iconURI property on capability objects whose userCapability value appears in a fixed
 * table. initialize fills the table, upgrade parses the value out of the userCapability XML and
 * looks it up, and terminate clears the table again. upgrade must therefore run between initialize
 * and terminate.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;

import java.util.Hashtable;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;

public class AddUserCapabilityIconURIs implements CMUpgradePlugin
{
	/**
	 * Maps a userCapability value to an icon file name; subclasses replace the whole table in
	 * their own initialize.
	 */
	protected Hashtable<String,String> capabilityAndIconURI;
	
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		CMUpgradeResult result = new CMUpgradeResult();
		Map<String, String> update = new Hashtable<String,String>();
		
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		result.setData(update);
		
		// A null data or a missing property falls through to a not-required result whose data map
		// is empty.
		String xmlProp = data == null ? null : (String)data.getPropertyValue("userCapability");
		if (xmlProp != null)
		{
			String capability = getPropertyValue(xmlProp);
			String uri = capabilityAndIconURI.get(capability);
		
			if (uri != null)
			{
				// For canUseDashboardViewer this yields an anyURI property whose value is
				// access_dashboard_viewer_grant.gif.
				update.put("iconURI", "<iconURI xsi:type=\"cm:anyURIProp\"><value xsi:type=\"xsd:string\">" + uri + "</value></iconURI>");
				result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
				
				return result;
			}
		}
		
		result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
		return result;
    }

	private String getPropertyValue(String xml) throws Exception
	{
		Document document = UpgradeUtils.parseXMLValue(xml);
		Node node = document.selectSingleNode("//value/text()");
		
		if (node != null)
				return node.getText();
		
		// An empty string matches no key, so XML without a value text leads to a not-required
		// result.
		return "";
	}

	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
			throws Exception 
	{
		capabilityAndIconURI = new Hashtable<String, String>();
		
		capabilityAndIconURI.put("canImportRelationalMetadata", "access_import_relational_metadata_grant.gif");
		capabilityAndIconURI.put("canUseDashboardViewer", "access_dashboard_viewer_grant.gif");
		capabilityAndIconURI.put("canUsePersonalDataSourceCredentials", "access_manage_own_signons_grant.gif");
		capabilityAndIconURI.put("canUseSelfServicePackageWizard", "access_ss_package_wizard_grant.gif");
	}

	@Override
	public void terminate() throws Exception 
	{
		capabilityAndIconURI = null;
	}
}
