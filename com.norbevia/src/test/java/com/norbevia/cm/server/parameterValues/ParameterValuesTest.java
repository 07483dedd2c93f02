package com.norbevia.cm.server.parameterValues;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.ibm.json.java.JSONObject;

/**
 * Converts a JSON parameter holding two ranges with XML blob conversion and reads nodes back with
 * XPath over a DOM parse. The first range has both bounds and the second only an end, and both
 * carry inclusive false.
 */
public class ParameterValuesTest {
	/** A range's own inclusive flag is written as the stored value gives it, apart from its bounds' flags. */
	@Test
	public void rangeKeepsItsInclusiveFlag() throws Exception {
		String xml = ParameterValues.JSONToXMLBlob("value", JSONObject.parse("{\"year\": {\"name\": \"year\", \"values\": ["
				+ "{\"inclusive\": false, \"start\": {\"use\": \"2004\", \"display\": \"2004\"}, \"end\": {\"use\": \"2008\", \"display\": \"2008\"}}, "
				+ "{\"inclusive\": false, \"end\": {\"use\": \"2000\", \"display\": \"2000\"}}]}}"));
		// The root element is value, the name passed as the first argument to the conversion.
		String range = "/value/item/value/item";
		assertEquals("false", text(xml, range + "[1]/inclusive"));
		// The start bound's own flag reads true while the range's flag is false, so the two flags
		// are kept apart.
		assertEquals("true", text(xml, range + "[1]/start/inclusive"));
		assertEquals("2008", text(xml, range + "[1]/end/use"));
		assertEquals("false", text(xml, range + "[2]/inclusive"));
	}

	/**
	 * XPath.evaluate returns the text of the first match, or an empty string when nothing matches.
	 */
	private static String text(String xml, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
	}
}
