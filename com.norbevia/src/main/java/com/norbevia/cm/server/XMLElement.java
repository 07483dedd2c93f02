package com.norbevia.cm.server;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.constants.CMSOAPConstants.XMLNamespace;
import com.norbevia.cm.server.CMException.Parm;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMNamespacePrefixes;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class represents a CM XML element. XML elements have names and
 * namespaces if supported by XML parser.
 */

public class XMLElement {

	public CMSOAPConstants.XMLNamespace xmlNamespace_;
	public String name_; // xml element name
	public String value_; // value if it was simple type
	public String xsiType_; // attribute xsi:type (a type, not an array)
	public XMLNamespace xsiTypeNs_; // namespace of attribute xsi:type
	public boolean isNil_; // attribute xsi:nil="true"
	public boolean isArray_; // attribute SOAP-ENC:arrayType
	public ArrayList<XMLElement> children_; // xml sub elements
	public XMLElement parent_; // parent xml element
	public XMLElement idParent_; // parent because of reference
	// (href), not actual parent in DOM
	public AttributesImpl attributes_; // attributes of this element
	public boolean doXMLEncodeOnValue_ = true; // should XML-encode
	// escaping be done on input value

	/**
	 * associated document
	 */
	public XMLDoc XMLDoc_;

	/**
	 * true if this is a id element,false otherwise
	 */
	public boolean isIdElement_;

	/**
	 * These four strings are built once and reused by every serialisation so that makeStartElement
	 * only appends them. g_sStartElemSeg1 followed by g_sStartElemSeg2 gives `
	 * xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="`, and the caller then appends the item type
	 * and count. g_sStartElemNil closes the start tag itself, so a nil element is always
	 * self-closing.
	 */
	private static String g_sCompleteCMPrefixes = null;
	private static String g_sStartElemSeg1 = null;
	private static String g_sStartElemSeg2 = null;
	private static String g_sStartElemNil = null;
	static {
		StringBuffer strBuf = new StringBuffer(2048);
		strBuf.append(" xmlns:");
		strBuf.append(CMSOAPConstants.NS_SOAP_ENV.getPrefix());
		strBuf.append("=\"");
		strBuf.append(CMSOAPConstants.NS_SOAP_ENV.getUri());
		strBuf.append("\" xmlns:");
		strBuf.append(CMSOAPConstants.NS_SOAP_ENC.getPrefix());
		strBuf.append("=\"");
		strBuf.append(CMSOAPConstants.NS_SOAP_ENC.getUri());
		strBuf.append("\" xmlns:");
		strBuf.append(CMSOAPConstants.NS_XMLSCHEMA.getPrefix());
		strBuf.append("=\"");
		strBuf.append(CMSOAPConstants.NS_XMLSCHEMA.getUri());
		strBuf.append("\" xmlns:");
		strBuf.append(CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getPrefix());
		strBuf.append("=\"");
		strBuf.append(CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getUri());
		strBuf.append("\" xmlns:");
		strBuf.append(CMSOAPConstants.NS_BIBUS.getPrefix());
		strBuf.append("=\"");
		strBuf.append(CMSOAPConstants.NS_BIBUS.getUri());
		strBuf.append("\" xmlns:");
		strBuf.append(CMSOAPConstants.NS_CM.getPrefix());
		strBuf.append("=\"");
		strBuf.append(CMSOAPConstants.NS_CM.getUri());
		strBuf.append("\"");
		g_sCompleteCMPrefixes = strBuf.toString();
		strBuf = new StringBuffer(2048);
		strBuf.append(" ");
		strBuf.append("xsi");
		strBuf.append(":");
		strBuf.append("type");
		strBuf.append("=\"");
		g_sStartElemSeg1 = strBuf.toString();
		strBuf = new StringBuffer(2048);
		strBuf.append("SOAP-ENC");
		strBuf.append(":");
		strBuf.append("Array");
		strBuf.append("\" ");
		strBuf.append("SOAP-ENC");
		strBuf.append(":");
		strBuf.append("arrayType");
		strBuf.append("=\"");
		g_sStartElemSeg2 = strBuf.toString();
		strBuf = new StringBuffer(2048);
		strBuf.append(" ");
		strBuf.append("xsi");
		strBuf.append(":");
		strBuf.append("nil");
		strBuf.append("=\"");
		strBuf.append("true");
		strBuf.append("\"/>\r\n");
		g_sStartElemNil = strBuf.toString();
	}

	/*
	 * Constructor
	 */
	public XMLElement() {
	}

	/*
	 * Constructor
	 */
	public XMLElement(String qName, boolean isNil) {
		name_ = qName;
		isNil_ = isNil;
	}

	/*
	 * Constructor
	 */
	public XMLElement(String qName, XMLDoc XMLDoc) {
		name_ = qName;
		XMLDoc_ = XMLDoc;
	}

	/*
	 * Constructor
	 */
	public XMLElement(String name, XMLNamespace xsiTypeNs, String xsiType) {
		name_ = name;
		xsiTypeNs_ = xsiTypeNs;
		xsiType_ = xsiType;
	}

	/**
	 * makes current element an id element
	 * 
	 * @param copyFromElem
	 *            copies the properties from this XMLElement
	 * 
	 */
	public void makeMeTheIdElement(XMLElement copyFromElem) {
		this.value_ = copyFromElem.value_;
		this.xsiType_ = copyFromElem.xsiType_;
		this.xsiTypeNs_ = copyFromElem.xsiTypeNs_;
		this.isNil_ = copyFromElem.isNil_;
		this.isArray_ = copyFromElem.isArray_;
		this.children_ = copyFromElem.children_;
		this.attributes_ = copyFromElem.attributes_;
		this.doXMLEncodeOnValue_ = copyFromElem.doXMLEncodeOnValue_;

		// remove the id attribute if the copied element is an id element
		int index = this.attributes_.getIndex("", "id");
		if (index >= 0) {
			this.attributes_.removeAttribute(index);
		}
	}

