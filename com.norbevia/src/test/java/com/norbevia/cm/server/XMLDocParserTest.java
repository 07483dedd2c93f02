package com.norbevia.cm.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLDocParserTest {
	/**
	 * One parser reads two documents in turn; the second read gives the second document.
	 */
	@Test
	public void secondDocumentReadWithTheSameParserIsReturned() throws Exception {
		XMLDocParser parser = new XMLDocParser();
		// The result is dropped; only what this read leaves inside the parser matters to the
		// second read.
		parser.readXML("<first><a>1</a></first>");
		XMLElement root = parser.readXML("<second><b>2</b></second>").getRootXMLElement();
		assertEquals("second", root.name_);
		assertEquals("2", root.getChildWithName("b").value_);
	}
}
