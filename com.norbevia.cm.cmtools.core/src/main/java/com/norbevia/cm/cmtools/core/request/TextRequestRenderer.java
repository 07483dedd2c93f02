/*
 * Builds a SOAP envelope as a string, with the same prefixes that XMLRequestRenderer declares, for
 * a request body that is already text. The header holds the passport, if given, and the user
 * preference variables, if any, and the Body element can carry a LockWait attribute. The body is
 * inserted unescaped, so it must be well-formed XML that uses the declared prefixes.
 */
package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.constants.CMConstants;

import java.util.Properties;

/**
 * Wraps a request body given as text (such as a hand-written one) in a SOAP envelope with the
 * passport, the user preference variables and the lock wait.
 */
public class TextRequestRenderer {

	private TextRequestRenderer() {
	}

	public static String renderSOAPEnvelope(String body, Properties userPrefs, int lockWait, String passportId,
			String biBusNS) {
		StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(XMLRequestRenderer.NS_SOAPENV.getURI())
				.append("\" xmlns:SOAP-ENC=\"").append(XMLRequestRenderer.NS_SOAPENC.getURI())
				.append("\" xmlns:xsd=\"").append(XMLRequestRenderer.NS_xsd.getURI())
				.append("\" xmlns:xsi=\"").append(XMLRequestRenderer.NS_xsi.getURI())
				.append("\" xmlns:bus=\"").append(escape(biBusNS))
				.append("\" xmlns:cm=\"").append(CMConstants.CM_NS_URI).append("\">\n");
		buf.append("<SOAP-ENV:Header>\n<bus:biBusHeader xsi:type=\"bus:biBusHeader\">\n");
		if (passportId != null) {
			buf.append("<CAM xsi:type=\"bus:CAM\"><CAMPassport xsi:type=\"bus:CAMPassport\"><id xsi:type=\"xsd:string\">")
					.append(escape(passportId)).append("</id></CAMPassport></CAM>\n");
		}
		// The element is written only when there is at least one string property;
		// stringPropertyNames also counts default properties.
		if (userPrefs != null && !userPrefs.stringPropertyNames().isEmpty()) {
			buf.append("<userPreferenceVars xsi:type=\"SOAP-ENC:Array\">\n");
			for (String name : userPrefs.stringPropertyNames()) {
				buf.append("<item xsi:type=\"bus:userPreferenceVar\"><name xsi:type=\"xsd:string\">").append(escape(name))
						.append("</name><value xsi:type=\"xsd:string\">").append(escape(userPrefs.getProperty(name)))
						.append("</value></item>\n");
			}
			buf.append("</userPreferenceVars>\n");
		}
		buf.append("</bus:biBusHeader>\n</SOAP-ENV:Header>\n<SOAP-ENV:Body");
		// A zero or negative lock wait leaves the attribute out.
		if (lockWait > 0) {
			buf.append(" LockWait=\"").append(lockWait).append('"');
		}
		buf.append(">\n").append(body).append("\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n");
		return buf.toString();
	}

	/**
	 * The ampersand is replaced first, so that the entities made by the later replacements are not
	 * escaped again: "<" becomes "&lt;", not "&amp;lt;".
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