	/**
	 * Creates and return an exact copy of the source element
	 * 
	 * @param sourceElem
	 *            XMLElement, the source to be copied
	 * @return XMLElement, a new copy of the source XMLElement
	 */
	public static XMLElement copyFrom(XMLElement sourceElem) {
		XMLElement retElem = new XMLElement();

		// copy all simple variables
		retElem.doXMLEncodeOnValue_ = sourceElem.doXMLEncodeOnValue_;
		retElem.isArray_ = sourceElem.isArray_;
		retElem.isIdElement_ = sourceElem.isIdElement_;
		retElem.isNil_ = sourceElem.isNil_;
		retElem.name_ = sourceElem.name_;
		retElem.value_ = sourceElem.value_;
		retElem.xmlNamespace_ = sourceElem.xmlNamespace_;
		retElem.xsiType_ = sourceElem.xsiType_;
		retElem.xsiTypeNs_ = sourceElem.xsiTypeNs_;

		// create new array and add all the elements from the source
		if (sourceElem.attributes_ != null) {
			AttributesImpl sourceAttr = sourceElem.attributes_;
			int length = sourceElem.attributes_.getLength();
			retElem.attributes_ = new AttributesImpl();

			for (int i = 0; i < length; i++) {
				retElem.attributes_.addAttribute(sourceAttr.getURI(i),
						sourceAttr.getLocalName(i), sourceAttr.getQName(i),
						sourceAttr.getType(i), sourceAttr.getValue(i));
			}
		}

		// copy in all the children of the source elem
		if (sourceElem.children_ != null) {
			// create new list for children
			retElem.children_ = new ArrayList<XMLElement>();

			// go through all the source elem's children and make a copy of them
			Iterator<XMLElement> sourceChildrenIter = sourceElem.children_
					.iterator();
			while (sourceChildrenIter.hasNext()) {
				Object child = sourceChildrenIter.next();
				if (child.getClass() == XMLElement.class) {

					XMLElement elem = (XMLElement) child;

					// add copy of child to the list
					retElem.children_.add(copyFrom(elem));
				}
			}
		}

		// return the copy of the source
		return retElem;
	}

	/*
	 * Constructs XMLElement for tag call.
	 */
	public XMLElement(CMNamespacePrefixes nsPrefixes, String uri, String qName,
			XMLAttributes attributes, XMLDoc XMLDoc) {
		XMLDoc_ = XMLDoc;

		name_ = qName;
		xmlNamespace_ = null;
		if (uri.length() > 0) {
			xmlNamespace_ = CMSOAPConstants.findXMLNamespace(uri);
		}

		int attributeCount = attributes.getLength();
		parseAttributes(nsPrefixes, attributes, attributeCount);
	}

	/*
	 * Go through attributes and set various attributes
	 */
	private void parseAttributes(CMNamespacePrefixes nsPrefixes,
			XMLAttributes attributes, int attributeCount) {
		for (int i = 0; i < attributeCount; i++) {
			String localNameAttr = attributes.getLocalName(i);
			String uriAttr = attributes.getURI(i);
			String valueAttr = attributes.getValue(i);
			if (uriAttr != null
					&& uriAttr.equalsIgnoreCase("http://www.w3.org/2000/xmlns/")) {
				continue;
			}// endif the namespace is xmlns

			// Only attributes with no namespace are checked for href and id. They are registered
			// with XMLDoc_, so XMLDoc_ must be set before this runs. These attributes also fall
			// through to the chain below, so they are kept in attributes_.
			if (uriAttr.length() < 1) {
				if (localNameAttr.equalsIgnoreCase("href")) {
					XMLDoc_.addHRef(this, valueAttr);
				} else if (localNameAttr.equalsIgnoreCase("id")) {
					XMLDoc_.addIdRef(this, valueAttr);
					isIdElement_ = true;
				}
			}

			boolean isSchemaInstanceUri = uriAttr
					.equals("http://www.w3.org/2001/XMLSchema-instance");
			// For xsi:type="bus:baseClass", the prefix is "bus" and the suffix is "baseClass". The
			// suffix replaces the raw value only when the prefix resolves to a known namespace. An
			// unresolved value is kept whole with a null namespace.
			if (isSchemaInstanceUri && localNameAttr.equals("type")) {
				// set the xsi type namespace and attribute type
				String xsiType = valueAttr;
				String xsiTypePrefix = null;
				String xsiTypeSuffix = null;
				int nLen = xsiType.length();
				int nIdxStart = xsiType.indexOf(':');
				if (nIdxStart < 0) {
					nIdxStart = 0;
				} else {
					xsiTypePrefix = xsiType.substring(0, nIdxStart);
					nIdxStart++;
				}
				int nIdxEnd = xsiType.indexOf('[', nIdxStart);
				if (nIdxEnd < 0) {
					nIdxEnd = nLen;
				}
				if ((nIdxStart > 0) || (nIdxEnd < nLen - 1)) {
					xsiTypeSuffix = xsiType.substring(nIdxStart, nIdxEnd);
				}
				XMLNamespace xsiTypeNs = nsPrefixes.findNS(xsiTypePrefix);
				if (xsiTypeNs != null) {
					xsiType = xsiTypeSuffix;
				}
				// SOAP-ENC:Array is not stored as the type. For arrays, xsiType_ and xsiTypeNs_
				// hold the item type, which the arrayType attribute supplies. This holds whichever
				// of the two attributes comes first.
				if (xsiTypeNs != CMSOAPConstants.NS_SOAP_ENC
						|| !xsiType.equals("Array")) {
					xsiType_ = xsiType;
					xsiTypeNs_ = xsiTypeNs;
				}
			} else if (isSchemaInstanceUri && localNameAttr.equals("nil")
					&& (CMXMLUtils.isBooleanAttrTrue(valueAttr))) {
				isNil_ = true;
				// expected we won't be called for xsi:null, but just in case
			} else if (isSchemaInstanceUri && localNameAttr.equals("null")
					&& (CMXMLUtils.isBooleanAttrTrue(valueAttr))) {
				isNil_ = true;
			} else if (localNameAttr.equals("arrayType")
					&& uriAttr.equals("http://schemas.xmlsoap.org/soap/encoding/")) {
				String xsiType = valueAttr;
				String xsiTypePrefix = null;
				String xsiTypeSuffix = null;
				int nLen = xsiType.length();
				int nIdxStart = xsiType.indexOf(':');
				if (nIdxStart < 0) {
					nIdxStart = 0;
				} else {
					xsiTypePrefix = xsiType.substring(0, nIdxStart);
					nIdxStart++;
				}
				int nIdxEnd = xsiType.indexOf('[', nIdxStart);
				if (nIdxEnd < 0) {
					nIdxEnd = nLen;
				}
				if (nIdxStart > 0 || nIdxEnd < nLen - 1) {
					xsiTypeSuffix = xsiType.substring(nIdxStart, nIdxEnd);
				}
				xsiType_ = xsiTypeSuffix;
				xsiTypeNs_ = nsPrefixes.findNS(xsiTypePrefix);
				isArray_ = true;
			} else if (localNameAttr.equals("msgId")) {
				// assign remoted message using the message id
				Locale valueIdLocale = null;
				String valueId;
				// For "someId:en-us", the id is "someId" and the text after the last colon is
				// parsed as a locale. A colon at position 0 is not treated as a separator, so the
				// whole value becomes the id and the default locale is used. The attribute itself
				// is not kept; it is turned into value_.
				int pos = valueAttr.lastIndexOf(':');
				if (pos > 0) {
					valueId = valueAttr.substring(0, pos);
					// look for locale
					String localeStr = valueAttr.substring(pos + 1);
					valueIdLocale = CMLocaleUtils.parseLocale(localeStr);
				} else {
					valueId = valueAttr;
				}
				value_ = CMError.getMessage(valueId, null, valueIdLocale);
			} else {
				if (attributes_ == null) {
					attributes_ = new AttributesImpl();
				}
				attributes_.addAttribute(uriAttr, localNameAttr, attributes
						.getQName(i), attributes.getType(i), valueAttr);
			}
		}
	}

