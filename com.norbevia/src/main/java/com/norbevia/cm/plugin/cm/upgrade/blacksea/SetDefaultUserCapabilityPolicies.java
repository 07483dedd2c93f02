/*
 * Upgrade plugin that replaces the userCapabilityPolicies property with a fixed default read from
 * a bundled XML script. The script is parsed on the first upgrade call and the serialized element
 * is cached in defaultUserCapabilityPolicies_. Every later call reuses that string and reports
 * UPGRADED with CONTINUE, whatever the incoming data holds.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SetDefaultUserCapabilityPolicies implements CMUpgradePlugin
{
    private static final String UPGRADE_SCRIPT = "/WEB-INF/cm/initialContent/006.CMUpdateUserCapabilityPolicies.xml";

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config ) throws Exception {}
    public void terminate() throws Exception {}
    
    /**
     * Cached serialized XML of the default element; it stays null until loadData succeeds, so a
     * failed load is tried again on the next upgrade call.
     */
    String defaultUserCapabilityPolicies_ = null;
	
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
	{
		if ( defaultUserCapabilityPolicies_ == null )
			loadData();
		// The incoming data is never read; the same default string is returned for every object.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userCapabilityPolicies", defaultUserCapabilityPolicies_);
		CMUpgradeResult result = new CMUpgradeResult();
		result.setData(map);
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);		
		return result;
	}

	private void loadData() throws CMException
	{
		CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
		InputStream stream = resourceLoader.getResourceInputStream(UPGRADE_SCRIPT);
		
		// A null stream means the script could not be found and is raised as a cmNoConfigScript
		// error.
		if ( stream == null ) 
			throw new CMException("cmNoConfigScript", new CMException.Parm("Script", UPGRADE_SCRIPT));		

		SAXReader reader = new SAXReader();
		// do not resolve external entities
		try
		{
			// External entities are switched off before parsing; a parser that rejects either
			// feature is silently tolerated.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch ( SAXException ignore ) {}
		org.dom4j.Document doc = null;
		
		try 
		{
			doc = reader.read( stream );
		} 
		catch ( DocumentException ex ) 
		{
			throw new CMException( ex, "cmBadConfigFile", new CMException.Parm[] {new CMException.Parm("File", UPGRADE_SCRIPT)});
		}
		try { stream.close(); } catch ( IOException ignore ) {}
		
		// The // expression matches at any depth, and exactly one element match is required: zero
		// or several matches, or a non-element node, raise cmBadConfigFile.
		List nodes = doc.selectNodes( "//userCapabilityPolicies");
		if ( nodes != null && nodes.size() == 1 && nodes.get(0) instanceof Element ) {
			Element node = (Element) nodes.get(0);
			// asXML includes the element's own tag, so the stored value is the whole
			// userCapabilityPolicies element.
			defaultUserCapabilityPolicies_ = node.asXML();
			return;
		}
		
		throw new CMException("cmBadConfigFile", new CMException.Parm("File", UPGRADE_SCRIPT));		
	}
}
