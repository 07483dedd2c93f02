/*
 * Checks a CMBrowserQueryRequest with includePolicies in both directions. The rendered SOAP query
 * must end its property list with policies and ask for schema information. A canned CM reply whose
 * policies property carries schemaInfo is parsed by the request, and CMBrowserParsingUtil then
 * builds the children of a hand-made root item from the request's response document.
 */
package com.norbevia.cm.cmbrowser.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.cm.cmbrowser.constants.CMBrowserConstants;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.parsing.CMBrowserParsingUtil;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class CMBrowserQueryRequestTest {

	/** query as the CM answers it, with the policies' schema information */
	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope"
			+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
			+ "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>\r\n  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n"
			+ "\t<cm:queryResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n"
			+ "\t\t<queryResult xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[1]\">\r\n"
			+ "\t\t\t<item xsi:type=\"cm:folder\">\r\n"
			+ "\t\t\t\t<defaultName xsi:type=\"cm:tokenProp\"><value xsi:type=\"xsd:string\">Samples</value></defaultName>\r\n"
			+ "\t\t\t\t<searchPath xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\">/content/folder[@name='Samples']</value></searchPath>\r\n"
			+ "\t\t\t\t<hasChildren xsi:type=\"cm:booleanProp\"><value xsi:type=\"xsd:boolean\">true</value></hasChildren>\r\n"
			+ "\t\t\t\t<objectClass xsi:type=\"cm:classEnumProp\"><value xsi:type=\"cm:classEnum\">folder</value></objectClass>\r\n"
			+ "\t\t\t\t<policies xsi:type=\"cm:policyArrayProp\"><schemaInfo><acquired>true</acquired></schemaInfo>"
			+ "<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:policy[0]\"/></policies>\r\n"
			+ "\t\t\t</item>\r\n\t\t</queryResult>\r\n\t</cm:queryResponse>\r\n  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";

	@Test
	public void childrenWithPoliciesAreQueriedAndBuilt() throws Exception {
		CMBrowserQueryRequest request = new CMBrowserQueryRequest("/content/*", CMBrowserConstants.MINIMAL_PROPS, true);
		Document sent = DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(CMRequestRenderer.get()
				.renderRequest(request, "http://localhost:9300/p2pd/servlet", "101:pp", "",
						"http://developer.norbevia.com/schemas/bibus/3/")));
		// local-name() matches the envelope, body and query elements whatever namespace prefix the
		// renderer gives them.
		String query = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='query']";
		// The constructor appends policies after the given properties, so it must be the last item
		// of the properties list.
		assertEquals("policies", sent.valueOf(query + "/properties/item[last()]"));
		// The schemaInfo option appears because the constructor sets options_schemaInfo to the
		// includePolicies flag.
		assertEquals("true", sent.valueOf(query + "/options/schemaInfo"));

		request.parse(DocumentHelper.parseText(REPLY));
		CMBrowserTreeItem content = new CMBrowserTreeItem("Public Folders", "/content");
		// REPLY holds a single item, which becomes the first and only child of the root.
		CMBrowserParsingUtil.addChildrenTo(content, request.getResponseDocument());
		CMBrowserTreeItem samples = content.getChildrenAsList().get(0);
		assertEquals("Samples", samples.getName());
		assertEquals("folder", samples.getObjectClass());
		assertTrue(samples.hasChildren());
		// The reply's policy array is empty, so acquired can only come from the acquired element
		// inside the policies' schemaInfo.
		assertTrue(samples.getPolicies().isAcquired());
	}
}
