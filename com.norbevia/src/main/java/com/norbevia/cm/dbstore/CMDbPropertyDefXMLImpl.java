/*
 * Implements the property definition view over a DOM element, making a new wrapper for each child
 * or parent element when asked. The string constructor parses the XML and uses its document
 * element. PropertyIterator adapts an iterator over DOM nodes so that it returns wrapped
 * definitions.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.DOMUtils;

import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CMDbPropertyDefXMLImpl implements CMDbPropertyDef {

	private Element root;

	public CMDbPropertyDefXMLImpl(String xml) throws SAXException, IOException {
        Document doc = CMXMLUtils.parseString(xml);
        Element el = doc.getDocumentElement();
        initialize( el );
    }
	
	public CMDbPropertyDefXMLImpl(Element root) {
		initialize( root );
	}
	
	private void initialize( Element root ) {
		this.root = root;
	}
	
	public String getAttribute( String attrName ) {
		return root.getAttribute( attrName );
	}

	public String getNodeName(  ) {
		return root.getNodeName( );
	}

	public static class PropertyIterator implements Iterator<CMDbPropertyDef> {
		
		private Iterator<Node> xmlIterator;
		
		PropertyIterator( Iterator<Node> xmlIterator ) {
			this.xmlIterator = xmlIterator;
		}

		public boolean hasNext( ) {
			return xmlIterator.hasNext();
		}

		public CMDbPropertyDef next( ) {
			// Each call makes a new wrapper, so repeated walks never hand back the same object for
			// the same element.
			return new CMDbPropertyDefXMLImpl((Element)xmlIterator.next());
		}

		public void remove( ) {
			xmlIterator.remove();
		}
		
	}
	
	public Iterator<CMDbPropertyDef> getSubpropertyIterator( ) {
		return new PropertyIterator(DOMUtils.elementIterator(root) );
	}
	
	public CMDbPropertyDef getParent( ) {
		return new CMDbPropertyDefXMLImpl((Element)root.getParentNode());
	}

	/**
	 * Returns null, not an empty wrapper, when no child element has that name.
	 */
	public CMDbPropertyDef getSubproperty( String propName ) {
		Element el = DOMUtils.element( root, propName );
		CMDbPropertyDef subproperty = null;
		if (el != null) {
			subproperty = new CMDbPropertyDefXMLImpl( el );
		}		
		return subproperty;
	}
	
	public PropertyIterator getSubpropertyIterator( String propName ) {
		Iterator<Node> xmlIterator = DOMUtils.elementIterator( root, propName );
		return new PropertyIterator( xmlIterator );
	}

}
