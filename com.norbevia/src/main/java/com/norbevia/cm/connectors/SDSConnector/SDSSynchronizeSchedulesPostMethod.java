/*
 * Parses the SOAP reply to a schedule synchronization request and returns the element holding its
 * result. A pooled SAX parser drives startElement, characters and endElement, which build an
 * XMLDoc tree and pass each finished element to checkForFaultInfo. endElement also remembers the
 * latest parent named "result". After parsing, a fault is thrown as SDSResponseException, with a
 * separate fatal kind for one specific fault message. Otherwise the remembered element is
 * returned.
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

public class SDSSynchronizeSchedulesPostMethod extends SDSPostMethod implements EntityResolver, DTDHandler,
		ContentHandler, ErrorHandler  {

	
	/**
	 * Returns null when no element named result was ever the parent of a closed element, since the
	 * field starts unset.
	 */
	public XMLElement processResponse() throws IOException, SDSResponseException {
	
		XMLReader saxParser = null;
		String sResponse = "";

		try {
			// get SAX parser from the pool
			saxParser = CMXMLUtils.getSAXParserFromPool();

			saxParser.setContentHandler(this);
			saxParser.setErrorHandler(this);
			saxParser.setDTDHandler(this);
			saxParser.setEntityResolver(this);

			InputSource inputSource = null;

			byte[] responseBytes = getResponseBody();			

			sResponse = new String(responseBytes, "UTF-8");
			CMIndications.CMTrace("cmSDSResponse", new CMException.Parm("response", sResponse));
			inputSource = new InputSource(new ByteArrayInputStream(responseBytes));
			
			saxParser.parse(inputSource);

			if (fault_ != null) {

				if (messageString_ == null)
				    messageString_ = "";
				
				// A fault message containing DPR-ERR-2014 anywhere, matched case-sensitively, gets
				// its own message key with only the fault text and is marked bStayFatal. Any other
				// fault, whatever its error code, becomes cmErrJSMFault.
				if (messageString_.indexOf("DPR-ERR-2014") != -1)
				{
			        SDSResponseException sdsExcep =  new SDSResponseException("cmErrEMSSynchronization", 
								new CMException.Parm[] {
								new CMException.Parm("Fault", messageString_)}, 
								faultIsServer_, errorCode_);

			        sdsExcep.bStayFatal = true;
			        throw sdsExcep;
				}
				else
				{
					// Other faults also carry the signed request, decoded as UTF-8, and the raw
					// response.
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
			// Malformed XML is reported with the server flag set and no fault code.
			throw new SDSResponseException("cmConnectorSAXError", 
							new CMException.Parm[] { 
								new CMException.Parm("connector", "SDS"),
								new CMException.Parm("error", e.toString()),
								new CMException.Parm("response", sResponse)}, 
								true, null);
		} finally {
			// Returns the parser to the pool whether parsing succeeded or threw.
			CMXMLUtils.returnSAXParserToPool(saxParser);
		}

		return synchronizeSchedulesResultElement_;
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

	public void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {

		// The first element becomes the XMLDoc root, and each later one is added under the current
		// element and becomes current. Clearing the buffer keeps text from an earlier tag out of
		// this element.
		if (xmlRequestDoc_ == null)
		{
			xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
			currXMLElement_ = xmlRequestDoc_.getRootXMLElement();
		} 
		else
			if (currXMLElement_ != null)
				currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes); 

		sLastCharacters_ = null;
	} 

	public void endElement(String uri, String localName, String qName)
		throws SAXException {

		if (currXMLElement_ != null)
		{
			// Only childless elements take the collected text as their value, so
			// <status>OK</status> gets "OK".
			if (currXMLElement_.children_ == null && sLastCharacters_ != null)
				currXMLElement_.value_  = sLastCharacters_.toString();

			checkForFaultInfo(localName, currXMLElement_.value_, currXMLElement_);
			
			currXMLElement_ = currXMLElement_.GetBuildParent();

			// The check is on the parent just returned to, so <result><item/></result> records
			// result when item closes. A result element with no child elements is not recorded by
			// itself, and with several the last one wins.
			if (currXMLElement_ != null)
			{
				if (currXMLElement_.name_.equals("result"))
			         synchronizeSchedulesResultElement_ = currXMLElement_;
			}
		}

		sLastCharacters_ = null;
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException {

		// Text may arrive in several chunks, which are joined in order.
		if (sLastCharacters_ == null){
			sLastCharacters_ = new StringBuffer(length);
			sLastCharacters_.append(ch, start, length);
		}
		else
			sLastCharacters_.append(ch, start, length);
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

	public CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes();	
	private StringBuffer sLastCharacters_;
	/**
	 * Points into the tree built during parsing, so the returned element still has its children
	 * attached.
	 */
	private XMLElement synchronizeSchedulesResultElement_;
	private XMLElement currXMLElement_;
	private XMLDoc xmlRequestDoc_;
}
