/*
 * Reuses the parent's icon-URI upgrade but replaces its table in initialize, so only the
 * canUseRepository capability receives an icon.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;

import java.util.Hashtable;

public class AddRepositoryCapabilityIconURI extends AddUserCapabilityIconURIs
{
	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
			throws Exception 
			{
		capabilityAndIconURI = new Hashtable<String, String>();
		capabilityAndIconURI.put("canUseRepository", "access_repository_grant.gif");
	}
}
