/*
 * Builds a tester request from a hand-written body and renders it through CMRequestRenderer
 * without sending it. The test then parses the POST body and checks the benchmark header, the
 * passport and user preference in the biBus header, and the LockWait attribute on the SOAP body.
 * The same SOAP text is then fed back as the request's history, so the caption, id and tooltip of
 * a RequestHistoryItem can be checked against it.
 */
package com.norbevia.cm.cmtester.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbevia.cm.cmtester.data.RequestHistoryItem;
import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import java.util.Properties;

import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class CMTesterRequestTest {

	@Test
	public void handWrittenBodyIsSentInAnEnvelopeAndListedInTheHistory() throws Exception {
		CMTesterRequest request = new CMTesterRequest();
		// Only the method element is given, with no envelope, so the assertions below depend on
		// the renderer wrapping it in Envelope/Header/Body.
		request.setContent("<bus:query><search>/content</search><properties><item>defaultName</item></properties></bus:query>");
		Properties prefs = new Properties();
		prefs.setProperty("productLocale", "en");
		request.setUserPrefs(prefs);
		request.setLockWait(500);
		request.setBenchmark("run1");

		// The passport id "101:pp" must match the CAMPassport assertion below, and the SOAPAction
		// is left empty.
		PostMethod post = CMRequestRenderer.get().renderRequest(request, "http://localhost:9300/p2pd/servlet", "101:pp",
				"", "http://developer.norbevia.com/schemas/bibus/3/");
		assertEquals("run1", post.getRequestHeader(CMTesterRequest.HEADER_NAME_BENCHMARK).getValue());
		String soap = HTTPClientHelper.getRequestBodyAsString(post);
		Document sent = DocumentHelper.parseText(soap);
		String envelope = "/*[local-name()='Envelope']";
		// Local-name steps are used for the namespaced envelope elements, while CAM, CAMPassport
		// and id are matched without a namespace.
		assertEquals("101:pp", sent.valueOf(envelope + "/*[local-name()='Header']/*[local-name()='biBusHeader']/CAM/CAMPassport/id"));
		assertEquals("en", sent.valueOf(envelope + "/*[local-name()='Header']/*[local-name()='biBusHeader']"
				+ "/userPreferenceVars/item[name='productLocale']/value"));
		assertEquals("500", sent.valueOf(envelope + "/*[local-name()='Body']/@LockWait"));

		// Nothing is sent here, so the history text is set by hand to the rendered SOAP.
		request.setHistorySOAPRequest(soap);
		RequestHistoryItem item = new RequestHistoryItem(request);
		// The caption is the local name of the first child of Body, so "bus:query" gives "query".
		assertEquals("query", item.getCaption());
		assertTrue(item.getHistoryID().startsWith("h"));
		// Both lines end in "\n" when built, and the constructor deletes the last character, which
		// leaves no trailing newline.
		assertEquals("Method: query\nSearchPath: /content", item.tooltip);
	}
}
