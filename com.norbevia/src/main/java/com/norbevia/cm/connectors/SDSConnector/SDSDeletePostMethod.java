/*
 * Parses the SOAP reply to a delete request and turns faults in it into SDSResponseException.
 * processResponse borrows a pooled SAX parser, registers this object as every handler and parses
 * the body. The element callbacks build an XMLDoc tree and pass each closed element to
 * checkForFaultInfo. Once parsing ends, the inherited fault fields decide the outcome, and a fault
 * with error code 3007 still counts as success.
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

public class SDSDeletePostMethod extends SDSPostMethod implements EntityResolver, DTDHandler,
		ContentHandler, ErrorHandler  {

	
	/**
	 * Returns true whenever it returns. Faults and parse errors are thrown, and I/O errors from
	 * reading the body pass through uncaught.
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
				// a fault with error code 3007 (missing id) is not treated as an error
				boolean idMissingFault = false;

				if (errorCode_ != null) {
					// The comparison ignores case and needs a non-null code, so a fault without an
					// error code always throws.
					if (errorCode_.equalsIgnoreCase("3007")) {
						idMissingFault = true;
					}
				}

				if (!idMissingFault) {
					// Keeps the Fault parameter non-null.
					if (messageString_ == null)
					    messageString_ = "";
					
					// Besides the fault text, the report carries the signed request decoded as
					// UTF-8, the raw response, and the fault's server flag and error code.
					throw new SDSResponseException("cmErrJSMFault", 
										new CMException.Parm[] {
										new CMException.Parm("Fault", messageString_), 
										new CMException.Parm("Request",
										new String(signedRequest_, "UTF-8")), 
										new CMException.Parm("Response", sResponse)}, 
										faultIsServer_, errorCode_);
				}
			}

		} catch (SAXException e) {
			// Malformed XML is reported as server-side with no fault code, along with the parser
			// message and the decoded response.
			throw new SDSResponseException("cmConnectorSAXError", 
							new CMException.Parm[] { 
								new CMException.Parm("connector", "SDS"),
								new CMException.Parm("error", e.toString()),
								new CMException.Parm("response", sResponse)}, 
								true, null);
		} finally {
			// Runs on every path, so the borrowed parser always goes back to the pool.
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

		// The first element becomes the root of a new XMLDoc. Each later one is added under the
		// current element and becomes current, so the tree follows the nesting.
		if (xmlRequestDoc_ == null)
		{
			xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
			currXMLElement_ = xmlRequestDoc_.getRootXMLElement();
		} 
		else
			if (currXMLElement_ != null)
				currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes); 

		// Text seen before this tag must not leak into the new element's value.
		sLastCharacters_ = null;
	} 

	public void endElement(String uri, String localName, String qName)
		throws SAXException {

		if (currXMLElement_ != null)
		{
			// Only childless elements take the collected text. For <id>42</id> the buffer holds
			// "42" at this point.
			if (currXMLElement_.children_ == null && sLastCharacters_ != null)
				currXMLElement_.value_ = sLastCharacters_.toString();

			checkForFaultInfo(localName, currXMLElement_.value_, currXMLElement_);
			// Stepping back to the parent lets the next sibling attach at the right level.
			currXMLElement_ = currXMLElement_.GetBuildParent();
		}

		sLastCharacters_ = null;
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException {

		// SAX may split one text node over several calls, so chunks are appended: "4" then "2"
		// give "42".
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
	 * Not reset in this class, so an instance builds the tree for a single response.
	 */
	private XMLDoc xmlRequestDoc_;
}
