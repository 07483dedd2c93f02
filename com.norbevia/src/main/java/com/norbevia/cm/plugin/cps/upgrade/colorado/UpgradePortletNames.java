/*
 * Supplies the colorado portlet name upgrade: the resource path of its upgrade XML and the handles
 * or producer paths it covers.
 */
package com.norbevia.cm.plugin.cps.upgrade.colorado;

import com.norbevia.cm.plugin.cps.upgrade.BaseUpgradePortletNames;

import java.util.HashMap;
import java.util.Map;

public class UpgradePortletNames extends BaseUpgradePortletNames {

	@Override
	protected String getUpgradeSpecPath() {
		return "com/norbevia/cm/plugin/cps/upgrade/colorado/portletnamesupgrade.xml";
	}
	
	@Override
	protected Map<String,String> getUpgradeSpec() {
		// Keys are portlet handles or service paths. Each value lists property names after a
		// leading '|' separator; for example, the nav producer gets name, description and
		// serviceDescription.
		Map<String,String> upgradeSpec = new HashMap<String,String>();
		
		upgradeSpec.put( "/wsrp/cps4/portlets/nav", "|name|description|serviceDescription" );
		upgradeSpec.put( "navigator", "|name|description" );
		upgradeSpec.put( "viewer", "|name|description" );
		upgradeSpec.put( "search", "|name|description" );
		upgradeSpec.put( "/wsrp/cps4/portlets/sdk", "|name|description|serviceDescription" );
		upgradeSpec.put( "remote", "|name|description" );
		upgradeSpec.put( "/wsrp/cps4/portlets/utility", "|name|serviceDescription" );
		upgradeSpec.put( "/wsrp/fragments/markup/handle/cmm", "|name|description" );
		upgradeSpec.put( "/wsrp/cps4/portlets/cmm", "|name|description" );
		upgradeSpec.put( "history_chart", "|name" );
		upgradeSpec.put( "watchlist", "|name" );
		upgradeSpec.put( "parent_diagrams", "|name" );
		upgradeSpec.put( "diagrams", "|name" );

		// Portlet instances list only searchPath, unlike every other entry.
		upgradeSpec.put( "portletInstance", "|searchPath" );
	    return upgradeSpec;
    }	
	
}
