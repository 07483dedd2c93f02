/*
 * Builds parsed SOAP replies from text for the request tests. reply wraps a biBus header fragment
 * and a body fragment in one fixed envelope, and fault builds a client fault body to pass to
 * reply. Fragments are pasted in unchanged, so they must be well-formed XML and may only use the
 * prefixes the envelope declares.
 */
package com.norbevia.cm.cmtools.core.request;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Replies shaped as the CM's RequestManager writes them: an envelope with the SOAP-ENV, bus,
 * SOAP-ENC, xsd and xsi prefixes, a biBusHeader and the body.
 */
public class Replies {

	/**
	 * A biBus header fragment with a CAM passport, for tests where the reply must carry a passport
	 * id.
	 */
	public static final String PASSPORT_HEADER = "<CAM xsi:type=\"bus:CAM\"><CAMPassport xsi:type=\"bus:CAMPassport\">"
			+ "<id xsi:type=\"xsd:string\" xml:space=\"preserve\">101:9c7f-passport</id></CAMPassport></CAM>";

	/**
	 * Pass "" to leave a part empty. The header text goes inside bus:biBusHeader and the body text
	 * inside SOAP-ENV:Body, and the envelope uses CRLF line ends.
	 */
	public static Document reply(String biBusHeader, String body) throws DocumentException {
		return DocumentHelper.parseText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope\r\n"
				+ "\t\txmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n"
				+ "\t\txmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"\r\n"
				+ "\t\txmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\r\n"
				+ "\t\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\r\n"
				+ "\t\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
				+ "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\">\r\n" + biBusHeader + "  \t</bus:biBusHeader>\r\n"
				+ "  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n" + body + "  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n");
	}

	/**
	 * A client fault as RequestManager.writeFault / writeCAMError write it.
	 */
	public static String fault(String errorCode, String messageString, String messageDetail) {
		// The faultstring is always the same generic text, while errorCode and messageString vary.
		// messageDetail is inserted after messageString inside bus:message, so callers pass "" or
		// a fragment that ends in a line break.
		return "  <SOAP-ENV:Fault>\r\n\t<faultcode>Client</faultcode>\r\n\t<faultstring>CM-REQ-4342 An error occurred"
				+ " with the client.</faultstring>\r\n\t<detail>\r\n\t\t<bus:exception>\r\n\t\t\t<severity>error</severity>\r\n"
				+ "\t\t\t<errorCode>" + errorCode + "</errorCode>\r\n\t\t\t<bus:message>\r\n\t\t\t\t<messageString>"
				+ messageString + "</messageString>\r\n" + messageDetail + "\t\t\t</bus:message>\r\n\t\t</bus:exception>\r\n"
				+ "\t</detail>\r\n  </SOAP-ENV:Fault>\r\n";
	}
}
