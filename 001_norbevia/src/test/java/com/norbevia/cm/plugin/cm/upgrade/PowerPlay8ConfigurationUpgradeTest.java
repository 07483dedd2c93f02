package com.norbevia.cm.plugin.cm.upgrade;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.cm.upgrade.blacksea.SetDefaultContentPowerPlay8Configuration;
import com.norbevia.cmutils.xml.XMLUtils;

/**
 * The PowerPlay 8 configuration the upgrade plug-ins store on /content: the default written where
 * there is none, and read back as XML.
 */
public class PowerPlay8ConfigurationUpgradeTest
{
	@Test
	public void defaultConfigurationWrittenWhereThereIsNoneReadsBackAsXml() throws Exception
	{
		CMUpgradeData data = new CMUpgradeData();
		data.setData(new HashMap<String, String>());
		String stored = new SetDefaultContentPowerPlay8Configuration().upgrade(data).getData().get("powerPlay8Configuration");

		Document configuration = configuration(stored);
		assertEquals("IN,N:1,900", configuration.valueOf("/CfgTree/PWQ/Control/@PPDSTimeoutSec"));
		assertEquals("IN,,30", configuration.valueOf("/CfgTree/SRV/PWR/@TempFileDeletionTime"));
	}

	/** the configuration tree held XML-encoded in the value of the stored property */
	private static Document configuration(String property) throws Exception
	{
		String tree = property.substring(property.indexOf("&lt;"), property.lastIndexOf("&gt;") + "&gt;".length());
		return new SAXReader().read(new StringReader(XMLUtils.unescape(tree)));
	}
}
