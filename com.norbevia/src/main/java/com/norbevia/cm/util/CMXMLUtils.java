package com.norbevia.cm.util;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static XML helpers shared across the server, including a capped pool of SAX readers and a pool
 * of DOM builders.
 */
public class CMXMLUtils extends XMLUtils
{

	/**
	 * parse a boolean attribute value
	 * 
	 * @param strValue
	 *            string value of attribute
	 * @return true if value equals '1' or 'true' or 't' or 'yes' or 'y', false if value equals '0' or 'false' or 'f' or
	 *         'no' or 'n'
	 * @exception CMException
	 *                Thrown if strValue is null or not a recognized boolean value.
	 */
	public static final boolean parseBooleanAttribute(String strValue) throws CMException
	{
		if (strValue != null)
		{
			if (strValue.equals("1") || strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("t") ||
					strValue.equalsIgnoreCase("yes") || strValue.equalsIgnoreCase("y"))
				return (true);
			else if (strValue.equals("0") || strValue.equalsIgnoreCase("false") || strValue.equalsIgnoreCase("f") ||
					strValue.equalsIgnoreCase("no") || strValue.equalsIgnoreCase("n"))
				return (false);
		}

		// if we get here, then it was either an unrecognized value or null
		throw new CMException("cmBadBoolean", new CMException.Parm("Value", strValue));
	}

	/**
	 * Lenient form of parseBooleanAttribute: null or an unrecognized value gives false instead of
	 * an exception.
	 */
	public static final boolean isBooleanAttrTrue(String strValue)
	{
		if (strValue == null)
			return false;
		try
		{
			return parseBooleanAttribute(strValue);
		}
		catch (CMException ex)
		{
			return false;
		}
	}

	/**
	 * Not the negation of isBooleanAttrTrue: null and unrecognized values give false here too, so
	 * both methods return false for "maybe".
	 */
	public static final boolean isBooleanAttrFalse(String strValue)
	{
		if (strValue == null)
			return false;

		try
		{
			return !parseBooleanAttribute(strValue);
		}
		catch (CMException ex)
		{
			return false;
		}
	}

	public static final String getBooleanXMLValue(boolean bool)
	{
		if (bool)
			return "true";
		else
			return "false";
	}

	/**
	 * Tokenize a string according to the XML rules on tokenized attributes
	 * @param strToTokenize
	 * @return tokenized string
	 */
	@Deprecated
	public static final String tokenize(String strToTokenize)
	{
		return CMStringUtils.collapseWhitespace(strToTokenize);
	}
	
	public static Document parseString(String src) throws SAXException, IOException
	{
		return parse(new InputSource(new StringReader(src)));
	}

	/**
	 * The builder goes back to the pool in finally, so a parse failure does not leak it; returning
	 * it while another thread holds it would let two parses share one builder.
	 */
	public static Document parse(InputSource src) throws SAXException, IOException
	{
		DocumentBuilder domBuilder = documentBuilderPool.getDocumentBuilder();
		try
		{
			return domBuilder.parse(src);
		}
		finally
		{
			documentBuilderPool.returnDocumentBuilder(domBuilder);
		}
	}

	/**
	 * Try to get a parser from the parser pool.
	 */
	public static synchronized XMLReader getSAXParserFromPool() throws SAXException
	{
		//
		// check the pool for an existing build...
		// Its ok to do this within a synchronized because
		// we should be in and out very quickly
		//
		XMLReader ret = null;
		// An empty pool creates a new reader, so callers never block; the pool only caps how many
		// idle readers are kept.
		if (g_XMLReaderPool_.size() == 0)
		{
			// there currently isnt a parser available, get a new one
			ret = _getSAXParser();
		}
		else
		{
			// pull a parser out of the pool
			ret = g_XMLReaderPool_.removeFirst();
		}
		return ret;
	} //getSAXParserFromPool()


	/**
	 * Try to put a parser back in the parser pool.
	 */
	public static synchronized void returnSAXParserToPool(XMLReader rdr)
	{
		//
		// Its ok to do this within a synchronized because
		// we should be in and out very quickly
		//
		if (g_XMLReaderPool_.size() < g_nXMLReaderPool_MaxSize_)
			// there is some space in the pool, just return
			// this one to it..
			g_XMLReaderPool_.addFirst(rdr);
	} //returnSAXParserToPool(XMLReader rdr)


