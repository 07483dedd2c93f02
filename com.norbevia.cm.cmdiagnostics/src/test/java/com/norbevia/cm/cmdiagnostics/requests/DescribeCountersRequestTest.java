/*
 * Checks a DescribeCountersRequest both ways. The rendered diagnostics request must name the asked
 * counter under describe/counter. A canned diagnostics reply must then parse into a Counter,
 * looked up by name, with its type and description filled in.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class DescribeCountersRequestTest {

	/** diagnostics/describe as the CM answers it */
	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope"
			+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
			+ "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>\r\n  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n"
			+ "<cm:diagnosticsResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n<counter>\r\n"
			+ "<name>requestDuration</name>\r\n<type>timer</type>\r\n<description>Time spent in a request</description>\r\n"
			+ "</counter>\r\n</cm:diagnosticsResponse>  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";

	@Test
	public void countersAreDescribed() throws Exception {
		DescribeCountersRequest request = new DescribeCountersRequest(new String[] { "requestDuration" });
		// Renders the request as it would be posted and parses its HTTP body back as XML, so its
		// elements can be checked by XPath.
		Document sent = DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(CMRequestRenderer.get()
				.renderRequest(request, "http://localhost:9300/p2pd/servlet", "101:pp", "",
						"http://developer.norbevia.com/schemas/bibus/3/")));
		// local-name() matches the envelope, body and diagnostics elements whatever prefix they
		// carry.
		assertEquals("requestDuration", sent.valueOf("/*[local-name()='Envelope']/*[local-name()='Body']"
				+ "/*[local-name()='diagnostics']/describe/counter"));

		// The reply's counter element gives name, type and description; getCounters is then keyed
		// by the counter name.
		request.parse(DocumentHelper.parseText(REPLY));
		Counter counter = request.getCounters().get("requestDuration");
		assertEquals("timer", counter.getType());
		assertEquals("Time spent in a request", counter.getDescription());
	}
}
