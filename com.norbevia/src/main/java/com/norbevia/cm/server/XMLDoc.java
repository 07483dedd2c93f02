package com.norbevia.cm.server;

import com.norbevia.cm.util.CMNamespacePrefixes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import org.xml.sax.Attributes;

/**
 * An XMLDoc is an object that represents an XML doc.
 * 
 * It contains:
 * 1. <br>The base element of the document.</br>
 * 
 * 2. <br>A list of elements who's first attribute needs to be resolved because it is a reference to another element.</br>
 * 
 * 3. <br>A map of elements that are referenced by other elements. The first attributes in these elements should be treated as an ID
 * Attribute.</br>
 * 
 * This base XMLDoc has all the namespaces that can be referenced by all the elements in the document. The actual 'owner' of the namespace
 * declaration could be any of the elements in the document (or none at all).
 */
public class XMLDoc {

  /**
   * an HRef object is an XMLElement/Value pair.
   * 
   * The 'value' is directly from the elements first attribute value.
   * 
   */
  public static class HRefObj {

    public HRefObj(XMLElement element, String sHREF) {
      super();
      element_ = element;
      href_ = sHREF;
    }

    // The element of the href
    public XMLElement element_;

    // The href (Not a URI, but just the 'value' href)
    public String href_;

  }

  /**
   * Constructor
   * 
   * Root XMLDoc Element
   * 
   * @param nsPrefixes
   *          Reference to object that counts namespace declarations.
   * @param sNamespaceURI
   *          The namespace URI of this element
   * @param localName
   *          The local name of this element
   * @param attrs
   *          The list of non namespace attributes specified with this element
   */
  public XMLDoc(CMNamespacePrefixes nsPrefixes, String sNamespaceURI, String localName, Attributes attrs) {
    this(nsPrefixes, sNamespaceURI, localName, new SAXAttributes(attrs));
  }

  /**
   * Constructor
   * 
   * Root XMLDoc Element
   * 
   * @param nsPrefixes
   *          Reference to object that counts namespace declarations.
   * @param sNamespaceURI
   *          The namespace URI of this element
   * @param localName
   *          The local name of this element
   * @param attrs
   *          The list of non namespace attributes specified with this element
   */
  public XMLDoc(CMNamespacePrefixes nsPrefixes, String sNamespaceURI, String localName, XMLAttributes attrs) {
    baseElement_ = new XMLElement(nsPrefixes, sNamespaceURI, localName, attrs, this);
  }

  /**
   * The Root Object in a XML is always an element. Return it.
   * 
   * @return the Base XMLElement of this document. This will always be an XMLElement
   */
  public XMLElement getRootXMLElement() {
    // References are resolved lazily on every call, so hrefs whose id elements were added after an
    // earlier call still get bound.
    resolveReferences();
    return baseElement_;
  }

  /**
   * An add a 'href obj' to our list. An href obj consists of an element with a href value that indicate that some other element supplies
   * the actual value of the element. This is the element with the 'href' attribute set. There can be many hrefs to a single element.
   * 
   * @param el
   *          The element whose first attribute is a "href". The string value of this first attribute is an XML Attribute of type
   *          IDREF/IDREFS
   * @param sHREF
   *          the value of the href from the element. This is the xml attribute of type IDREF/IDREFS, except that it does not start with the
   *          '#' prefix.
   */
  public void addHRef(XMLElement el, String sHREF) {
    if (hrefList_ == null)
      hrefList_ = new ArrayList<XMLDoc.HRefObj>();

    // The '#' is stripped on both sides so "#a1" as an href matches an element registered with id
    // "a1" or "#a1".
    hrefList_.add(new HRefObj(el, removePoundSign(sHREF)));
  }

  /**
   * An add a 'idRef obj' to our map. An idRef obj consists of an element that is referenced from one of more hrefs from within the
   * document. This is the element with the 'id' attribute set. There can be many hrefs to a single element.
   * 
   * @param el
   *          The element referenced by hrefs
   * @param sId
   *          the id string of the element referenced. This should not include the '#' prefix.
   */
  public void addIdRef(XMLElement el, String sId) {
    if (idRefMap_ == null)
      idRefMap_ = new HashMap<String, XMLElement>();

    // A later element with the same id replaces the earlier one; hrefs resolve to the last one
    // added.
    idRefMap_.put(removePoundSign(sId), el);
  }

  /**
   * if the first character of this string is a '#', return a string that consists of the characters following the '#'
   * 
   * @param sBase
   *          String variable the '#' could be at the start
   * 
   * @return String without the leading '#"
   */
  public String removePoundSign(String sBase) {
    // Only one leading '#' is removed: "##x" becomes "#x". A null argument throws
    // NullPointerException.
    if (sBase.startsWith("#"))
      return (sBase.substring(1));
    return (sBase);
  }

  /**
   * Iterate through the hrefList and resolve each href against the idRef map.
   */
  public void resolveReferences() {

    // Nothing to resolve until at least one href and one id have been recorded.
    if (hrefList_ == null || idRefMap_ == null)
      return;

    ListIterator<HRefObj> iter = hrefList_.listIterator();
    while (iter.hasNext()) {
      HRefObj href = iter.next();
      XMLElement idElem = idRefMap_.get(href.href_);

      // Unmatched hrefs stay in the list so a later call can still resolve them.
      if (idElem != null) {
        // Make href.element_ the idElem
        href.element_.makeMeTheIdElement(idElem);
        // The resolved href is removed from the href list.
        iter.remove();
      }
    }
    // Resetting to null lets the early return above skip work once every href is resolved.
    if (hrefList_.isEmpty())
      hrefList_ = null;

  }

  // Base XMLElement of document
  public XMLElement baseElement_;

  /**
   * Pending hrefs not yet matched to an id element; null when there are none.
   */
  public ArrayList<HRefObj> hrefList_;

  /**
   * Maps id value without '#' to the element carrying it; null until the first id is added.
   */
  public HashMap<String, XMLElement> idRefMap_;

}
