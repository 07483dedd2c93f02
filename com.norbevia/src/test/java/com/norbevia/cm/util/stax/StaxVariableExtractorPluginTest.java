package com.norbevia.cm.util.stax;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class StaxVariableExtractorPluginTest {
	/**
	 * Text the reader delivers in several events (around an entity reference) is kept whole, and
	 * replaying the element, as the post-parse pass does, gives the same value.
	 */
	@Test
	public void splitTextIsKeptWhole() throws Exception {
		StaxVariableExtractorPlugin plugin = new StaxVariableExtractorPlugin(
				new Path[] { new Path("blob", new PathParser("/securityBlob")) }, new Path[0]) {
		};
		// The reader may deliver a&amp;b as several text events, and the delegate passes each one
		// to the plugin.
		XMLStreamReader reader = new StaxSectionDelegate(XMLInputFactory.newInstance().createXMLStreamReader(
				new StringReader("<CAM><securityBlob>a&amp;b</securityBlob></CAM>")), plugin, new PathParser("/CAM"));
		while (reader.hasNext())
			reader.next();
		assertEquals("a&b", plugin.getTextValue("blob"));

		// Replays the element with its text in one call; the value must come out the same, not
		// added to the first.
		plugin.startElement("securityBlob");
		plugin.text("a&b");
		plugin.endElement("securityBlob");
		assertEquals("a&b", plugin.getTextValue("blob"));
	}
}