	private static void setOptionalSAXFactoryFeature(SAXParserFactory factory, String feature, boolean value)
	{
		// The feature is optional; it is silently skipped if the parser
		// does not support it.
		try
		{
			factory.setFeature(feature, value);
		}
		catch (SAXException | ParserConfigurationException e)
		{
		}
	}
	
	/**
	 * Namespace support is required and its failure aborts class loading through the
	 * RuntimeException; the Apache features are optional because other parsers may reject them.
	 */
	private static SAXParserFactory createSAXParserFactory()
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try
		{
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		setOptionalSAXFactoryFeature(factory, "http://apache.org/xml/features/continue-after-fatal-error", false);
		setOptionalSAXFactoryFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory;
	}
	
	/**
	 * Internal function to allocate a SAX parser.
	 */
	private static XMLReader _getSAXParser() throws SAXException
	{
		try
		{
			SAXParser sp = saxParserFactory_.newSAXParser();
			return sp.getXMLReader();
		}
		catch (ParserConfigurationException e)
		{
			// Callers must handle a null reader when the factory cannot build a parser.
			return null;
		}
	} //_getSAXParser()

	/*
	 * Removes the outer element 'count' times. So calling removeContainerElements("<a><b>content</b></a>", 2) would yield "content",
	 * and calling removeContainerElements("<a><b>content</b></a>", 1) would yield "<b>content</b>".
	 */
	public static String removeContainerElements(String strXML, int count)
	{
		// A negative count returns the input unchanged.
		if (strXML == null || count < 0)
			return strXML;


		// we'll allow for one additional line containing the xml marker like so:
		// <?xml version="1.0" encoding="UTF-8"?>
		int nfirst = strXML.indexOf('<');
		if (nfirst != -1)
		{
			// The search for the next '>' starts past the declaration's '?>', so the declaration
			// is never counted as a container.
			if (strXML.startsWith("?xml", nfirst + 1))
			{
				// we found xml marker so advance pointer
				nfirst = strXML.indexOf('>', nfirst + 5);
			}
			else if (0 == count)
			{
				// nothing to remove, keep everything from the first '<'
				--nfirst;
			}
		}
		int nlast = strXML.length();

		while (count != 0)
		{
			nfirst = strXML.indexOf('>', nfirst + 1);
			nlast = strXML.lastIndexOf('<', nlast - 1);
			// Unbalanced or too-shallow input returns the original string rather than a partial
			// cut.
			if (nfirst == -1 || nlast == -1 || nlast < nfirst)
				return strXML;
			--count;
		}

		// For "<a><b>x</b></a>" and count 1, nfirst is 2 and nlast is 11, giving "<b>x</b>".
		strXML = strXML.substring(nfirst + 1, nlast);

		return strXML;
	}

	/**
	 * given an xml string, will return a content chunk excluding the xml tag. if no xml tag found, returns the entire string
	 */
	public static String removeXMLTag(String strXML)
	{
		if (strXML != null && strXML.startsWith("<?xml"))
		{
			int pos = strXML.indexOf("?>");
			if (pos > 0)
			{
				int pos2 = strXML.indexOf("<", pos);

				// When nothing follows the declaration, pos2 is -1, so the cut falls at pos + 3,
				// one past the '?>' plus one character, assumed to be a line break, capped at the string end.
				if (pos2 < pos)
					pos2 = Math.min(pos + 3, strXML.length());

				strXML = strXML.substring(pos2);
			}
		}

		return strXML;
	} // removeXMLTag(String)

	/**
	 * gets character content for an element, if it's content type is simple(containing only character data)
	 * 
	 * @param elem
	 * @return
	 */
	public static String getCharacterContent(Element elem)
	{
		if (elem == null)
			return null;

		if (!elem.hasChildNodes())
			return null;

		Node child = elem.getFirstChild();
		// Only an element with exactly one child, a text node, counts as simple; mixed content or
		// several text nodes give null.
		if (child.getNextSibling() == null)
		{
			if (child.getNodeType() == Node.TEXT_NODE)
				return child.getNodeValue();
		}
		return null;
	}