	/**
	 * addAttribute adds an attribute to an element.
	 * 
	 * @param attrName
	 *            String.
	 * @param attrValue
	 *            String.
	 */
	public void addAttribute(String attrName, String attrValue) {
		if (attributes_ == null) {
			attributes_ = new AttributesImpl();
		}
		attributes_.addAttribute("", attrName, attrName, "CDATA", attrValue);
	}

	/**
	 * Only an attribute with an empty namespace URI and this local name is replaced. Otherwise the
	 * new attribute is appended, which can leave a namespaced attribute of the same name in place.
	 */
	public void replaceAttribute(String attrName, String attrValue) {
		if (attributes_ == null) {
			attributes_ = new AttributesImpl();
		} else {
			int index = attributes_.getIndex("", attrName);
			if (index != -1) {
				attributes_.removeAttribute(index);
			}
		}
		addAttribute(attrName, attrValue);
	}

	/*
	 * Add an element with given element data type. This given data type should
	 * NOT be an array.
	 */
	public XMLElement addChild(XMLNamespace elementNs, String name,
			XMLNamespace xsiTypeNs, String xsiType, String value) {
		XMLElement xl = addChild(elementNs, name, xsiTypeNs, xsiType);
		xl.value_ = value;
		return xl;
	}

	/*
	 * Add an element with given element data type. This given data type should
	 * NOT be an array.
	 */
	public XMLElement addChild(XMLNamespace elementNs, String name,
			XMLNamespace xsiTypeNs, String xsiType) {
		if (children_ == null) {
			children_ = new ArrayList<XMLElement>();
		}
		// XMLDoc_ is passed to the constructor and assigned again below; both assignments give the
		// same value.
		XMLElement newEl = new XMLElement(name, XMLDoc_);
		newEl.parent_ = this;
		children_.add(newEl);

		newEl.xmlNamespace_ = elementNs;
		newEl.xsiTypeNs_ = xsiTypeNs;
		newEl.xsiType_ = xsiType;
		newEl.XMLDoc_ = XMLDoc_;
		return newEl;
	}

	/*
	 * Add a child element.
	 */
	public XMLElement addChild(CMNamespacePrefixes nsPrefixes, String uri,
			String qName, Attributes attributes) {
		return addChild(nsPrefixes, uri, qName, new SAXAttributes(attributes));
	}

	/*
	 * Add a child element.
	 */
	public XMLElement addChild(CMNamespacePrefixes nsPrefixes, String uri,
			String qName, XMLAttributes attributes) {
		// Children parsed under an id element are linked through idParent_ instead of parent_. The
		// id element's subtree is referenced from the href elsewhere, so it is not treated as its
		// real parent. GetBuildParent resolves either link.
		if (children_ == null) {
			children_ = new ArrayList<XMLElement>();
		}
		XMLElement newEl = new XMLElement(nsPrefixes, uri, qName, attributes,
				XMLDoc_);
		if (isIdElement_) {
			newEl.idParent_ = this;
		} else {
			newEl.parent_ = this;
		}
		children_.add(newEl);
		return newEl;
	}

	/*
	 * Add an element with given element data type at the given index. This
	 * given data type should NOT be an array.
	 */
	public XMLElement addChild(int index, XMLNamespace elementNs, String name,
			XMLNamespace xsiTypeNs, String xsiType, String value) {
		XMLElement xl = addChild(index, elementNs, name, xsiTypeNs, xsiType);
		xl.value_ = value;
		return xl;
	}

	/*
	 * Add an element with given element data type at the given index. This
	 * given data type should NOT be an array.
	 */
	public XMLElement addChild(int index, XMLNamespace elementNs, String name,
			XMLNamespace xsiTypeNs, String xsiType) {
		if (children_ == null) {
			children_ = new ArrayList<XMLElement>();
		}
		XMLElement newEl = new XMLElement(name, XMLDoc_);
		newEl.parent_ = this;
		// index must be between 0 and the current child count, or ArrayList throws
		// IndexOutOfBoundsException.
		children_.add(index, newEl);

		newEl.xmlNamespace_ = elementNs;
		newEl.xsiTypeNs_ = xsiTypeNs;
		newEl.xsiType_ = xsiType;
		newEl.XMLDoc_ = XMLDoc_;
		return newEl;
	}

	/**
	 * Returns the parent, in the scenario that this element is an href
	 * reference, this will return the parent in the reference portion
	 * 
	 * @return parent.
	 */
	public XMLElement GetBuildParent() {
		if (parent_ == null) {
			return idParent_;
		}
		return parent_;
	}

	/**
	 * @return true if element has child elements.
	 */
	public boolean hasChildren() {
		// children_ is kept null rather than empty: deleteChildWithName resets an emptied list to
		// null. A non-null list is therefore taken to mean at least one child.
		return (children_ != null);
	}

	/**
	 * @param attrName
	 *            Name of the attribute.
	 * @return value of the attribute.
	 */
	public String getAttribute(String attrName) {
		if (attributes_ == null) {
			return null;
		}
		return attributes_.getValue(attrName);
	}

