/*
 * Parses the SOAP reply to an update request and throws SDSResponseException when it holds any
 * fault. processResponse borrows a pooled SAX parser and registers this object as its content,
 * error, DTD and entity handler. The element callbacks build an XMLDoc tree and hand each closed
 * element to checkForFaultInfo. The inherited fault fields are read once parsing ends, and no
 * error code is exempt.
 */
package com.norbevia.cm.connectors.SDSConnector;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMNamespacePrefixes;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * class SDSUpdatePostMethod
 * 
 */

public class SDSUpdatePostMethod extends SDSPostMethod implements EntityResolver, DTDHandler,
		ContentHandler, ErrorHandler  {

	
	
	
	
	/**
	 * Returns true only when no fault was found. Faults and parse errors leave as exceptions, and
	 * I/O errors from reading the body pass through uncaught.
	 */
	public boolean processResponse() throws IOException, SDSResponseException {
	
		XMLReader saxParser = null;
		String sResponse = "";

		try {
			// get SAX parser from the pool
			saxParser = CMXMLUtils.getSAXParserFromPool();

			saxParser.setContentHandler(this);
			saxParser.setErrorHandler(this);
			saxParser.setDTDHandler(this);
			saxParser.setEntityResolver(this);

			byte[] responseBytes = getResponseBody();
			sResponse = new String(responseBytes, "UTF-8");
			CMIndications.CMTrace("cmSDSResponse", new CMException.Parm("response", sResponse));
			InputSource inputSource = new InputSource(new ByteArrayInputStream(responseBytes));
			responseBytes = null;
			saxParser.parse(inputSource);

			if (fault_ != null) {

				// An absent fault message becomes an empty string so the report's Fault parameter
				// is never null.
				if (messageString_ == null)
				    messageString_ = "";

				// Thrown for every fault regardless of error code, with the signed request decoded
				// as UTF-8 and the full response for diagnosis.
				throw new SDSResponseException("cmErrJSMFault", 
									new CMException.Parm[] {
									new CMException.Parm("Fault", messageString_), 
									new CMException.Parm("Request",
									new String(signedRequest_, "UTF-8")), 
									new CMException.Parm("Response", sResponse)}, 
									faultIsServer_, errorCode_);
			}

		} catch (SAXException e) {
			// Parser errors are flagged as server-side with no fault code.
			throw new SDSResponseException("cmConnectorSAXError", 
							new CMException.Parm[] { 
								new CMException.Parm("connector", "SDS"),
								new CMException.Parm("error", e.toString()),
								new CMException.Parm("response", sResponse)}, 
								true, null);
		} finally {
			// Runs on every path, including thrown exceptions, so the pooled parser is always
			// returned.
			CMXMLUtils.returnSAXParserToPool(saxParser);
		}

		return true;
	}

	
	
	
	
	public void notationDecl(String name, String publicId, String systemId)
		throws SAXException {
	}

	

	// interface ContentHandler
	public void endDocument() throws SAXException {
	}

	public void error(SAXParseException exception) throws SAXException {
	}

	public void warning(SAXParseException exception) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public InputSource resolveEntity(String publicId, String systemId)
		throws SAXException, IOException {

		// The trace string is built only when SAX debug tracing is enabled.
		if (CMIndications.logEnabled("Trace.CM.DBG.SAX"))
			CMIndications.CMTraceText("Trace.CM.DBG.SAX", 10000, "DEBUG SAX: resolveEntity: publicId="
				+ publicId + " systemId=" + systemId);
		
		// external entities are never loaded
		return new InputSource(new StringReader(""));
	}

	public void processingInstruction(String target, String data)
		throws SAXException {
	}

	public void fatalError(SAXParseException exception) throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri)
		throws SAXException {
	}

	public void unparsedEntityDecl(
		String name,
		String publicId,
		String systemId,
		String notationName)
		throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {

		// The first element starts the XMLDoc and becomes current. Later elements are appended
		// under the current one and become current, so the tree follows the nesting.
		if (xmlRequestDoc_ == null)
		{
			xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
			currXMLElement_ = xmlRequestDoc_.getRootXMLElement();
		} 
		else
			if (currXMLElement_ != null)
				currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes); 

		// Text seen before this tag must not become part of the next element's value.
		sLastCharacters_ = null;
	} 

	public void endElement(String uri, String localName, String qName)
		throws SAXException {

		if (currXMLElement_ != null)
		{
			// Elements with children keep no text value, while a leaf such as <code>0</code> gets
			// "0".
			if (currXMLElement_.children_ == null && sLastCharacters_ != null)
				currXMLElement_.value_  = sLastCharacters_.toString();

			checkForFaultInfo(localName, currXMLElement_.value_, currXMLElement_);
			
			// Stepping back to the parent means the next sibling attaches at the right level.
			currXMLElement_ = currXMLElement_.GetBuildParent();
		}

		sLastCharacters_ = null;
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException {

		// Chunks from split text are appended, so "ab" delivered as "a" and "b" yields "ab".
		if (sLastCharacters_ == null){
			sLastCharacters_ = new StringBuffer(length);
			sLastCharacters_.append(ch, start, length);
		}
		else
			sLastCharacters_.append(ch, start, length);
	} 

	public CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes();	
	private StringBuffer sLastCharacters_;
	private XMLElement currXMLElement_;
	/**
	 * Fields are not reset here, so an instance builds the tree of a single response.
	 */
	private XMLDoc xmlRequestDoc_;
}
