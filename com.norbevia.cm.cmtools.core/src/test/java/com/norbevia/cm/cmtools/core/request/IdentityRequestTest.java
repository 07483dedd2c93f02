/*
 * Checks that IdentityRequest reads the current user's name and namespace from a query reply
 * holding one account item, for a named user and for the anonymous user.
 */
package com.norbevia.cm.cmtools.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IdentityRequestTest {

	/**
	 * Wraps the given property elements in a queryResponse with a single account item; the cm
	 * prefix is declared here, while xsi and SOAP-ENC come from the envelope that Replies builds.
	 */
	private static String account(String properties) {
		return "\t<cm:queryResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n"
				+ "\t\t<queryResult xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:baseClass[1]\">\r\n"
				+ "\t\t\t<item xsi:type=\"cm:account\">" + properties + "</item>\r\n\t\t</queryResult>\r\n\t</cm:queryResponse>\r\n";
	}

	@Test
	public void userAndNamespaceComeFromTheCurrentAccount() throws Exception {
		IdentityRequest identity = new IdentityRequest();
		identity.parse(Replies.reply(Replies.PASSPORT_HEADER, account("<searchPath xsi:type=\"cm:stringProp\">"
				+ "<value xsi:type=\"xsd:string\">CAMID(\"LDAP:u:uid=jdoe\")</value></searchPath>"
				+ "<userName xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\">jdoe</value></userName>")));
		assertEquals("jdoe", identity.getUserName());
		// The expected namespace is the part of the CAMID search path before the colon, here LDAP.
		assertEquals("LDAP", identity.getNamespace());

		// the anonymous user has no user name and belongs to the built-in namespace
		identity.parse(Replies.reply(Replies.PASSPORT_HEADER, account("<searchPath xsi:type=\"cm:stringProp\">"
				+ "<value xsi:type=\"xsd:string\">CAMID(\"::Anonymous\")</value></searchPath>"
				+ "<userName xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\"></value></userName>")));
		// The same object is parsed a second time, and an empty userName value must come back as
		// null, not as the earlier name or as "".
		assertNull(identity.getUserName());
		assertEquals("Norbevia", identity.getNamespace());
	}
}