	/**
	 * nameIs compares the element's xml local name or jname to the passed in
	 * name.
	 * 
	 * @param name
	 *            The name of the element.
	 * @return if the name matches or not.
	 */
	public boolean nameIs(String name) {
		if (name == null)
			return false;
		return name.equals(name_);
	}

	/**
	 * getOptionalChildValueWithName returns the value of a child with given
	 * name, null if not found
	 * 
	 * @param name
	 *            The name of the element.
	 * @return value of the element.
	 */
	public String getOptionalChildValueWithName(String name) {
		XMLElement xmlEl = getOptionalChildWithName(name);
		if (xmlEl != null) {
			return xmlEl.value_;
		}
		return null;
	}

	/**
	 * Get a boolean child value. If child does not exist default is
	 * returned.
	 * 
	 * @param name
	 *            String name of child element
	 * @return boolean value of element or defaultValue if element isn't found or
	 *         if value is empty
	 */
	public boolean getOptionalChildBooleanValueWithName(String name,
			boolean defaultValue) throws CMException {
		// A missing child, a nil child and an empty value all give defaultValue. Only non-empty
		// text is parsed.
		String value = getOptionalChildValueWithName(name);
		if (value != null && value.length() > 0) {
			return CMXMLUtils.parseBooleanAttribute(value);
		}
		return defaultValue;
	}

	/**
	 * getOptionalChildIntValueWithName returns the int value of an optional
	 * child with given name, or defaultValue if not found.
	 * 
	 * @param name
	 *            Name of the optional child element.
	 * @param defaultValue
	 *            Default value to return if child not found.
	 * @return int value of the element.
	 */
	public int getOptionalChildIntValueWithName(String name, int defaultValue)
			throws CMException {
		String value = getOptionalChildValueWithName(name);
		if (value != null && value.length() > 0) {
			// Text that is not a decimal int, such as "1.5", or that overflows int, such as
			// "3000000000", raises cmExpectedIntElement and does not return the default.
			try {
				return Integer.parseInt(value);
			} catch (Exception ex) {
				throw new CMException("cmExpectedIntElement", new Parm("Name",
						name), new Parm("Value", value));
			}
		}
		return defaultValue;
	}

	/**
	 * getOptionalChildLongValueWithName returns the long value of an optional
	 * child with given name or defaultValue is the optional child isnt found.
	 * 
	 * @param name
	 *            Name of the option child element.
	 * @param defaultValue
	 *            Default value to return if child not found.
	 * @return long value of the element.
	 */
	public long getOptionalChildLongValueWithName(String name,
			long defaultValue) throws CMException {
		String value = getOptionalChildValueWithName(name);
		if (value != null && value.length() > 0) {
			try {
				return Long.parseLong(value);
			} catch (Exception ex) {
				throw new CMException("cmExpectedLongElement", new Parm("Name",
						name), new Parm("Value", value));
			}
		}
		return defaultValue;
	}

	/**
	 * Get a int child value, throws cmError if child does not exist or is empty
	 * 
	 * @param name
	 *            String name of child element
	 * @return int value of element
	 */
	public int getChildIntValueWithName(String name) throws CMException {
		// A missing or nil child makes getChildWithName throw cmExpectedElementMissing before
		// parsing starts. An empty value fails Integer.parseInt and becomes cmExpectedIntElement.
		String value = getChildValueWithName(name);
		try {
			return Integer.parseInt(value);
		} catch (Exception ex) {
			throw new CMException("cmExpectedIntElement", new Parm("Name", name),
					new Parm("Value", value));
		}
	}

	/**
	 * Get a long child value, throws cmError if child does not exist or is
	 * empty
	 * 
	 * @param name
	 *            String name of child element
	 * @return long value of element
	 */
	public long getChildLongValueWithName(String name) throws CMException {
		// The same rule as the int variant, but the value is parsed as a long.
		String value = getChildValueWithName(name);
		try {
			return Long.parseLong(value);
		} catch (Exception ex) {
			throw new CMException("cmExpectedLongElement", new Parm("Name",
					name), new Parm("Value", value));
		}
	}

	/**
	 * getChildValueWithName returns the value of an element with given
	 * name.
	 * 
	 * @param name
	 *            Name of the element.
	 * @return value of the element.
	 */
	public String getChildValueWithName(String name) throws CMException {
		// This never returns null because of a missing child, since getChildWithName throws
		// instead. It returns null only when the child exists but has no value.
		XMLElement xmlEl = getChildWithName(name);
		if (xmlEl != null) {
			return xmlEl.value_;
		}
		return null;
	}

	/**
	 * getChildNonNullValueWithName returns the value of an element with
	 * given name, throws exception if element is empty
	 * 
	 * @param name
	 *            Name of the element.
	 * @return value of the element.
	 */
	public String getChildNonNullValueWithName(String name) throws CMException {
		// getChildWithName never returns null, so this check only catches a present child that has
		// no text.
		XMLElement xmlEl = getChildWithName(name);
		if (xmlEl.value_ == null) {
			throw new CMException("cmExpectedElementEmpty", new Parm("Name",
					name));
		}
		return xmlEl.value_;
	}

	/**
	 * Returns child with name. Throws a CM exception if this element has no
	 * children at all; otherwise returns null if no such child exists.
	 * 
	 * @param name
	 *            name of child
	 * 
	 * @return child element
	 * @throws com.norbevia.cm.server.CMException
	 */
	public XMLElement getSingleChildWithName(String name) throws CMException {
		// If there are no children, this throws. If there are children but none matches, it
		// returns null. Nil children are also reported as null.
		if (children_ == null) {
			throw new CMException("cmExpectedElementMissing", new Parm("Name",
					name), new Parm("Parent", name_));
		}
		return getOptionalChildWithName(name);
	}

	/**
	 * getChildren will return a list of children.
	 * 
	 * @return array of child element pointers or NULL if none.
	 */
	public ArrayList<XMLElement> getChildren() {
		if (children_ == null) {
			return null;
		}
		return children_;
	}

