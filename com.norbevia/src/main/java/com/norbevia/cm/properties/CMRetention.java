/*
 * Holds retention policies, each binding an object class to a date property, a maximum object
 * count and an optional duration string. Policies come from a string of retentionPolicy elements,
 * parsed lazily by the first getPolicy call, or from a DOM retention element through
 * parseDOMElement. Each Policy resolves its names against the store of the current execution
 * context, so parsing needs an active context. toString turns policies back into element text and
 * caches it in retentionString_.
 */
package com.norbevia.cm.properties;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class represents the bibus:retention object property. It is a place
 * holder for a set of retentionPolicy nodes.
 * 
 */
public class CMRetention
{
	///////////////////////////////////////////////////////////////////////
	//	Private fields
	///////////////////////////////////////////////////////////////////////
	String retentionString_;
	/**
	 * Parsed Policy objects in source order; an empty list with a non-null retentionString_ means
	 * parsing is still pending.
	 */
	List entries_;

	///////////////////////////////////////////////////////////////////////
	//	Constructor type methods
	///////////////////////////////////////////////////////////////////////
	public CMRetention()
	{
		super();
		entries_ = new ArrayList();
	}
	
	/**
	 * Create a new retention object from its string form; it is parsed on demand.
	 * @param retention	The retentionPolicy elements as a string.
	 */
	public CMRetention(String retention)
	{
		// Delegating to this() creates the empty list before the string is stored, so getPolicy
		// can test its size.
		this();
		retentionString_ = retention;
	}

	/**
	 * Get the policy that applies to the given object class. If none, then
	 * null is returned.
	 */
	public Policy getPolicy (CMObjectClass forClass)
		throws CMException
	{
		// Parses only while the list is empty; if the string holds no elements, each later call
		// parses it again.
		if (entries_.size() == 0 && retentionString_ != null)
			parseString();
		
		for (int i = 0; i < entries_.size(); i++)
		{
			// Classes are compared by reference, so only the exact CMObjectClass instance from the
			// store matches; with two policies for one class the first wins.
			if (((Policy) entries_.get(i)).getObjectClass() == forClass)
				return ((Policy) entries_.get(i));
		}
		
		return (null);
	}

	public String toString()
	{
		// Builds text only when none is cached and policies exist; with neither, the result is
		// null. Once built, the text is kept for later calls.
		if (retentionString_ == null && entries_.size() > 0)
		{
			StringBuffer value = new StringBuffer (entries_.size() * 128);
			for (int i = 0; i < entries_.size(); i++)
			{
				value.append (entries_.get(i).toString());				
			}
			retentionString_ = value.toString();
		}
			
		return retentionString_;
	}

