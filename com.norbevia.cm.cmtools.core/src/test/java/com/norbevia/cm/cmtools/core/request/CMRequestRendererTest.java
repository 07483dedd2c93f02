/*
 * Checks the request renderer in both directions. A query must go out as a SOAP POST with the
 * SOAPAction header, the passport id in the biBus header and a query element in the biBus
 * namespace. checkForErrors must turn fault replies into exceptions: a recoverable CAM exception
 * for an expired or missing passport, and a plain CMToolsException otherwise. Server replies are
 * built with Replies.
 */
package com.norbevia.cm.cmtools.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.cm.cmtools.core.exceptions.CAMAuthRecoverableException;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class CMRequestRendererTest {

	/**
	 * The biBus namespace of the rendered body and the test replies; the trailing slash matters,
	 * since namespace URIs are compared as exact strings.
	 */
	private static final String BIBUS = "http://developer.norbevia.com/schemas/bibus/3/";

	@Test
	public void queryIsSentAsBiBusEnvelopeWithThePassport() throws Exception {
		QueryRequest query = new QueryRequest("/content/*", new String[] { "defaultName", "searchPath" }, "defaultName");
		// Rendering only builds the POST; nothing is sent, and the test reads back the header and
		// body it holds.
		PostMethod post = CMRequestRenderer.get().renderRequest(query, "http://localhost:9300/p2pd/servlet", "101:pp",
				"http://developer.norbevia.com/schemas/bibus/3#contentManagerService", BIBUS);

		assertEquals("http://developer.norbevia.com/schemas/bibus/3#contentManagerService",
				post.getRequestHeader("SOAPAction").getValue());
		Document sent = DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(post));
		// Envelope, Header and biBusHeader are matched by local name, so the test does not depend
		// on the prefixes the renderer picks, while CAM, CAMPassport and id are matched with no
		// namespace.
		assertEquals("101:pp", sent.valueOf("/*[local-name()='Envelope']/*[local-name()='Header']"
				+ "/*[local-name()='biBusHeader']/CAM/CAMPassport/id"));
		// the server takes the method from the first Body child in the biBus namespace
		Element method = (Element) sent.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
		assertEquals("query", method.getName());
		assertEquals(BIBUS, method.getNamespaceURI());
		assertEquals("/content/*", method.elementText("search"));
		assertEquals(2, method.element("properties").elements("item").size());
		assertEquals("defaultName", method.valueOf("sortBy/item/propName"));
	}

	@Test
	public void camRecoverableFaultAsksForLogonAndKeepsThePassport() throws Exception {
		// a query with an expired session: CAM's exception stays in the biBus header
		Document reply = Replies.reply("<CAM xsi:type=\"bus:CAM\"><CAMPassport xsi:type=\"bus:CAMPassport\">"
				+ "<id xsi:type=\"xsd:string\">101:new</id></CAMPassport><exception><severity>error</severity>"
				+ "<errorCodeString>camAuthUserRecoverable</errorCodeString></exception></CAM>",
				Replies.fault("cmHeaderFault", "CM-CAM-4005 Unable to authenticate.", ""));
		try {
			CMRequestRenderer.get().checkForErrors(reply);
			fail("a CAM fault must be raised");
		} catch (CAMAuthRecoverableException e) {
			assertTrue(e.getMessage().contains("CM-CAM-4005 Unable to authenticate."));
		}
		// The passport id in the header of a fault reply can still be read, so the newer id is not
		// lost when the reply is an error.
		assertEquals("101:new", CMRequestRenderer.get().grabPassportId(reply));

		// a request without passport (at start, after log off): the CM names the missing CAM element
		// in a Misunderstood header fault, which asks for a logon the same way
		Document noPassport = Replies.reply("", Replies.fault("cmHeaderFault",
				"CM-HDR-4001 The request header is not valid: cmCAMRequired", ""));
		// Adds a Misunderstood header entry in the SOAP faults namespace whose biBus errorCode
		// names cmCAMRequired; with it the same kind of fault must also ask for a logon.
		noPassport.getRootElement().element("Header").addElement("faults:Misunderstood", "http://www.w3.org/2001/09/soap-faults")
				.addElement("errorDetailDocument", BIBUS).addElement("errorCode", BIBUS).setText("cmCAMRequired");
		try {
			CMRequestRenderer.get().checkForErrors(noPassport);
			fail("a missing passport must ask for a logon");
		} catch (CAMAuthRecoverableException e) {
			assertTrue(e.getMessage().contains("CM-HDR-4001"));
		}
	}

	@Test
	public void otherFaultIsAnErrorWithTheServerMessage() throws Exception {
		Document reply = Replies.reply("", Replies.fault("cmBadProp", "CM-REQ-4048 The property \"foo\" is unknown.", ""));
		// With an empty biBus header there is no passport, and grabPassportId gives null.
		assertNull(CMRequestRenderer.get().grabPassportId(reply));
		try {
			CMRequestRenderer.get().checkForErrors(reply);
			fail("a fault must be raised");
		} catch (CMToolsException e) {
			// Checks that the caught exception is not the recoverable kind, so an ordinary fault
			// does not lead to a logon prompt.
			assertFalse(e instanceof CAMAuthRecoverableException);
			assertTrue(e.getMessage().contains("CM-REQ-4048 The property \"foo\" is unknown."));
		}
	}
}
