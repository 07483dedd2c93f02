/*
 * Runs two upgrade plug-ins on CMUpgradeData maps. The first gets an empty map and must add a
 * default configuration property. The second gets a stored configuration with one Display element
 * and must merge it with the default. configuration() cuts the escaped tree out of the property
 * text and parses it with dom4j so that XPath can read attributes.
 */
package com.norbevia.cm.plugin.cm.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.cm.upgrade.blacksea.SetDefaultContentPowerPlay8Configuration;
import com.norbevia.cm.plugin.cm.upgrade.colorado.UpdateDefaultPowerPlay8Configuration;
import com.norbevia.cmutils.xml.XMLUtils;

/**
 * The PowerPlay 8 configuration the upgrade plug-ins store on /content: the default written where
 * there is none, and read back as XML; a stored one merged with the default.
 */
public class PowerPlay8ConfigurationUpgradeTest
{
	@Test
	public void defaultConfigurationWrittenWhereThereIsNoneReadsBackAsXml() throws Exception
	{
		CMUpgradeData data = new CMUpgradeData();
		// An empty map stands for a store with no configuration yet.
		data.setData(new HashMap<String, String>());
		String stored = new SetDefaultContentPowerPlay8Configuration().upgrade(data).getData().get("powerPlay8Configuration");

		Document configuration = configuration(stored);
		assertEquals("IN,N:1,900", configuration.valueOf("/CfgTree/PWQ/Control/@PPDSTimeoutSec"));
		assertEquals("IN,,30", configuration.valueOf("/CfgTree/SRV/PWR/@TempFileDeletionTime"));
	}

	@Test
	public void defaultElementMissingFromTheStoredConfigurationIsAddedUnderItsParent() throws Exception
	{
		CMUpgradeData data = new CMUpgradeData();
		data.setData(new HashMap<String, String>());
		// The tree is held escaped as text in the value element. Its only PWQ child is Display,
		// with its own Resolution value.
		data.getData().put("powerPlay8Configuration", "<powerPlay8Configuration xsi:type=\"cm:xmlEncodedXMLProp\"><value xsi:type=\"xsd:xmlEncodedXML\">"
				+ "&lt;CfgTree Class=\"TX,,SRV\"&gt;&lt;PWQ&gt;&lt;Display Resolution=\"IN,L:Resolution,2\"/&gt;&lt;/PWQ&gt;&lt;/CfgTree&gt;</value></powerPlay8Configuration>");
		String merged = new UpdateDefaultPowerPlay8Configuration().upgrade(data).getData().get("powerPlay8Configuration");

		Document configuration = configuration(merged);
		// The stored attribute survives the merge.
		assertEquals("IN,L:Resolution,2", configuration.valueOf("/CfgTree/PWQ/Display/@Resolution"));
		// The default's ChartFrame is added under the existing PWQ/Display.
		assertEquals("TX,C,#000000", configuration.valueOf("/CfgTree/PWQ/Display/ChartFrame/@TextColor"));
		// It must not be added at the root instead.
		assertNull(configuration.selectSingleNode("/CfgTree/ChartFrame"));
	}

	/** the configuration tree held XML-encoded in the value of the stored property */
	private static Document configuration(String property) throws Exception
	{
		// Takes everything from the first &lt; through the last &gt;, dropping the wrapper
		// elements, so the cut works only while the wrapper holds no other escaped text.
		String tree = property.substring(property.indexOf("&lt;"), property.lastIndexOf("&gt;") + "&gt;".length());
		return new SAXReader().read(new StringReader(XMLUtils.unescape(tree)));
	}
}