	private void parseString()
	  throws CMException
	{
		// Several sibling elements are not a well-formed document alone, so they are wrapped in
		// one root: "<p/><p/>" is parsed as "<a><p/><p/></a>".
		String docStr = "<a>" + retentionString_ + "</a>";
		try
		{
			Document doc = CMXMLUtils.parse (new InputSource (new StringReader (docStr)));
			Element rootEl = doc.getDocumentElement();
			NodeList retentionNodes = rootEl.getChildNodes();
			for (int i = 0; i < retentionNodes.getLength(); i++)
			{
				Node node = retentionNodes.item(i);
				// Text between elements is skipped; every element child must be a valid
				// retentionPolicy or Policy.parseDOMElement throws.
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					if (entries_ == null)
						entries_ = new ArrayList();
					entries_.add (Policy.parseDOMElement ((Element) node));
				}
			}
		} catch (SAXException ex)
		{
			// Malformed XML and read failures both surface as the generic CMException code, with
			// the original exception as cause.
			throw new CMException (ex, "cmUnexpectedError");
		} catch (IOException ex)
		{
			throw new CMException (ex, "cmUnexpectedError");
		}

	}

	public static CMRetention parseDOMElement (Element retentionElem)
	    throws CMException
	{
		// Only an unqualified element is checked for the name retention; a namespaced element
		// passes whatever its name.
		if (retentionElem.getNamespaceURI() == null
			&& !retentionElem.getTagName().equals("retention"))
		{
			throw new IllegalStateException (
				"This method should only get called for retention properties."
				);
		}

		// Stays null when there are no element children, so callers get null rather than an empty
		// retention.
		CMRetention value = null;
		
		NodeList children = retentionElem.getChildNodes();

		int childCount = children.getLength();
		for (int idx = 0;   idx < childCount;  idx++)
		{
			Node child = children.item (idx);

			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				if (value == null)
					value = new CMRetention();
				value.entries_.add (Policy.parseDOMElement ((Element) child));
			}

		}

		return (value);
	}

	///////////////////////////////////////////////////////////////////////
	//	Inner Classes
	///////////////////////////////////////////////////////////////////////
	/**
	 * A single retention property. This class describes a single policy for
	 * an object class.
	 *
	 */
	public static class Policy
	{
		///////////////////////////////////////////////////////////////////////
		//	Fields
		///////////////////////////////////////////////////////////////////////
		private CMObjectClass selectClass_;
		private CMProperty selectProperty_;
		/**
		 * Remains 0 when maxNumber is absent or empty.
		 */
		private int maxNumber_;
		private String maxDuration_;
		
		///////////////////////////////////////////////////////////////////////
		//	Constructor type methods
		///////////////////////////////////////////////////////////////////////
		/**
		 * Create a policy.
		 */
		Policy (String select, String maxNumber, String maxDuration)
			throws CMException
		{
			// select must have the form class/@property. For "abc/@de" slashIdx is 3, length 7
			// exceeds 5 and index 4 holds '@', giving class "abc" and property "de"; "abc/@"
			// (length 5) and "abc/de" are rejected.
			int slashIdx = select.indexOf('/');
			// throwBadAttrException always throws, so each failed check ends the constructor here.
			if (slashIdx == -1)
				throwBadAttrException 
					(null, "retention", "select");
			if (select.length() <= slashIdx + 2 
			    || select.charAt(slashIdx + 1) != '@')
				throwBadAttrException 
					(null, "retention", "select");
			String objectClass = select.substring (0, slashIdx);
			String property = select.substring (slashIdx + 2);

			CMStore store = CMExecutionContext.get().getStore();
			selectClass_ = store.getObjectClasses().getClassByName (objectClass);
			if (selectClass_ == null)
			{
				throwBadAttrException
					(new CMException ("cmBadClass", 
									  new CMException.Parm ("Class", objectClass)),
					 "retention", "select");
			}
			
			// The property is looked up in the store's first property set for the resolved class;
			// an unknown name becomes a cmBadProp cause inside cmPropBadAttr.
			selectProperty_ = store.getPropertySets().getPropertySetAt(0).
				getProperty(property, selectClass_);
			if (selectProperty_ == null)
			{
				throwBadAttrException
					(new CMException ("cmBadProp", 
									  new CMException.Parm ("Value", property)),
					 "retention", "select");
			}
			
		    // An absent or empty maxNumber is allowed; a value such as "ten" is reported against
		    // the maxNumber attribute.
		    if (maxNumber != null && maxNumber.length() > 0)
		    {
		    	try
		    	{
		    		maxNumber_ = Integer.parseInt (maxNumber);
		    	} catch (NumberFormatException ex)
		    	{
					throwBadAttrException
						(null, "retention", "maxNumber");		    		
		    	}
		    }

		    // Kept as given and never parsed; null when absent.
		    maxDuration_ = maxDuration;
		}

		/**
		 * Parse a retention policy property from a DOM document. This must be
		 * a <bibus:retentionPolicy> element.
		 * @param el	The element to parse.
		 * @return		A fully initialized retention policy property.
		 */
		public static Policy parseDOMElement (Element el)
		    throws CMException
		{
			// Accepts an unqualified retentionPolicy, or one in the bibus schema namespace with
			// local name retentionPolicy; anything else is invalid content.
			if ((el.getNamespaceURI() == null
				&& !el.getTagName().equals("retentionPolicy"))
				|| (el.getNamespaceURI() != null
					&& (!el.getNamespaceURI().equals
					    ("http://developer.norbevia.com/schemas/bibus/3/")
						|| !el.getLocalName().equals("retentionPolicy"))))
			{
				throw new CMException ("cmPropInvalidContent", 
									   new CMException.Parm ("Property", "retention"));
			}

			// All data lives in attributes; any child node, even whitespace, is invalid.
			if (el.hasChildNodes())
			{
				throw new CMException ("cmPropInvalidContent", 
									   new CMException.Parm ("Property", "retention"));				
			}

			NamedNodeMap attrs = el.getAttributes();
			String select = null;
			String maxNumber = null;
			String maxDuration = null;
			
			// Only select, maxDuration and maxNumber are allowed; any other attribute is rejected
			// by name. select alone is required.
			for (int i = 0, n = attrs.getLength(); i < n; i++)
			{
				Attr item = (Attr) attrs.item(i);
				if (item.getName().equals("select"))
					select = item.getValue();
				else if (item.getName().equals("maxDuration"))
					maxDuration = item.getValue();
				else if (item.getName().equals("maxNumber"))
					maxNumber = item.getValue();
				else
					throw new CMException("cmPropAttrUnknown",
										  new CMException.Parm("Property", "retention"),
										  new CMException.Parm("Attribute", item.getName()));
			}
				
			if (select == null)
			{
			    throw new CMException ("cmPropMissingAttr", 
										   new CMException.Parm("Property", "retention"),
										   new CMException.Parm("Attribute", "select"));
			}
			
			return (new Policy (select, maxNumber, maxDuration));
		}
		

		/////////////////////////////////////////////////////////////////////
		//	Getters
		/////////////////////////////////////////////////////////////////////
		/**
		 * Get the maximum number of objects of the specified type.
		 */
		public int getMaxNumber()
		{
			return (maxNumber_);
		}

		/**
		 * 	Get the date property to be used for comparison.
		 */
		public CMProperty getDateTimeProperty()
		{
			return (selectProperty_);

		}

		/**
		 *	Get the object class.
		 */
		public CMObjectClass getObjectClass()
		{
			return (selectClass_);
		}

		/**
		 * Writes the element form parseDOMElement accepts, built from the resolved class and
		 * property names.
		 */
		public String toString()
		{
			StringBuffer value = new StringBuffer (128);
			
			value.append ("<retentionPolicy select=\"");
			value.append (selectClass_.getName());
			value.append ("/@");
			value.append (selectProperty_.getName());
			// maxNumber is always written, so a policy parsed without it returns maxNumber="0";
			// maxDuration appears only when given.
			value.append ("\" maxNumber=\"");
			value.append (maxNumber_);
			value.append ("\"");
				
			if (maxDuration_ != null)
			{
				value.append (" maxDuration=\"");
				value.append (maxDuration_);
				value.append ("\"");
			}
			value.append ("/>");
			return value.toString();
		}
		
		/////////////////////////////////////////////////////////////////////
		//	Internal helper methods
		/////////////////////////////////////////////////////////////////////
		private static void throwBadAttrException 
			(CMException ex, String property, String attribute) 
			throws CMException
		{
			// The cause may be null for syntax errors; this method never returns normally.
			throw new CMException 
				(ex, "cmPropBadAttr", 
				 new CMException.Parm[] { 
					new CMException.Parm("Property", property),
					new CMException.Parm("Attribute", attribute)
				});
		}

	}
}
