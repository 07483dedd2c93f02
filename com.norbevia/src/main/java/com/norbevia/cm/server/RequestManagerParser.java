/*
 * Builds an in-memory request tree (XMLDoc of XMLElement nodes) from SAX parse events.
 * startElement and endElement walk a cursor down and up the tree, characters collects text for
 * leaf elements, and start/endPrefixMapping keep a shared prefix table that each new element
 * receives when it is created. For internal requests, mlValue child elements are merged into their
 * parent's value. Recoverable and fatal parse errors stop the parse, warnings are only traced, and
 * external entities resolve to empty input.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.util.CMNamespacePrefixes;

import java.io.IOException;
import java.io.StringReader;
import java.util.ListIterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RequestManagerParser implements EntityResolver, DTDHandler, ContentHandler, ErrorHandler {
	/**
	 * Text gathered since the last start or end tag; startElement and endElement both reset it, so
	 * only a leaf element's own text survives.
	 */
	private StringBuffer sLastCharacters_;

	/**
	 * Cursor into the tree: startElement moves it to the new child and endElement moves it back to
	 * the build parent.
	 */
	private XMLElement currXMLElement_;
	/**
	 * When true, endElement folds mlValue children into the parent's value.
	 */
	private boolean bInternalRequest_;
	/**
	 * Count of open prefix mappings; endPrefixMapping decrements it but never below zero.
	 */
	private int newNSs_;
	/**
	 * The same table object is passed to XMLDoc and addChild, so each element sees the mappings in
	 * force when it starts.
	 */
	private CMNamespacePrefixes nsPrefixes = new CMNamespacePrefixes();
	/**
	 * Stays null until the first startElement, so getRequestDoc returns null when no element was
	 * parsed.
	 */
	private XMLDoc xmlRequestDoc_;

	RequestManagerParser(boolean internalRequest) {
		bInternalRequest_ = internalRequest;
	}
	
	public XMLDoc getRequestDoc() {
		return xmlRequestDoc_;
	}
	public CMNamespacePrefixes getNamespacePrefixes() {
		return nsPrefixes;
	}
	
	/**
	 * Tracing is written only when the request-manager SOAP trace flag is on.
	 */
	private void writeSAXDebugLog(final String sMsg) {
		if(CMIndicationGlobals.bRequestManager_TraceRequestSoap) {
			CMIndications.CMTraceText(
				"Trace.CM.DBG.SAX",
				10000,
				"SAX DEBUG: " + sMsg);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// 
	//  THE FOLLOWING EntityResolver OVERRIDES ARE MONITORED FOR DEBUG PURPOSES
	// 
	////////////////////////////////////////////////////////////////////////////
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		writeSAXDebugLog("resolveEntity: publicId=" + publicId + " systemId=" + systemId);
		// never fetch external entities; resolve them to empty content
		return new InputSource(new StringReader(""));
	}

	////////////////////////////////////////////////////////////////////////////
	// 
	//  THE FOLLOWING DTDHandler OVERRIDES ARE MONITORED FOR DEBUG PURPOSES
	// 
	////////////////////////////////////////////////////////////////////////////
	public void notationDecl(String name, String publicId, String systemId) throws SAXException {
		writeSAXDebugLog("notationDecl: publicId=" + publicId + " systemId=" + systemId);
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
		writeSAXDebugLog("unparseEntityDecl: name=" + name + " publicId=" + publicId + " systemId=" + systemId + " notationName=" + notationName);
	}

	////////////////////////////////////////////////////////////////////////////
	// 
	//  THE FOLLOWING ContentHandler OVERRIDES BUILD THE REQUEST DOCUMENT
	// 
	////////////////////////////////////////////////////////////////////////////

	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node across several calls, so the pieces are appended to a single
		// buffer.
		if(sLastCharacters_ == null) {
			sLastCharacters_ = new StringBuffer(length);
			sLastCharacters_.append(ch, start, length);
		} else {
			sLastCharacters_.append(ch, start, length);
		}
	}

	public void endDocument() throws SAXException {
		writeSAXDebugLog("endDocument");
	}

	public void endElement(String uri, String localName, String qName)  throws SAXException {		
		if( currXMLElement_ != null) {
			// Collected text becomes the value only for elements without children; in
			// <a>x<b/>y</a>, a gets no value.
			if( currXMLElement_.children_ == null && sLastCharacters_ != null) {
				currXMLElement_.value_ = sLastCharacters_.toString();
			}
			if( currXMLElement_.children_ != null && bInternalRequest_ ) // internal requests come in with the mlValue as XML components.
			{	
				ListIterator<XMLElement> iter = currXMLElement_.children_.listIterator();
				XMLElement xmlEl;				
				while( iter.hasNext() ){
                    xmlEl = iter.next();
                    // Parts are joined in document order: mlValue children "ab" then "cd" give the
                    // parent value "abcd".
                    if( xmlEl.nameIs("mlValue") ){
                        if(currXMLElement_.value_ == null){
                            currXMLElement_.value_ = xmlEl.value_;
                        } else {
                            currXMLElement_.value_ = new StringBuilder()                                           
                                            .append(currXMLElement_.value_).append(xmlEl.value_)
                                            .toString();  // concatenate the mlValue parts
                        }					
                        // Removing through the iterator keeps the iteration valid while the list
                        // shrinks.
                        iter.remove();	
	        
                    }
				}
				iter = null;
				// An emptied list is set back to null so the element is treated as a leaf,
				// matching the children_ == null checks.
				if( currXMLElement_.children_.size() == 0 )
					currXMLElement_.children_ = null;
			}
			currXMLElement_ = currXMLElement_.GetBuildParent();
		}
		// Clearing here stops text after this end tag from joining the next element's text.
		sLastCharacters_ = null;
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		writeSAXDebugLog("endPrefixMapping: prefix=" + prefix);
		if( newNSs_ > 0 )
			--newNSs_;
		nsPrefixes.remove(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		writeSAXDebugLog("ignorableWhitespace: '" + new String(ch, start, length) + "'");
	}

	public void processingInstruction(String target, String data) throws SAXException {
		writeSAXDebugLog("processingInstruction: target=" + target + " data=" + data);
	}

	public void setDocumentLocator(Locator locator) {
		writeSAXDebugLog("setDocumentLocator: locator={lineNum=" + locator.getLineNumber() + " colNum=" + locator.getColumnNumber() + " publicId=" + locator.getPublicId() + " systemId=" + locator.getSystemId() + "}");
	}

	public void skippedEntity(String name) throws SAXException {
		writeSAXDebugLog("skippedEntity: name=" + name);
	}

	public void startDocument() throws SAXException {
		writeSAXDebugLog("startDocument");
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {		
		// The first element creates the document and becomes the root; every later one is added
		// under the cursor.
		if( xmlRequestDoc_ == null ) {
			xmlRequestDoc_ = new XMLDoc(nsPrefixes, uri, localName, attributes);
			currXMLElement_ = xmlRequestDoc_.getRootXMLElement();
		} else {
			if( currXMLElement_ != null ) {
				currXMLElement_ = currXMLElement_.addChild(nsPrefixes, uri, localName, attributes);
			}
		}
		// Drops any text seen before this start tag, such as whitespace between siblings.
		sLastCharacters_ = null;
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		writeSAXDebugLog("startPrefixMapping: prefix=" + prefix + " uri=" + uri);
		++newNSs_;
		nsPrefixes.add(prefix, uri);
	}

	////////////////////////////////////////////////////////////////////////////
	// 
	//  THE FOLLOWING ErrorHandler OVERRIDES ARE MONITORED FOR DEBUG PURPOSES
	// 
	////////////////////////////////////////////////////////////////////////////
	public void error(SAXParseException e) throws SAXException {
		writeSAXDebugLog("error: e=" + e.toString());
		// Recoverable errors are wrapped and thrown, so they end the parse as fatal ones do.
		throw new SAXException(e);
	}

	public void fatalError(SAXParseException e) throws SAXException {
		writeSAXDebugLog("fatalError: e=" + e.toString());
		throw e;
	}

	/**
	 * Warnings are only traced and parsing continues.
	 */
	public void warning(SAXParseException e) throws SAXException {
		writeSAXDebugLog("warning: e=" + e.toString());
	}
}
