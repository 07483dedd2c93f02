package com.norbevia.cm.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Parses a small document with comments and indentation, then checks the exact text
 * CMDOMUtils.DumpDOM writes for it.
 */
public class CMDOMUtilsTest {
	/** An indented document with a comment: every element and the end marker are dumped. */
	@Test
	public void dumpsAnIndentedDocument() throws Exception {
		// There is one comment before the root and one between its children.
		String xml = "<!-- settings -->\n<a>\n  <b/>\n  <!-- c -->\n  <c/>\n</a>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CMDOMUtils.DumpDOM(doc, out);
		// Each level indents by two spaces, and comments and whitespace text are left out.
		// Removing \r lets the check pass where lines end in CRLF.
		assertEquals("Dom=#document\n  elem=a\n    elem=b\n    elem=c\n--END\n", out.toString("UTF-8").replace("\r", ""));
	}
}
