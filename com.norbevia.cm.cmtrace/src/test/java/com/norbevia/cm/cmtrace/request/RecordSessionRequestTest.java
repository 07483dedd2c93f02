/*
 * Checks that RecordSessionRequest handles traced users in both directions. A user added to the
 * request is rendered into the SOAP body as a users/item with user, soap and sql children. Parsing
 * a reply that lists one traced user fills getTracedUsers with that user's id and flags.
 */
package com.norbevia.cm.cmtrace.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;
import com.norbevia.cm.cmtrace.model.TracedUser;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class RecordSessionRequestTest {

	/** recordSession as the CM answers it: the users now traced */
	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope"
			+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
			+ "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>\r\n  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n"
			+ "\t<cm:recordSession xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n"
			+ "\t\t<users xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:traceUser[1]\">\t\t\t<item xsi:type=\"cm:traceUser\">"
			+ "\t\t\t\t<user xsi:type=\"xsd:string\">CAMID(\"LDAP:u:uid=jdoe\")</user>\t\t\t\t<soap xsi:type=\"xsd:boolean\">true</soap>"
			+ "\t\t\t\t<sql xsi:type=\"xsd:boolean\">false</sql>\t\t\t</item></users>\t</cm:recordSession>"
			+ "  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";

	@Test
	public void tracedUsersAreSentAndReadBack() throws Exception {
		RecordSessionRequest request = new RecordSessionRequest();
		TracedUser user = new TracedUser();
		user.id = "CAMID(\"LDAP:u:uid=jdoe\")";
		// sqlEnabled keeps its default, so the rendered sql element is expected to read false.
		user.soapEnabled = true;
		request.addTracedUser(user);

		// The request is rendered through CMRequestRenderer and its body text is parsed back with
		// dom4j, so the assertions see the XML as it would be sent; only the body is inspected.
		Document sent = DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(CMRequestRenderer.get()
				.renderRequest(request, "http://localhost:9300/p2pd/servlet", "101:pp", "",
						"http://developer.norbevia.com/schemas/bibus/3/")));
		// Envelope, Body and recordSession are matched by local-name, so the path does not depend
		// on the prefixes the renderer picks; users and item are matched with no namespace.
		String item = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='recordSession']/users/item";
		assertEquals(user.id, sent.valueOf(item + "/user"));
		assertEquals("true", sent.valueOf(item + "/soap"));
		assertEquals("false", sent.valueOf(item + "/sql"));

		// The same request object parses the reply, and the size check of 1 expects the parsed
		// list not to hold the added user next to the reply's single item.
		request.parse(DocumentHelper.parseText(REPLY));
		assertEquals(1, request.getTracedUsers().size());
		TracedUser traced = request.getTracedUsers().get(0);
		assertEquals(user.id, traced.id);
		assertTrue(traced.soapEnabled);
		assertFalse(traced.sqlEnabled);
	}
}
