package com.norbevia.cm.server;

import com.norbevia.cm.util.CMNamespacePrefixes;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * A XMLDocParser object an parent class to parse XML into an XMLDoc structure. The actual parsing will be done through SAX.
 */
public class XMLDocParser implements ContentHandler, ErrorHandler {

  /**
   * Static method to parse XML into XMLElement tree.
   * 
   * @param sXml
   *          XML String to parse
   * @return The parsed XMLElement tree
   */
  public static XMLElement parseXml(String sXml) throws CMException {
    XMLDocParser parser = new XMLDocParser();

    try {
      return parser.readXML(sXml).getRootXMLElement();
    } catch (Exception e) {
      // Every failure, parse or otherwise, is reported with the input string attached.
      throw new CMException(e, "cmFailedToParseXMLString", new CMException.Parm[] { new CMException.Parm("String", sXml) });
    }
  }

  public XMLDocParser() {
    nsPrefixes = new CMNamespacePrefixes();
  }

  public XMLDocParser(boolean bDoingImport) {
    nsPrefixes = new CMNamespacePrefixes(bDoingImport);
  }

  public XMLDoc readXML(String xml) throws Exception {
    InputSource in = new InputSource(new StringReader(xml));
    return readXML(in);
  }

  public XMLDoc readXML(InputStream in) throws Exception {
    InputSource param_in = new InputSource(in);
    return readXML(param_in);
  }

  public XMLDoc readXML(Reader in) throws Exception {
    InputSource param_in = new InputSource(in);
    return readXML(param_in);
  }

  public XMLDoc readXML(InputSource in) throws Exception {
    XMLReader parser = null;
    try {
      // Clearing first keeps namespace counts from an earlier parse on this parser out of the new
      // document.
      nsPrefixes.clear();
      xmlDocHeader_ = null;
      currXMLElement_ = null;
      parser = CMXMLUtils.getSAXParserFromPool();
      parser.setContentHandler(this);
      parser.setErrorHandler(this);
      // The pooled reader must have this object as handler before parsing; it is returned to the
      // pool in the finally block whether or not parsing succeeded.
      parser.parse(in);
    } catch (SAXException ex) {
      Exception ex2 = ex.getException();
      // Exceptions thrown from inside a handler arrive wrapped in a SAXException; the inner one is
      // rethrown so callers see the real cause.
      if (ex2 != null)
        throw ex2;
      else
        throw ex;
    } finally {
      CMXMLUtils.returnSAXParserToPool(parser);
    }

    // Null when the input contained no element. Each parse starts from an empty document, so only
    // the new elements are returned.
    return xmlDocHeader_;
  }

