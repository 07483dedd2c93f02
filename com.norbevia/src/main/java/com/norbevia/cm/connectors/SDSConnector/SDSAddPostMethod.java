/*
 * Parses the reply to an add request with a SAX parser taken from a pool, with this object as
 * content, error, DTD and entity handler. While parsing, the element callbacks build an XMLElement
 * tree and copy the values of each "result" element's children into addedTaskIDs_. After parsing,
 * processResponse throws if a fault was recorded or no task ID was found; otherwise it returns
 * that list. The tree, text buffer and task ID list are instance fields that processResponse does
 * not reset, so a second call on one instance adds to the earlier task IDs.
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
import java.util.ArrayList;
import java.util.List;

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

public class SDSAddPostMethod extends SDSPostMethod implements EntityResolver, DTDHandler, 
			ContentHandler, ErrorHandler
{
	
	/**
	 * The parser goes back to the pool in the finally block, so it is released on success, on a
	 * fault and on a parse error alike.
	 */
	public List<String> processResponse() throws IOException, SDSResponseException
	{
		XMLReader saxParser = null;
		String sResponse = "";
    	try
    	{
    		saxParser = CMXMLUtils.getSAXParserFromPool();

    		saxParser.setContentHandler(this);
    		saxParser.setErrorHandler(this);
    		saxParser.setDTDHandler(this);
    		saxParser.setEntityResolver(this);

    		//to enhance readbility during debug, get the string version of the byte array.
    		InputSource inputSource = null;

    		byte[] responseBytes =  getResponseBody();
    		// The decoded string is used only for tracing and error details; the parser reads the
    		// raw bytes, so it follows the document's own encoding.
    		sResponse = new String(responseBytes, "UTF-8");
			CMIndications.CMTrace("cmSDSResponse", new CMException.Parm("response", sResponse));

    		inputSource = new InputSource( new ByteArrayInputStream(responseBytes));
    		
    		saxParser.parse(inputSource);

    		if (fault_ != null)
    		{
    			// A fault without message text is reported with an empty string instead of null.
    			if (messageString_ == null)
    			{
    				messageString_ = "";
    			}
    			throw new SDSResponseException("cmErrJSMFault", 
    					                       new CMException.Parm[] {
									                   new CMException.Parm("Fault", messageString_),
									                   new CMException.Parm("Request", new String(signedRequest_, "UTF-8")),
    					                           new CMException.Parm("Response", sResponse)}, 
    					                           faultIsServer_,
    					                           errorCode_);    			
    		}

    		// A reply with no fault but also no task IDs is still an error, flagged as not a
    		// server error.
    		if (addedTaskIDs_.size() == 0)
    		{
    		    throw new SDSResponseException("cmErrJSMTaskID",
    		            false /*bIsServerError*/, null /*errorCode_*/);
    		}
        }
    	catch (SAXException e)
    	{
    		// an internal SAX Exception.
    		throw new SDSResponseException("cmConnectorSAXError", 
    				                        new CMException.Parm[] {
                                                        new CMException.Parm("connector", "SDS"),
                                                        new CMException.Parm("error", e.toString()),
                                                        new CMException.Parm("response", sResponse) },
                                                        true, /*bIsServerError*/
                                              null);

    	}				
    	finally
    	{
	   		CMXMLUtils.returnSAXParserToPool(saxParser);
    	}
    	
    	return addedTaskIDs_;
	}
		
	

	public void notationDecl(String name, String publicId, String systemId) throws SAXException {
	}


	public void endDocument() throws SAXException {
	}


	public void error(SAXParseException exception) throws SAXException {
	}


	public void warning(SAXParseException exception) throws SAXException {
	}


	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}


	public void skippedEntity(String name) throws SAXException {
	}


	/**
	 * Every external entity or DTD reference resolves to an empty input, so nothing outside the
	 * response is read while parsing.
	 */
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		
	    if ( CMIndications.logEnabled( "Trace.CM.DBG.SAX" ) )
	    {
			 CMIndications.CMTraceText( "Trace.CM.DBG.SAX", 10000, "DEBUG SAX: resolveEntity: publicId=" + publicId + " systemId=" + systemId); 
	    }
	
		// external entities are not resolved, an empty source is used instead
		return new InputSource(new StringReader(""));
	}


	public void processingInstruction(String target, String data) throws SAXException {
	}


	public void fatalError(SAXParseException exception) throws SAXException {
	}


	/**
	 * The first element becomes the document root and later ones become children of the current
	 * element. Clearing the text buffer drops any text seen before a child starts, so a parent
	 * never keeps its children's text.
	 */
	public void startElement(String uri, 
            String localName,
            String qName,
            Attributes attributes)
	     throws SAXException
	{
		
		if (xmlRequestDoc_ == null)
		{
			xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
			currXMLElement_ =  xmlRequestDoc_.getRootXMLElement();
		}
		else if (currXMLElement_ != null)
		{									
			currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes);
		}
		
		sLastCharacters_ = null;	
	}

	/**
	 * Only a leaf element takes the buffered text as its value, and fault checking runs on every
	 * element before the cursor moves to its parent. For example, closing
	 * <result><item>T1</item><item>T2</item></result> adds "T1" and "T2" to the list.
	 */
	public void endElement(String uri,  String localName,  String qName) throws SAXException
	{
		
		if (currXMLElement_ != null)
		{
			if (currXMLElement_.children_ == null && sLastCharacters_ != null)
			{
				currXMLElement_.value_ = sLastCharacters_.toString();
			}			
		    checkForFaultInfo(localName, currXMLElement_.value_, currXMLElement_);
			currXMLElement_ = currXMLElement_.GetBuildParent();
			
			// The root has no parent, so a closing root element named "result" adds no task IDs.
			if (currXMLElement_ != null && "result".equals(localName))
			{
			// if the parent has a "result" child, pick up
			// the children of it as task ids and add
			// each one to the addedTaskIDs_ list

				XMLElement taskIDs = currXMLElement_.getOptionalChildWithName("result");
				if (taskIDs != null)
				{
					List<XMLElement> taskIDList = taskIDs.getChildren();
					if (taskIDList != null)
					{
						for (int i = 0; i < taskIDList.size(); i++)
						{
						    XMLElement taskIDElement = taskIDList.get(i);
							addedTaskIDs_.add(taskIDElement.value_);
						}
					}
				}		
			}
		}
		
		sLastCharacters_ = null;
	}
	
	/**
	 * SAX may deliver one element's text in several chunks, so each chunk is appended until the
	 * next start or end tag clears the buffer.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		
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

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
			throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
	}
	
	/**
	 * Holds the collected task IDs, in the order the "result" children appear; processResponse
	 * returns this same list.
	 */
	private List<String> addedTaskIDs_ = new ArrayList<String>();
	private StringBuffer sLastCharacters_;
	private XMLElement currXMLElement_;
	/**
	 * These prefixes are passed to every XMLDoc and addChild call while the tree is built.
	 */
	public CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes();
	
	private XMLDoc xmlRequestDoc_;
	
}
