package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.constants.CMConstants;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builds the SOAP envelope of a request as a dom4j document, with the prefixes the requests use in
 * their xsi:type values (SOAP-ENC, xsd, xsi, bus, cm).
 */
public class XMLRequestRenderer {

	public static final Namespace NS_SOAPENV = new Namespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
	public static final Namespace NS_SOAPENC = new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
	public static final Namespace NS_xsd = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
	public static final Namespace NS_xsi = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	private static final QName XSI_TYPE = QName.get("type", NS_xsi);

	private XMLRequestRenderer() {
	}

	/**
	 * Adds an unqualified child element with an xsi:type and, unless value is null, a text value.
	 */
	public static Element addElementTo(Element parent, String name, String xsiType, String value) {
		Element element = parent.addElement(name);
		// The value is plain text, so its prefix (bus:, xsd:, ...) must be declared on the
		// Envelope.
		element.addAttribute(XSI_TYPE, xsiType);
		// With a null value the element stays empty, ready for child elements.
		if (value != null) {
			element.setText(value);
		}
		return element;
	}

	/**
	 * Builds Envelope/Header/biBusHeader and Envelope/Body, letting the request fill both.
	 */
	static Document renderSOAPEnvelope(CMRequest request, String passportId, String biBusNS) {
		// Built per call because the biBus URI is a parameter.
		Namespace bus = new Namespace("bus", biBusNS);
		Document doc = DocumentHelper.createDocument();
		Element envelope = doc.addElement(QName.get("Envelope", NS_SOAPENV));
		// Declared on the Envelope because prefixes used only inside xsi:type values are not
		// declared by the writer, which sees them as text.
		envelope.add(NS_SOAPENC);
		envelope.add(NS_xsd);
		envelope.add(NS_xsi);
		envelope.add(bus);
		envelope.add(CMConstants.CM_NS);
		Element biBusHeader = envelope.addElement(QName.get("Header", NS_SOAPENV)).addElement(QName.get("biBusHeader", bus));
		biBusHeader.addAttribute(XSI_TYPE, "bus:biBusHeader");
		// The header is built before the body; the request decides which passport goes in.
		request.buildBiBusHeader(biBusHeader, passportId);
		// The body gets the bus namespace so the method element is qualified with it.
		request.buildSoapBody(envelope.addElement(QName.get("Body", NS_SOAPENV)), bus);
		return doc;
	}

	/**
	 * Adds CAM/CAMPassport/id to the biBus header; nothing when there is no passport.
	 */
	static void addCAMPassport(Element biBusHeader, String passportId) {
		if (passportId != null) {
			Element cam = addElementTo(biBusHeader, "CAM", "bus:CAM", null);
			addElementTo(addElementTo(cam, "CAMPassport", "bus:CAMPassport", null), "id", "xsd:string", passportId);
		}
	}
}
