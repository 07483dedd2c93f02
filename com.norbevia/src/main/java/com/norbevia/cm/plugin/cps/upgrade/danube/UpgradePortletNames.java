/*
 * Tailors the base portlet name upgrade for danube. Only the datastores handle and portlet
 * instances are in the spec, and pagelets are identified by their English name. Object class can
 * be inferred from the last step of the search path, and anything outside /portal/portalPackage is
 * pruned.
 */
package com.norbevia.cm.plugin.cps.upgrade.danube;

import com.norbevia.cm.plugin.cps.upgrade.BaseUpgradePortletNames;
import com.norbevia.cm.server.CMException;

import java.util.HashMap;
import java.util.Map;

public class UpgradePortletNames extends BaseUpgradePortletNames {

	@Override
	protected String getUpgradeSpecPath() {
		return "com/norbevia/cm/plugin/cps/upgrade/danube/portletnamesupgrade.xml";
	}
	
	@Override
	protected Map<String,String> getUpgradeSpec() {
		Map<String,String> upgradeSpec = new HashMap<String,String>();
		
		upgradeSpec.put( "datastores", "|name|description" );
		upgradeSpec.put( "portletInstance", "|searchPath" );
	    return upgradeSpec;
    }	
	
	// Pagelets are only upgraded if their English name is Data Stores
	// and the datastores handle is in the upgrade spec
	@Override
	protected String lookupHandle( String objectClass, String handle, String bindingXML, String nameXML ) throws CMException {
		String h = null;
		
		if( "pagelet".equals( objectClass ) ) {
			if( nameXML != null && !"".equals( nameXML ) ) {
				String name = extractName( nameXML, "en" );
				if( "Data Stores".equals( name )) {
					h = "datastores";
					// Returns datastores only if the inherited upgradeHandles map contains it; a
					// pagelet with any other name ends as null.
					return upgradeHandles.containsKey( h ) ? h : null;
				}	
			}
		} else {
			h = super.lookupHandle( objectClass, handle, bindingXML, nameXML );
		}
		
		return h;
	}
	
	@Override
	protected String getObjectClass( String objectClass, String searchPath, String bindingXML, String portletXML ) {
		if( objectClass != null && !"".equals( objectClass )) {
			return objectClass;
		} else if( searchPath != null && !"".equals( searchPath ) ) {
			// Each pattern needs the class name with a bracketed predicate as the final path step;
			// for example, …/pagelet[@name='x'] gives pagelet. A path matching none of them goes
			// to the base class.
			if( searchPath.matches( ".*/pagelet\\[[^/]*\\]" )) {
				return "pagelet";
			} else if( searchPath.matches( ".*/portletInstance\\[[^/]*\\]" )) {
				return "portletInstance";
			} else if( searchPath.matches( ".*/portlet\\[[^/]*\\]" )) {
				return "portlet";
			} else if( searchPath.matches( ".*/portletProducer\\[[^/]*\\]" )) {
				return "portletProducer";
			}
		}
		return super.getObjectClass( objectClass, searchPath, bindingXML, portletXML );
	}
	
	@Override
	protected boolean pruned( String searchPath ) {
		if( searchPath != null && !"".equals( searchPath )) {
			// A non-empty path is pruned exactly when it does not start with
			// /portal/portalPackage; only null or empty paths reach the base rule.
			return !searchPath.startsWith( "/portal/portalPackage" );
		}
		return super.pruned( searchPath );
	}
	
}