	/**
	 * Returns the first element found for the supplied name qualifier.
	 * 
	 * Throws an exception if no element is found matching the name qualification.
	 * 
	 * @param el
	 *            The element to use to locate the first element qualified by the name.
	 * @param sTagName
	 *            The name qualifier for the element.
	 * @return element The first element matching that name qualification. This value cannot be null.
	 * @exception CMException
	 *                Thrown if no element found for the supplied name qualification.
	 */
	public static Element getElementByTagName(Element el, String sTagName) throws CMException
	{
		// Attempt to get a list of nodes for the element
		NodeList nodes = el.getElementsByTagName(sTagName);
		if (nodes != null && nodes.getLength() > 0)
		{
			el = (Element) nodes.item(0);
		}
		else
		{
			throw new CMException();
		}
		return el;
	}

	/**
	 * Returns the first element found for the supplied name qualifier. Returns null if the element is not found.
	 * 
	 * @param el
	 *            The element to use to locate the first element qualified by the name.
	 * @param sTagName
	 *            The name qualifier for the element.
	 * @return element An element matching that name qualification. Returns null if no elements match the tag name.
	 */
	public static Element getOptionalElementByTagName(Element el, String sTagName)
	{
		// Attempt to get a list of nodes for the element
		NodeList nodes = el.getElementsByTagName(sTagName);
		if (nodes != null && nodes.getLength() > 0)
		{
			return (Element) nodes.item(0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns a list of element character content strings for the supplied name qualifier.
	 * 
	 * @param el
	 *            The document element used to locate elements by tag name.
	 * @param sTagName
	 *            The tag name qualifier for the element being search for.
	 * @return List The list of character content strings for the located elements. This value may be null if no elements exist
	 *         for the tag name or if no character content can be extracted for any of the elements using the tag name
	 *         qualification.
	 * 
	 */
	public static List<String> getCharacterContentListByTagName(Element el, String sTagName)
	{
		if (el == null || sTagName == null)
			return null;
		// Attempt to get a list of nodes for the element
		NodeList nodes = el.getElementsByTagName(sTagName);
		if (nodes != null && nodes.getLength() > 0)
		{
			List<String> elList = null;
			for (int i = 0; i < nodes.getLength(); i++)
			{
				// Extract the content for the node...assuming it's a simple XML string
				Node node = nodes.item(i);

				if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
				{
					String content = getCharacterContent((Element) node);

					if (content != null)
					{
						// The list is created lazily, so a match whose elements have no simple
						// text still returns null rather than an empty list.
						if (elList == null)
							elList = new ArrayList<String>();

						elList.add(content);
					}
				}
			}
			return elList;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Splits the value at each "]]>" and emits that token escaped outside any CDATA block. For
	 * example, "a]]>b" gives "<![CDATA[a]]>]]&gt;<![CDATA[b]]>". Null or empty input gives "".
	 */
	public static String wrapInCDATASection(String sValue)
	{
		if (sValue == null || sValue.length() == 0)
		{
			return "";
		}

		StringBuilder buf = new StringBuilder();
		int start = 0, end = 0;
		while ((end = sValue.indexOf(CDATA_END, start)) != -1)
		{
			// Add CDATA opener unless value starts with end token
			if (end != start)
			{
				buf.append(CDATA_START).append(sValue.substring(start, end)).append(CDATA_END);
			}
			buf.append(CDATA_END_ENCODED);
			start = end + CDATA_END.length();
		}

		// Add final CDATA block
		buf.append(CDATA_START).append(sValue.substring(start, sValue.length())).append(CDATA_END);

		return buf.toString();
	}

	/**
	 * Converts the supplied XML string to an XMLElement representation.
	 * <p>
	 * 
	 * The string supplied must have a root type element XMLElement representing the root.
	 * <p>
	 * 
	 * All namespaces that are part of CM will be applied to the root element automatically.
	 * <p>
	 * 
	 * Only the first levels of data will be returned referenced by the XMLElement return value. Children will need to be extracted
	 * manually and converted using this method recursively.
	 * <p>
	 * 
	 * @param sXML
	 *            The XML string representation that is wrapped by a single root element that will have its children extracted and
	 *            converted to a list of XMLElements.
	 * @return XMLElement The root XMLElement for the supplied XML string.
	 * 
	 * @exception CMException
	 *                Thrown if unable to convert the supplied XML string to an XMLElement.
	 * 
	 */
	public static XMLElement convertXMLString2XMLElement(String sXML) throws CMException
	{
		XMLElement rootEl = null;
		StringBuffer xmlDocStrBuf = new StringBuffer();
		// Wrapping in a synthetic root with the CM namespace prefixes lets a fragment with several
		// top-level elements or unbound prefixes parse.
		xmlDocStrBuf.append("<root ").append(XMLElement.getCMPrefixes()).append(">").append(sXML).append("</root>");
		String xmlDocStr = xmlDocStrBuf.toString();

		// Parse the XML Doc Str to an XMLDoc
		XMLDocParser parser = new XMLDocParser();

		XMLDoc xmlDoc = null;
		try
		{
			xmlDoc = parser.readXML(xmlDocStr);
		}
		catch (Exception ex)
		{
			throw new CMException(ex, "cmFailedToParseXMLString", new CMException.Parm[] { new CMException.Parm("String", sXML) });
		}
		// Null is returned, not thrown, when the parser yields no base element.
		if (xmlDoc != null && xmlDoc.baseElement_ != null)
		{
			rootEl = xmlDoc.getRootXMLElement();
		}
		return rootEl;
	}

	/**
	 * Converts a namespace qualified xml array to a simple name list.
	 * 
	 * This method that operates on a xsd:ArrayOf namespace qualified type such as the following:
	 * <p>
	 * 
	 * &lt;ns:value&gt;
	 * 
	 * <p>
	 * 
	 * &lt;xsd:string&gt;bindingName&lt;/xsd:string&gt;
	 * 
	 * <p>
	 * 
	 * &lt;/ns:value&gt;
	 * 
	 * <p>
	 * 
	 * Where ns is any namespace that has xsd qualifiers.
	 * 
	 * @param sXML
	 *            The XML string representation that is wrapped by a single root element that will have its children extracted and
	 *            converted to a list of String values.
	 * @return List The list of String names that were extracted from the supplied XML String.
	 * 
	 * @exception CMException
	 *                Thrown if unable to convert the supplied XML string to an XMLElement.
	 * 
	 * @see #convertXMLString2XMLElement(String)
	 */
	public static ArrayList<String> convertXMLElementArray2StringArray(String sXML) throws CMException
	{
		ArrayList<String> sList = null;
		// Parse the XML Doc Str to an XMLDoc
		XMLElement root = convertXMLString2XMLElement(sXML);
		if (root != null)
		{
			XMLElement valueXml = root.getOptionalChildWithName("value");
			if (valueXml != null)
			{
				List<XMLElement> children = valueXml.getChildren();
				if (children != null)
				{
					sList = new ArrayList<String>();
					ListIterator<XMLElement> iter = children.listIterator();
					while (iter.hasNext())
					{
						XMLElement xmlEl = iter.next();
						// Children with a null or empty value are skipped, so the list can be
						// shorter than the child count.
						if (xmlEl != null && xmlEl.value_ != null)
						{
							String sValue = xmlEl.value_;
							if (sValue.length() > 0)
							{
								sList.add(sValue);
							}
						}
					}
				}
			}
		}
		return sList;
	}

	
	public static String getCharacterContentProper(Element elem)
	{
		if(elem == null)
			return null;
		
		if(isNilValue(elem))
			return null;		

		return getCharacterContent(elem);
	}

	public static boolean isNilValue(Element elem)
	{
		if(elem == null)
			return false;		
		
		// getAttributeNS returns an empty string for a missing attribute, which falls through to
		// false below.
		String value = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
		if(value == null)
			return false;
		
		if("1".equals(value) ||
		   "true".equalsIgnoreCase(value) ||
		   "yes".equalsIgnoreCase(value))
		   return true;
		else
			return false;
	}

	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";
	private static final String CDATA_END_ENCODED = "]]&gt;";
	
	private static SAXParserFactory saxParserFactory_ = createSAXParserFactory();
	private static DocumentBuilderPool documentBuilderPool = new DocumentBuilderPool(AdvancedSettings.DOCUMENT_BUILDER_POOL_SIZE);
	private static LinkedList<XMLReader> g_XMLReaderPool_ = new LinkedList<XMLReader>();
	private static int g_nXMLReaderPool_MaxSize_ = 75;
	
}
