package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMNamespacePrefixes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX handler that builds an XMLDoc and records each leaf element whose text has the form ${NAME}
 * under NAME, so the value can be replaced later.
 */
public class CustomDocumentParser implements EntityResolver, DTDHandler, ErrorHandler, ContentHandler
{

	private StringBuffer sLastCharacters_;

	private XMLElement currXMLElement_;
	private int newNSs_ = 0; // the number of new namespace definitions
							// appearing in the start element event

	private CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes();

	private XMLDoc xmlRequestDoc_;
	
	private Map<String, XMLElement> registeredElements = new HashMap<String, XMLElement>();

	public CustomDocumentParser()
	{
		super();
	}

	// EntityResolver interface implementation

	// (not used in our case)
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{
		return null;
	}

	// DTDHandler interface implementation

	public void notationDecl(String name, String publicId, String systemId) throws SAXException
	{
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException
	{
	}

	// ErrorHandler Interface implementation

	// in case of parser errors we stop further processing
	// and just rethrow the exception
	public void error(SAXParseException e) throws SAXException
	{
		throw e;
	}

	// in case of fatal parser errors we stop further processing
	// and just rethrow the exception
	public void fatalError(SAXParseException e) throws SAXException
	{
		throw e;
	}

	// warnings are ignored
	public void warning(SAXParseException e) throws SAXException
	{

	}

	// ContentHandler interface implementation

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one text node across several calls, so the chunks are gathered here until
		// the element ends.
		if(sLastCharacters_ == null) sLastCharacters_ = new StringBuffer(length);
		sLastCharacters_.append(ch, start, length);
	}

	public void endDocument() throws SAXException
	{

	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{

		// if currXMLElement_ is null then this must be the end of the document
		if(currXMLElement_ != null)
		{
			// if we have characters, then this is a leaf. Store it
			if(currXMLElement_.children_ == null && sLastCharacters_ != null)
			{
				currXMLElement_.value_ = sLastCharacters_.toString();
				// If the same variable name appears twice, the later element replaces the earlier
				// one in the map.
				registerElement(currXMLElement_);
			}

			// The code moves up to the parent so the next sibling or end tag is attached at the
			// right level.
			currXMLElement_ = currXMLElement_.GetBuildParent();
			
		}
		// Text after a child element must not be taken as the parent's value.
		sLastCharacters_ = null;
	}

	private void registerElement(XMLElement element)
	{
		String value = element.value_;
		if(matchesVariableNotation(value))
		{
			registeredElements.put(getVariableName(value), element);
		}
	}

	private String getVariableName(String value)
	{
		// For example, "${HEADER}" gives "HEADER", because the first two characters and the last
		// one are removed.
		return value.substring(2, value.length() - 1);
	}

	private boolean matchesVariableNotation(String value)
	{
		// The value needs at least one character between "${" and "}", so "${}" (length 3) is
		// rejected.
		if(value.length() <= 3)
		{
			return false;
		}
		return value.substring(0, 2).equals("${") && value.substring(value.length() - 1, value.length()).equals("}");
	}

	public void endPrefixMapping(String prefix) throws SAXException
	{
		// The counter never drops below zero, even for unbalanced events.
		if(newNSs_ > 0) newNSs_--;
		// remove it from our list of prefixes
		nsPrefixes.remove(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{

	}

	public void processingInstruction(String target, String data) throws SAXException
	{

	}

	public void setDocumentLocator(Locator locator)
	{

	}

	public void skippedEntity(String name) throws SAXException
	{

	}

	public void startDocument() throws SAXException
	{

	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The first start tag creates the document and its root; later tags become children of the
		// current element.
		if(xmlRequestDoc_ == null)
		{
			// first node of the document is the root node
			xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);

			currXMLElement_ = xmlRequestDoc_.getRootXMLElement();
		}
		else if(currXMLElement_ != null)
		{
			currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes);
		}

		// Text seen before this tag belongs to whitespace or a parent element, not to this
		// element.
		sLastCharacters_ = null;

	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		newNSs_++;
		nsPrefixes.add(prefix, uri);
	}

	public CustomXMLDocumentContainer getXMLDoc()
	{
		// The map is shared and not copied, so every container made from this parser sees the same
		// element objects.
		return new CustomXMLDocumentContainer(xmlRequestDoc_, registeredElements);
	}



}
