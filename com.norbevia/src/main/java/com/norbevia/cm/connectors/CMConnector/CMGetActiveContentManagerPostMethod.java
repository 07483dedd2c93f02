/*
 * Parses the SOAP reply to a getActiveContentManager request with a pooled SAX parser, and acts as
 * the parser's own content, error, DTD and entity handler. startElement and endElement build a
 * tree of XMLElement nodes under xmlRequestDoc_; currXMLElement_ tracks the open element, and
 * sLastCharacters_ collects its text. Each time an element closes, a child named result on its
 * parent, if present, sets contentManagerURI_. processResponse runs the parse, requires either a
 * recorded fault or a URI, and returns the URI.
 */
package com.norbevia.cm.connectors.CMConnector;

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

public class CMGetActiveContentManagerPostMethod extends CMPostMethod
implements EntityResolver, DTDHandler, ContentHandler, ErrorHandler {

	/**
	 * Text of the current element; it is reset at every start and end tag, so a leaf keeps only
	 * the text after its own start tag.
	 */
	private StringBuffer sLastCharacters_;
	/**
	 * Value of the last result child found; each later match overwrites the earlier one.
	 */
	String contentManagerURI_;
	private XMLElement     currXMLElement_;
	
	public String processResponse() throws IOException, CMResponseException
	{
		// SAX parser reused
    	XMLReader saxParser = null;
    	String sResponse = "";
		
    	try
		{
			// The parser comes from a shared pool, and the finally block hands it back even when
			// parsing fails.
			saxParser = CMXMLUtils.getSAXParserFromPool();
			saxParser.setContentHandler(this);
			saxParser.setErrorHandler(this);
			saxParser.setDTDHandler(this);
			saxParser.setEntityResolver(this);
			
			InputSource inputSource = null;

			byte[] responseBytes = getResponseBody();
			// The bytes are decoded as UTF-8 only for the trace and the error message; the parser
			// reads the raw bytes and detects the encoding itself.
			sResponse = new String(responseBytes, "UTF-8");
			CMIndications.CMTrace("cmSDSResponse", new CMException.Parm("response", sResponse));
			inputSource = new InputSource(new ByteArrayInputStream(responseBytes));
						
			saxParser.parse(inputSource);
						
			// A reply that parsed but held neither a fault nor a result value is an error, with
			// the server flag set to false.
			if (fault_ == null && contentManagerURI_ == null)
			{
				throw new CMResponseException("cmErrGetActiveCM",false,null);				
			}
		} 
		catch (SAXException e)
		{
			// The response text in the error is an empty string if the failure came before
			// decoding.
			throw new CMResponseException("cmConnectorSAXError",new CMException.Parm[]{new CMException.Parm("connector", "CM"),new CMException.Parm("error", e.toString()),new CMException.Parm("response", sResponse)},true,null);
		}
		finally
		{
			CMXMLUtils.returnSAXParserToPool(saxParser);
        }
        
	    return contentManagerURI_;
	}
	
	public void notationDecl(String name, String publicId, String systemId) throws SAXException {}
	
	public void endDocument() throws SAXException {}
	
	public void error(SAXParseException exception) throws SAXException {}

	public void warning(SAXParseException exception) throws SAXException {}
	
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
	
	public void skippedEntity(String name) throws SAXException {}

	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException
	{
		if (com.norbevia.cm.indications.CMIndications.logEnabled("Trace.CM.DBG.SAX"))
		{   	// to avoid doing this expensive StringBuffer work if everything is off
			com.norbevia.cm.indications.CMIndications.CMTraceText("Trace.CM.DBG.SAX", 10000,
				"DEBUG SAX: resolveEntity: publicId=" + publicId + " systemId=" + systemId);
		}
		// external entities are never loaded
		return new InputSource(new StringReader(""));
	}

	public void processingInstruction(String target, String data)
			throws SAXException {}
	
	public void fatalError(SAXParseException exception) throws SAXException {}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes)  throws SAXException {
		// Each element after the root is added under the open element and then becomes the open
		// element itself.
		if (xmlRequestDoc_ == null)
	       {
	           // the first element defines the name space prefixes
	           xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
	           currXMLElement_ = xmlRequestDoc_.getRootXMLElement();
	       }
	       else
	       {
	           // add each child as we get it
	          if (currXMLElement_ != null)
	          {
	        	  currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes);
	          }
	        }

	        // Clearing here drops any text seen before this child, such as whitespace between
	        // siblings.
	        sLastCharacters_ = null;
		
	}
	
	
	public void endElement(String uri, String localName, String qName)  throws SAXException
	{
		if (currXMLElement_ != null)
		{
			// Text is stored only on elements without children, so text mixed into a parent
			// element is dropped.
			if (currXMLElement_.children_ == null)
			{
				// add text to empty elements
				if (sLastCharacters_ != null)
				{
					// store in unicode
					currXMLElement_.value_ = sLastCharacters_.toString();
				}
			}
			checkForFaultInfo(localName, currXMLElement_.value_, currXMLElement_);
			// GetBuildParent moves the cursor back up a level; it is null once the root closes,
			// which ends the result checks.
			currXMLElement_ = currXMLElement_.GetBuildParent();
			if (currXMLElement_ != null)
			{
				// The parent's children are searched for result whenever any child closes, so
				// contentManagerURI_ takes its value as soon as the result element itself has
				// ended.
				XMLElement  contentManagerURIElement = currXMLElement_.getOptionalChildWithName("result");
			
				if (contentManagerURIElement != null)
				{
					contentManagerURI_ =  contentManagerURIElement.value_;
				}	
			}
		}
		sLastCharacters_ = null;
		
	}
	
    public void characters(char[] ch, int start, int length)  throws SAXException
    {
        // SAX may split one text node across several calls, so the chunks are appended together.
        if (sLastCharacters_ == null)
        {
         sLastCharacters_ = new StringBuffer(length);
         sLastCharacters_.append(ch, start, length);
        }
        else
        {
            sLastCharacters_.append(ch, start, length);
        }
    }


	public void endPrefixMapping(String prefix) throws SAXException {}
	
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}

	public void unparsedEntityDecl(String name, String publicId, String systemId,
			String notationName) throws SAXException {}

	public void setDocumentLocator(Locator locator) {}

	public void startDocument() throws SAXException {}
	
    /**
     * Prefix mappings used when each node of this response tree is created.
     */
    public CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes();
    private XMLDoc xmlRequestDoc_;
}