	/**
	 * Verifies all children have proper name and returns a list of
	 * children. Throws an exception if a child has a different name.
	 * 
	 * @param name
	 *            Name of child.
	 * @return list of children, or null if none.
	 */
	public ArrayList<XMLElement> getChildrenAllShouldBe(String name)
			throws CMException {
		if (children_ == null) {
			return null;
		}
		// Every child must carry the same name, as the items of an array do. The first child with
		// a different name stops the check.
		ListIterator<XMLElement> iter = children_.listIterator();
		while (iter.hasNext()) {
			XMLElement xmlEl = iter.next();
			if (!xmlEl.nameIs(name)) {
				throw new CMException("cmExpectedArrayElement", new Parm("Name",
						name), new Parm("Found", xmlEl.name_));
			}
		}
		return children_;
	}

	/**
	 * Returns child with given path. getOptionalChildWithPath will check for
	 * child named names[0] and then find its child named names[1] and so on.
	 * If no match is found NULL is returned.
	 * 
	 * @param names
	 *            path, one name per array element.
	 * @return matching element, or null.
	 */
	public XMLElement getOptionalChildWithPath(String names[]) {
		XMLElement el = this;
		// The loop stops at the first missing or nil step and returns null. An empty array returns
		// this element itself.
		for (int i = 0; i < names.length && el != null; i++) {
			el = el.getOptionalChildWithName(names[i]);
		}
		return el;
	}

	/**
	 * getOptionalChild will return the child either by name if finds one or
	 * return NULL. If has multiple matches, then returns the last match. A nil
	 * match is returned as NULL.
	 * 
	 * @param name
	 *            name of element.
	 * @return matching child if found or null.
	 */
	public XMLElement getOptionalChildWithName(String name) {
		XMLElement xmlEl = getOptionalChildWithNameEvenIfNil(name);
		// A nil child is reported as absent. Use the EvenIfNil variant to tell a nil child apart
		// from a missing one.
		if (xmlEl != null && xmlEl.isNil_)
			return null;
		return xmlEl;
	}

	/**
	 * Given an outer and inner tag name (for example <outer1><inner1>...), and
	 * assuming there's only one of them (ignoring the possibility of malformed
	 * CM xml with multiple outer and inner1's), get that value. Returns null
	 * if either element is not found.
	 */
	public String getOptionalValueFromChildWithNameWithinChildWithName(
			String nameOuter, String nameInner) {
		XMLElement el = this.getOptionalChildWithName(nameOuter);
		if (el != null)
			return el.getOptionalChildValueWithName(nameInner);
		else
			return null;
	}

	/**
	 * getOptionalChild will return the child either by name if finds one or
	 * return NULL. If has multiple matches, then returns the last match. This
	 * is what is used by href parsing, where the id element may be an overall
	 * earlier child.
	 * 
	 * @param name
	 *            name of element.
	 * @return matching child if found or null.
	 */
	public XMLElement getOptionalChildWithNameEvenIfNil(String name) {
		if (children_ == null) {
			return null;
		}
		XMLElement found = null;
		ListIterator<XMLElement> iter = children_.listIterator();
		while (iter.hasNext()) {
			XMLElement xmlEl = iter.next();
			// The loop does not stop at a match, so a later child with the same name wins over an
			// earlier one.
			if (xmlEl.nameIs(name)) {
				// we will return the last match
				found = xmlEl;
			}
		}
		return found;
	}

	/**
	 * getOptionalChild will return the child with exact namespace match or
	 * return NULL.
	 * 
	 * @param name
	 *            name of element.
	 * @return matching child if found or null.
	 */
	public XMLElement getOptionalChildWithName(XMLNamespace ns, String name) {
		if (children_ == null) {
			return null;
		}
		XMLElement found = null;
		ListIterator<XMLElement> iter = children_.listIterator();
		while (iter.hasNext()) {
			XMLElement xmlEl = iter.next();
			// Namespaces are compared by identity, and a null ns matches only children with no
			// namespace. The last match wins, so a nil last match gives null even when an earlier
			// match is not nil.
			if (xmlEl.nameIs(name) && xmlEl.xmlNamespace_ == ns) {
				if (xmlEl.isNil_) 
					found = null;
				else
					found = xmlEl;
			}
		}
		return found;
	}

	/**
	 * getOptionalChild will return the child, with given namespace or
	 * return NULL.
	 * 
	 * @param ns
	 *            namespace of element.
	 * @return matching child if found or null.
	 */
	public XMLElement getOptionalChildWithNamespace(XMLNamespace ns) {
		if (children_ == null) {
			return null;
		}
		ListIterator<XMLElement> iter = children_.listIterator();
		while (iter.hasNext()) {
			XMLElement xmlEl = iter.next();
			// Unlike the name lookups, this returns the first child in the namespace. A nil first
			// match gives null, even when a later match is not nil.
			if (xmlEl.xmlNamespace_ == ns) {
				if (xmlEl.isNil_) 
					return null;
				return xmlEl;
			}
		}
		return null;
	}

	/**
	 * getChild will return child element with a given number.
	 * 
	 * @param number
	 *            index of element.
	 * @return matching child if found or null.
	 */
	public XMLElement getChild(int number) {
		// A negative number is not guarded here and makes ArrayList throw.
		if (children_ != null && children_.size() > number) {
			return children_.get(number);
		}
		return null;
	}

	/**
	 * getChild will return child element at given path. Return null if not
	 * found.
	 */
	public XMLElement getChild(String... elementNames) {
		XMLElement el = this;
		// With no names given, this element itself is returned.
		for (String name : elementNames) {
			el = el.getOptionalChildWithName(name);
			if (el == null)
				return null;
		}
		return el;
	}

	/**
	 * getChild will return child element value at given path. Return null if
	 * not found or element is nil.
	 */
	public String getChildValue(String... elementNames) {
		XMLElement el = getChild(elementNames);
		return (el == null || el.isNil_) ? null : el.value_;
	}

	/**
	 * getChildWithName will return child with given name. If there was no match
	 * then cmError is thrown.
	 * 
	 * @param name
	 *            name of child.
	 * @return XMLElement pointer to the match if found. Will not returrn null.
	 */
	public XMLElement getChildWithName(String name) throws CMException {
		if (children_ == null) {
			throw new CMException("cmExpectedElementMissing", new Parm("Name",
					name), new Parm("Parent", name_));
		}
		XMLElement xmlEl = getOptionalChildWithName(name);
		if (xmlEl == null) {
			throw new CMException("cmExpectedElementMissing", new Parm("Name",
					name), new Parm("Parent", name_));
		}
		return xmlEl;
	}

