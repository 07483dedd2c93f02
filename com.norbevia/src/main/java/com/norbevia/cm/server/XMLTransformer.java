package com.norbevia.cm.server;

import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Re-serializes parsed XML to a string; subclasses can change values or suppress subtrees through
 * the protected helpers.
 */
public class XMLTransformer implements ContentHandler, ErrorHandler {

  protected HashMap<String, String> prefixes_;

  protected StringBuffer output_;
  /**
   * Indentation saved per element so it can be restored at element end; it is never written to the
   * output.
   */
  protected String tabs_ = "";

  protected XMLTransformerElement currElement_;

  protected boolean outputPrefixes_ = false;
  /**
   * While true, nothing is written until the marked element ends.
   */
  protected boolean disableOutput_;

  protected StringBuffer sLastCharacters_;

  public boolean bWriteDocTag_ = false;

  public XMLTransformer() {

  }

  public String transformXML(String xml) throws Exception {
    InputSource in = new InputSource(new StringReader(xml));
    return transformXML(in);
  }

  public String transformXML(InputStream in) throws Exception {
    InputSource param_in = new InputSource(in);
    return transformXML(param_in);
  }

  public String transformXML(Reader in) throws Exception {
    InputSource param_in = new InputSource(in);
    return transformXML(param_in);
  }

  public String transformXML(InputSource in) throws Exception {
    XMLReader parser = null;
    // Output and prefix map are fresh per call, so an instance can be reused for another
    // transform.
    output_ = new StringBuffer();
    prefixes_ = new HashMap<String, String>();
    try {
      parser = CMXMLUtils.getSAXParserFromPool();
      parser.setContentHandler(this);
      parser.setErrorHandler(this);
      parser.parse(in);
    } catch (SAXException ex) {
      Exception ex2 = ex.getException();
      if (ex2 != null)
        throw ex2;
      else
        throw ex;
    } finally {
      CMXMLUtils.returnSAXParserToPool(parser);
    }

    return output_.toString();
  }

  // ///////////////////////////////////////////////////////////////////
  // ErrorHandler methods
  // ///////////////////////////////////////////////////////////////////

  public void error(SAXParseException sAXParseException) throws SAXException {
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
    if (bWriteDocTag_)
      output_.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
  }

  /**
   * Receive notification of the start of an XML element.
   * 
   * Write the start tag of the element, with any pending namespace
   * declarations and its attributes, to the output.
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
    sLastCharacters_ = null;

    // The start offset is recorded before anything is written so a suppressed element can be
    // truncated back to exactly this point.
    currElement_ = new XMLTransformerElement(currElement_, tabs_, output_.length(), localName);
    if (disableOutput_)
      return;

    tabs_ += "\t";
    output_.append("<");
    output_.append(qName);

    // Declarations collected since the last written tag go on this tag; every prefix still in
    // scope is written, not only the new ones.
    if (outputPrefixes_) {
      Set<String> keys = prefixes_.keySet();
      if (keys != null) {
        Iterator<String> keyIterator = keys.iterator();
        if (keyIterator != null) {
          while (keyIterator.hasNext()) {
            String key = keyIterator.next();

            output_.append(" xmlns:");
            output_.append(key);
            output_.append("=\"");
            output_.append(XMLUtils.encode(prefixes_.get(key)));
            output_.append("\"");
          }
        }
      }
      // Reset so child tags do not repeat the declarations unless new mappings arrive.
      outputPrefixes_ = false;
    }

    if (atts != null) {
      int attrLen = atts.getLength();
      for (int i = 0; i < attrLen; i++) {
        output_.append(" ");
        output_.append(atts.getQName(i));
        output_.append("=\"");
        // Attribute values are encoded; names are copied as given.
        output_.append(XMLUtils.encode(atts.getValue(i)));
        output_.append("\"");
      }
    }

    output_.append(">");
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
    if (!disableOutput_) {
      if (sLastCharacters_ != null) {
        String value = sLastCharacters_.toString();
        value = value.trim();
        // Whitespace-only text is dropped, but non-blank text is written untrimmed.
        if (value.length() > 0)
          output_.append(XMLUtils.encode(sLastCharacters_.toString()));
      }
      output_.append("</");
      output_.append(qName);
      output_.append(">");
    }

    // Only the element marked by disableOutput ends suppression; its whole start offset onward,
    // including the tags already written, is cut from the output.
    if (disableOutput_ && currElement_.donotOutputThisElement_) {
      output_.setLength(currElement_.iLocation_);
      disableOutput_ = false;
    }

    // Restores the indentation saved when this element started.
    tabs_ = currElement_.tabs_;
    currElement_ = currElement_.parent_;
    sLastCharacters_ = null;
  }

  /**
   * Receive notification of character data inside an element.
   * 
   * Save up the characters in a buffer and write them to the output when the
   * element is closed.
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
    if (disableOutput_)
      return;

    if (sLastCharacters_ == null) {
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
    prefixes_.remove(sPrefix);
  }

  /**
   * Start namespace prefix mapping
   */
  public void startPrefixMapping(String sPrefix, String sNamespaceURI) throws SAXException {
    // Mappings are always tracked, even while suppressed, so later scopes stay correct; they are
    // only flagged for output when writing is on.
    prefixes_.put(sPrefix, sNamespaceURI);
    if (disableOutput_)
      return;
    outputPrefixes_ = true;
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

  /**
   * See if the current path matches the passed in path.
   * 
   * @param path
   *          path to test
   * @return True if current path is the same as the passed in path
   */
  protected boolean testCurrentPath(String path[]) {

    // Compares from the innermost element outward: for path {"a","b"} the current element must be
    // "b" and its parent "a". Ancestors above the path are ignored.
    int idx = path.length - 1;
    XMLTransformerElement elem = currElement_;

    // While we still have not checked all of the path, and we have not
    // run out of values for the current path...
    while (idx >= 0 && elem != null) {
      if (!elem.name_.equals(path[idx]))
        return (false);

      idx--;
      elem = elem.parent_;
    }

    // If there are more entries in the test path, then this path fails
    if (idx < 0)
      return (true);

    return (false);
  }

  protected String getCurrentValue() {
    String value = null;
    if (sLastCharacters_ != null) {
      value = sLastCharacters_.toString();
      // The trimmed result is not kept, so surrounding whitespace is returned as collected.
      value.trim();
    }

    return (value);
  }

  protected void setCurrentValue(String value) {
    // Replaces any text collected so far; the replacement is what endElement writes.
    sLastCharacters_ = new StringBuffer(value);
  }

  /**
   * Definition of path to element that we do not want to output
   * 
   * @param itemPath
   */
  protected void disableOutput(String[] itemPath) {

    // Marks the first entry of the path, the outermost, as the element whose end stops
    // suppression; so {"a","b"} called inside b drops all of a.
    int idx = itemPath.length - 1;

    XMLTransformerElement elem = currElement_;
    
    // While we still have not checked all of the path, and we have not
    // run out of values for the current path...
    while (idx >= 0 && elem != null) {
      if (!elem.name_.equals(itemPath[idx]))
        throw new IllegalStateException("Could not find path to disable");          

      if (idx == 0)
        elem.donotOutputThisElement_ = true;

      idx--;
      elem = elem.parent_;
    }

    // Suppress output until the marked element ends; its output is then truncated
    disableOutput_ = true;
  }
}