  // Wraps the fragment in an 'item' element that declares the common namespaces.
  public XMLDoc readXMLFragment(String XMLfragment) throws Exception {
    StringBuffer sb = new StringBuffer();
    // Both bus and cm prefixes map to the same namespace, so the fragment may use either; the
    // fragment becomes the children of the wrapping item element.
    sb.append("<item " + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
        + "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" "
        + "xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" "
        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
        + "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
        + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
    sb.append(XMLfragment);
    sb.append("</item>\r\n");

    return readXML(sb.toString());
  }

  // ///////////////////////////////////////////////////////////////////
  // ErrorHandler methods
  // ///////////////////////////////////////////////////////////////////

  public void error(SAXParseException sAXParseException) throws SAXException {
    // Errors and even warnings abort the parse, so any diagnostic fails the whole read.
    throw sAXParseException;
  }

  public void warning(SAXParseException sAXParseException) throws SAXException {
    throw sAXParseException;
  }

  public void fatalError(SAXParseException sAXParseException) throws SAXException {
    throw sAXParseException;
  }

  // ///////////////////////////////////////////////////////////////////
  // ContentHandler methods
  // ///////////////////////////////////////////////////////////////////
  /**
   * Receive notification of the beginning of a document.
   * 
   * @exception SAXException
   *              Any SAX exception, possibly wrapping another exception
   *              </p>
   *              <p>
   */
  public void startDocument() throws SAXException {
    // Nothing to see here
  }

  /**
   * Receive notification of the start of an XML element.
   * 
   * Go to the previously created XMLElement and add this new element into it.
   * 
   * @param namespaceURI
   *          The Namespace URI, or the empty string if the element has no
   *          Namespace URI or if Namespace processing is not being performed.
   * @param localName
   *          The local name (without prefix), or the empty string if Namespace
   *          processing is not being performed.
   * 
   * @param qName
   *          The qualified name (with prefix), or the empty string if qualified
   *          names are not available.
   * 
   * @param atts
   *          The attributes attached to the element. If there are no
   *          attributes, it shall be an empty Attributes object.
   * @exception SAXException
   *              Any SAX exception, possibly wrapping another exception
   * @see org.xml.sax.ContentHandler#startElement
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

    // The first element creates the document and becomes its root; every later element is added
    // beneath the current one.
    if (xmlDocHeader_ == null) {
      xmlDocHeader_ = new XMLDoc(nsPrefixes, namespaceURI, localName, atts);
      currXMLElement_ = xmlDocHeader_.getRootXMLElement();
    } else if (currXMLElement_ != null)
      currXMLElement_ = currXMLElement_.addChild(nsPrefixes, namespaceURI, localName, atts);

    // Text before a child element is discarded, so mixed content keeps only text after the last
    // child.
    sLastCharacters_ = null;
  }

  /**
   * Receive notification of the end of an XML element.
   * 
   * @param namespaceURI
   *          The Namespace URI, or the empty string if the element has no
   *          Namespace URI or if Namespace processing is not being performed.
   * @param localName
   *          The local name (without prefix), or the empty string if Namespace
   *          processing is not being performed.
   * @param qName
   *          The qualified name (with prefix), or the empty string if qualified
   *          names are not available.
   * @exception SAXException
   *              Any SAX exception, possibly wrapping another exception
   * @see org.xml.sax.ContentHandler#endElement
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (currXMLElement_ != null) {
      // Text is stored only on leaf elements; an element with children keeps no value.
      if (currXMLElement_.children_ == null && sLastCharacters_ != null)
        currXMLElement_.value_ = sLastCharacters_.toString();

      // Moving to the build parent returns to the enclosing element; after the root closes this is
      // expected to leave no current element.
      currXMLElement_ = currXMLElement_.GetBuildParent();
    }

    sLastCharacters_ = null;
  }

  /**
   * Receive notification of character data inside an element.
   * 
   * Save up the characters in a buffer and add them to the 'value' when the
   * XMLElement is closed.
   * 
   * @param ch
   *          The characters.
   * @param start
   *          The start position in the character array.
   * @param length
   *          The number of characters to use from the character array.
   * @exception SAXException
   *              Any SAX exception, possibly wrapping another exception.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (sLastCharacters_ == null) {
      // SAX may deliver one text node across several calls, so pieces are appended until the
      // element ends.
      sLastCharacters_ = new StringBuffer(length);
      sLastCharacters_.append(ch, start, length);
    } else
      sLastCharacters_.append(ch, start, length);
  }

  /**
   * Receive notification of the end of a document.
   * 
   * @exception SAXException
   *              Any SAX exception, possibly wrapping another exception
   * @see org.xml.sax.ContentHandler#endDocument
   */
  public void endDocument() throws SAXException {
    // Nothing to see here
  }

  /**
   * Unused method
   */
  public void skippedEntity(String arg0) throws SAXException {
    // Nothing to see here
  }

  /**
   * Unused method
   */
  public void processingInstruction(String arg0, String arg1) throws SAXException {
    // Nothing to see here
  }

  /**
   * End namespace prefix mapping
   */
  public void endPrefixMapping(String sPrefix) throws SAXException {
    // Prefix mappings are counted in and out so the prefix set matches the scope of the current
    // element.
    nsPrefixes.remove(sPrefix);
  }

  /**
   * Start namespace prefix mapping
   */
  public void startPrefixMapping(String sPrefix, String sNamespaceURI) throws SAXException {
    nsPrefixes.add(sPrefix, sNamespaceURI);
  }

  /**
   * Unused method
   */
  public void setDocumentLocator(Locator arg0) {
    // Nothing to see here
  }

  /**
   * Unused method
   */
  public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException {
    // Nothing to see here
  }

  private XMLDoc xmlDocHeader_;

  // The current XMLElement
  private XMLElement currXMLElement_;

  // Object that contains the 'Prefixes' for all declared namespaces.
  private CMNamespacePrefixes nsPrefixes;

  // The StringBuffer that contains characters from the last open.
  // When we get a 'close'. This string will be added to the value of the
  // current XMLElement. It will be assigned to the elements 'value' except
  // if we now find that the the XMLElement has one or more children. If
  // that is the case, this will be ignored.
  private StringBuffer sLastCharacters_;
}