	/**
	 * getChildWithName will return child with given name. If there was no match
	 * then cmError is thrown. No inheriting of namespace for find match.
	 * 
	 * @param ns
	 *            namespace of child.
	 * @param name
	 *            name of child.
	 * @return XMLElement pointer to the match if found. Will not returrn null.
	 */
	public XMLElement getChildWithName(XMLNamespace ns, String name)
			throws CMException {
		if (children_ == null) {
			throw new CMException("cmExpectedElementMissing", new Parm("Name",
					name), new Parm("Parent", name_));
		}
		XMLElement xmlEl = getOptionalChildWithName(ns, name);
		if (xmlEl == null) {
			throw new CMException("cmExpectedElementMissing", new Parm("Name",
					name), new Parm("Parent", name_));
		}
		return xmlEl;
	}

	/**
	 * getChildWithName will return child with given name and a given attribute
	 * value. If there was no match then cmError is thrown.
	 * 
	 * @param name
	 *            of child and its attribute and match value.
	 * @return XMLElement pointer to the match if found. Will not returrn null.
	 */
	public XMLElement getChildWithNameAndAttribute(String name,
			String attrName, String attrValue) throws CMException {
		// Both the missing-children case and the no-match case raise the same error,
		// cmExpectedElementAttrMissing.
		if (children_ == null) {
			throw new CMException("cmExpectedElementAttrMissing", new Parm(
					"Name", name), new Parm("Attribute", attrName), new Parm(
					"Value", attrValue));
		}
		XMLElement xmlEl = getOptionalChildWithNameAndAttribute(name, attrName,
				attrValue);
		if (xmlEl == null) {
			throw new CMException("cmExpectedElementAttrMissing", new Parm(
					"Name", name), new Parm("Attribute", attrName), new Parm(
					"Value", attrValue));
		}
		return xmlEl;
	}

	/**
	 * getChildWithName will return child with given name and a given attribute
	 * value. If there was no match then NULL is returned.
	 * 
	 * @param name
	 *            of child and its attribute and match value.
	 * @return XMLElement pointer to the match if found, or null.
	 */
	public XMLElement getOptionalChildWithNameAndAttribute(String name,
			String attrName, String attrValue) {
		XMLElement xmlEl = getOptionalChildWithNameAndAttributeEvenIfNil(name,
				attrName, attrValue);
		if (xmlEl != null && xmlEl.isNil_)
			return null;
		return xmlEl;
	}

	/**
	 * getChildWithName will return child with given name and a given attribute
	 * value. If there was no match then NULL is returned. Even if matching
	 * element was nil.
	 * 
	 * @param name
	 *            of child and its attribute and match value.
	 * @return XMLElement pointer to the match if found, or null.
	 */
	public XMLElement getOptionalChildWithNameAndAttributeEvenIfNil(
			String name, String attrName, String attrValue) {
		if (children_ == null) {
			return null;
		}
		ListIterator<XMLElement> iter = children_.listIterator();
		while (iter.hasNext()) {
			XMLElement xmlEl = iter.next();
			// The attribute is looked up by qualified name, and its value must match exactly. The
			// first match is returned, unlike the last-match rule of the name-only lookups.
			if (xmlEl.nameIs(name) && xmlEl.attributes_ != null) {
				String attr = xmlEl.attributes_.getValue(attrName);
				if (attr != null && attr.equals(attrValue)) {
					return xmlEl;
				}
			}
		}
		return null;
	}

	/*
	 * setChildValueWithName will change the value of an element's child with
	 * given name. If no match, then creates a new one.
	 */
	public void setChildValueWithName(String name, XMLNamespace xsiTypeNs,
			String xsiType, String value) {
		// An existing nil child is reused and made non-nil. A new child is appended when none
		// exists. In both cases the element namespace is cleared.
		XMLElement xmlEl = getOptionalChildWithNameEvenIfNil(name);
		if (xmlEl == null) {
			xmlEl = addChild(null, name, xsiTypeNs, xsiType);
		}
		xmlEl.isNil_ = false;
		xmlEl.xmlNamespace_ = null;
		xmlEl.xsiTypeNs_ = xsiTypeNs;
		xmlEl.xsiType_ = xsiType;
		xmlEl.value_ = value;
	}

	/*
	 * Convenience method to determine if the first child is "requests".
	 */
	public boolean isRequestsChild() {
		if (children_ == null) {
			return false;
		}
		// This relies on a non-null children_ never being empty. An empty list would make get(0)
		// throw.
		XMLElement xmlEl = children_.get(0);
		if (xmlEl.nameIs("requests")) {
			return true;
		}
		return false;
	}

	/*
	 * Delete all children. returns true if has children, else false
	 */
	public boolean deleteChildren() {
		if (children_ == null) {
			return false;
		}
		children_ = null;
		return true;
	}

	/*
	 * Delete all children with given name. Always returns false.
	 */
	public boolean deleteChildWithName(String name) {
		// Removing through the iterator avoids a ConcurrentModificationException. An emptied list
		// is set back to null so that hasChildren stays accurate.
		try {
			if (children_ != null) {
				ListIterator<XMLElement> iter = children_.listIterator();
				while (iter.hasNext()) {
					XMLElement xmlEl = iter.next();
					if (xmlEl.nameIs(name)) {
						iter.remove();
					}
				}
				if (children_.size() == 0) {
					children_ = null;
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception in delete child");
		}
		return false;
	}

	/*
	 * replaceChild will replace the child with given elements name, if no match
	 * then element is added as last child.
	 */
	public boolean replaceChild(XMLElement el) {
		if (children_ == null) {
			children_ = new ArrayList<XMLElement>();
		}
		boolean replaced = false;
		ListIterator<XMLElement> iter = children_.listIterator();
		// Only the first child with the same name is replaced. The new element's parent_ is not
		// set here.
		while (iter.hasNext() && !replaced) {
			XMLElement element = iter.next();
			if (element.nameIs(el.name_)) {
				iter.set(el);
				replaced = true;
			}
		}
		if (!replaced) {
			children_.add(el);
		}
		return replaced;
	}

	/*
	 * Create a string for this element.
	 * 
	 * @param tabs How many tabs to add for formatting and pretty printing.
	 * Normally, NULL.
	 * 
	 * @param includeBaseElement Include the base element.
	 * 
	 * @param includePrefixesOnBase Include CM namespace prefixes with base
	 * 
	 * @return the XML string for this element or read XML doc.
	 */
	public String makeXML(String tabs, boolean includeBaseElement,
			boolean includePrefixesOnBase) {
		return makeXML(tabs, includeBaseElement, includePrefixesOnBase, true,
				false, null, null);
	}

	/*
	 * Create a string for this element.
	 * 
	 * @param tabs How many tabs to add for formatting and pretty printing.
	 * Normally, NULL.
	 * 
	 * @param includeBaseElement Include the base element.
	 * 
	 * @param includePrefixesOnBase Include CM namespace prefixes with base
	 * 
	 * @param useBIBUSPrefix Use namespace prefix for BIBUS.
	 * 
	 * @return the XML string for this element or read XML doc.
	 */
	public String makeXML(String tabs, boolean includeBaseElement,
			boolean includePrefixesOnBase, boolean useBIBUSPrefix) {
		return makeXML(tabs, includeBaseElement, includePrefixesOnBase,
				useBIBUSPrefix, false, null, null);
	}

	/*
	 * Create a string for this element.
	 * 
	 * @param tabs How many tabs to add for formatting and pretty printing.
	 * Normally, NULL.
	 * 
	 * @param includeBaseElement Include the base element.
	 * 
	 * @param includePrefixesOnBase Include CM namespace prefixes with base
	 * 
	 * @param useBIBUSPrefix Use namespace prefix for BIBUS.
	 * 
	 * @param includeXMLStart Include the XML start.
	 * 
	 * @param addXMLtoBase Add some XML to the base element.
	 * 
	 * @param doNotIncludeElement Do not include this element and its children.
	 * 
	 * @return the XML string for this element or read XML doc.
	 */
	public String makeXML(String tabs, boolean includeBaseElement,
			boolean includePrefixesOnBase, boolean useBIBUSPrefix,
			boolean includeXMLStart, String addXMLtoBase,
			XMLElement doNotIncludeElement) {
		String str;
		StringBuffer strBuf = new StringBuffer(4096);
		if (includeXMLStart) {
			strBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		}
		if (tabs == null) {
			tabs = "";
		}
		if (includeBaseElement) {
			makeStartElement(this, strBuf, tabs, includePrefixesOnBase,
					useBIBUSPrefix);
		}
		if (addXMLtoBase != null) {
			strBuf.append(addXMLtoBase);
		}
		// Children are written even when the base element is left out, so the result is then just
		// the child markup.
		makeChildren(this, strBuf, tabs, useBIBUSPrefix, doNotIncludeElement);
		if (includeBaseElement) {
			makeEndElement(this, strBuf, tabs, useBIBUSPrefix);
		}
		str = strBuf.toString();
		return str;
	}

	public static String getCMPrefixes() {
		return g_sCompleteCMPrefixes;
	}

	private void makeStartElement(XMLElement xmlEl, StringBuffer strBuf,
			String tabs, boolean includePrefixes, boolean useBIBUSPrefix) {
		String localName;
		String uri;
		String value = null;
		AttributesImpl elemAttributes = xmlEl.attributes_;
		if (xmlEl.name_ != null) {
			strBuf.append(tabs);
			strBuf.append("<");
			// Elements in the BIBUS namespace are written without a prefix unless useBIBUSPrefix
			// is set. makeEndElement applies the same rule so that the start and end tags match.
			if (xmlEl.xmlNamespace_ != null
					&& (useBIBUSPrefix || xmlEl.xmlNamespace_ != CMSOAPConstants.NS_BIBUS)) {
				strBuf.append(xmlEl.xmlNamespace_.getPrefix());
				strBuf.append(":");
			}
			strBuf.append(xmlEl.name_);
			if (includePrefixes) {
				strBuf.append(g_sCompleteCMPrefixes);
			}
			// A nil element ends here as a self-closing tag. Its xsi:type, attributes, value and
			// children are never written; makeChildren and makeEndElement also skip nil elements.
			if (xmlEl.isNil_) {
				strBuf.append(g_sStartElemNil);
				return;
			} else if (xmlEl.xsiType_ != null) {
				strBuf.append(g_sStartElemSeg1);
				if (xmlEl.isArray_) {
					strBuf.append(g_sStartElemSeg2);
					if (xmlEl.xsiTypeNs_ != null) {
						strBuf.append(xmlEl.xsiTypeNs_.getPrefix());
						strBuf.append(":");
					}
					strBuf.append(xmlEl.xsiType_);
					strBuf.append("[");
					// The array length written out is the current child count, for example
					// "bus:string[3]" for three children, not the count that was parsed in.
					if (xmlEl.children_ != null) {
						strBuf.append(Integer.toString(xmlEl.children_.size()));
					} else {
						strBuf.append("0");
					}
					strBuf.append("]");
				} else {
					if (xmlEl.xsiTypeNs_ != null) {
						strBuf.append(xmlEl.xsiTypeNs_.getPrefix());
						strBuf.append(":");
					}
					strBuf.append(xmlEl.xsiType_);
				}
				strBuf.append("\"");
			}
			// handle attributes
			if (elemAttributes != null) {
				int attrCount = elemAttributes.getLength();
				for (int i = 0; i < attrCount; i++) {
					localName = elemAttributes.getLocalName(i);
					uri = elemAttributes.getURI(i);
					value = elemAttributes.getValue(i);
					strBuf.append(" ");
					// A namespace URI that is not known is written without a prefix. The attribute
					// then appears to have no namespace.
					if (uri != null && uri.length() > 0) {
						XMLNamespace xmlNamespace = CMSOAPConstants.findXMLNamespace(uri);
						if (xmlNamespace != null) {
							strBuf.append(xmlNamespace.getPrefix());
							strBuf.append(":");
						}
					}
					strBuf.append(localName);
					strBuf.append("=\"");
					if (value != null) {
						strBuf.append(XMLUtils.escape(value));
					} else {
						strBuf.append(value);
					}
					strBuf.append("\"");
				}
			}
			// An element with neither value nor children is self-closing, and makeEndElement
			// writes nothing for it. A value is written right after ">" with no newline, so its
			// end tag follows on the same line.
			if (xmlEl.value_ == null && xmlEl.children_ == null) {
				strBuf.append("/>\r\n");
			} else if (xmlEl.value_ != null) {
				strBuf.append(">");
				if (xmlEl.doXMLEncodeOnValue_) {
					String sValue = xmlEl.value_;
					String encodedValue = XMLUtils.escape(sValue);
					strBuf.append(encodedValue);
				} else {
					strBuf.append(xmlEl.value_);
				}
			} else {
				strBuf.append(">\r\n");
			}
		} else if (xmlEl.value_ != null) {
			// element without a name: write its value only
			if (xmlEl.doXMLEncodeOnValue_) {
				strBuf.append(XMLUtils.escape(xmlEl.value_));
			} else {
				strBuf.append(tabs);
				strBuf.append(xmlEl.value_);
				strBuf.append("\r\n");
			}
		}
	}

	private void makeChildren(XMLElement xmlEl, StringBuffer strBuf,
			String tabs, boolean useBIBUSPrefix, XMLElement doNotIncludeElement) {
		if (xmlEl.children_ != null && !xmlEl.isNil_) {
			// Each nesting level adds one tab. The local copy keeps sibling indentation unchanged.
			tabs += "\t";
			ListIterator<XMLElement> iter = xmlEl.children_.listIterator();
			while (iter.hasNext()) {
				XMLElement xmlElChild = iter.next();
				// The excluded child is matched by identity and skipped together with its whole
				// subtree.
				if (doNotIncludeElement == xmlElChild) {
					continue;
				}
				makeStartElement(xmlElChild, strBuf, tabs, false, useBIBUSPrefix);
				makeChildren(xmlElChild, strBuf, tabs, useBIBUSPrefix,
						doNotIncludeElement);
				makeEndElement(xmlElChild, strBuf, tabs, useBIBUSPrefix);
			}
		}
	}

	private void makeEndElement(XMLElement xmlEl, StringBuffer strBuf,
			String tabs, boolean useBIBUSPrefix) {
		String sName = xmlEl.name_;
		String sValue = xmlEl.value_;
		if (sName != null && !xmlEl.isNil_
				&& (sValue != null || xmlEl.children_ != null)) {
			// The indent is written only when children came before, because the end tag then
			// starts a new line.
			if (sValue == null) {
				strBuf.append(tabs);
			}
			strBuf.append("</");
			XMLNamespace ns = xmlEl.xmlNamespace_;
			if (ns != null && (useBIBUSPrefix || ns != CMSOAPConstants.NS_BIBUS)) {
				strBuf.append(ns.getPrefix());
				strBuf.append(":");
			}
			strBuf.append(sName);
			strBuf.append(">\r\n");
		}
	}

	/**
	 * normalize() will recurccively set the array names to item.
	 */
	public void normalize() {
		if (children_ != null) {
			// The array renaming at this level runs before the recursion, so each child is renamed
			// and typed before its own children are visited.
			normalizeArray();
			ListIterator<XMLElement> iter = children_.listIterator();
			while (iter.hasNext()) {
				XMLElement xmlEl = iter.next();
				if (xmlEl.children_ != null) {
					xmlEl.normalize();
				}
			}
		}
	}

	/**
	 * normalizeArray() will set the array names to item. Removes any
	 * differences in the way that 2 generators produce names of children of
	 * their arrays.
	 */
	public void normalizeArray() {
		if (children_ != null && isArray_ && xsiType_ != null) {
			ListIterator<XMLElement> iter = children_.listIterator();
			while (iter.hasNext()) {
				XMLElement xmlEl = iter.next();
				// Every item is renamed "item" regardless of its original name. Items that have no
				// type take the array's item type.
				xmlEl.name_ = "item";
				if (xmlEl.xsiType_ == null) {
					// if the item does not have a type, give it the parents
					xmlEl.xsiType_ = xsiType_;
					xmlEl.xsiTypeNs_ = xsiTypeNs_;
				}
			}
		}
	}

	@Override
	public String toString() {
		// This is a plain debug form: no namespace prefix, attributes, xsi:type or escaping is
		// written.
		String s = "<" + name_ + ">";
		if (children_ == null) {
			if (value_ != null) {
				s += value_;
			} else {
				s += "\r\n";
			}
		} else {
			for (int i = 0; i < children_.size(); i++) {
				s += "\r\n" + getChild(i).toString();			
				if (i == children_.size()-1)
					s += "\r\n";
			}
		}
		s += "</" + name_ + ">";

		return s;
	}

	public Iterator<XMLElement> treeIterator() {
		return new ElementIterator(this);
	}

	/**
	 * The traversal is pre-order: each parent comes before its children. stack_ holds one child
	 * index for each level below the root. The iterator climbs back up through parent_, so
	 * elements linked only through idParent_ cannot be climbed past.
	 */
	private class ElementIterator implements Iterator<XMLElement> {
		// this iterator traverses the xml tree in pre-order fashion (that is,
		// each parent before its children).
		private XMLElement next_; // the node that will be returned when next()
		// is called ("current")
		CMIntList stack_ = new CMIntList(32); // contains indices of children
		// of parents of current node (the
		// index of the parent child that
		// contains or is the current node)

		private ElementIterator(XMLElement root) {
			next_ = root;

		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public boolean hasNext() {
			return next_ != null;
		}

		public XMLElement next() {
			if (next_ == null)
				throw new NoSuchElementException();

			XMLElement result = next_;

			// From a leaf, the next sibling is taken. When a level has no more siblings, the
			// traversal pops up to the parent and tries again. An empty stack means the traversal
			// is back at the root and finished.
			if (next_.children_ == null) {
				int stack_size = stack_.size();
				for (;;) {
					if (stack_size == 0) {
						next_ = null;
						break;
					}

					int idx = stack_.get(stack_size - 1) + 1;
					if (idx < next_.parent_.children_.size()) {
						next_ = next_.parent_.children_.get(idx);
						stack_.set(stack_size - 1, idx);
						return result;
					}

					next_ = next_.parent_;
					--stack_size;
					stack_.setSize(stack_size);
				}
			} else {
				// The traversal descends to the first child and pushes index 0 for the new level.
				// This relies on a non-null children_ being non-empty.
				stack_.add(0);
				next_ = next_.children_.get(0);
			}

			return result;
		}
	}

	/**
	 * @param childElem
	 * 
	 * To add child element (childElem) to the current element
	 */
	public void addChild(XMLElement childElem) {
		if (this.children_ == null) {
			this.children_ = new ArrayList();
		}
		// This follows the same parent rule as the parsing addChild: children of an id element get
		// idParent_, not parent_.
		if (isIdElement_) {
			childElem.idParent_ = this;
		} else {
			childElem.parent_ = this;
		}
		this.children_.add(childElem);
	}

	

}
