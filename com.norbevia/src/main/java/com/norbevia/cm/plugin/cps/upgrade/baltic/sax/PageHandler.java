/*
 * Builds a Pagelet from SAX events. A page element creates the pagelet, and each column element
 * adds a column width. Each portlet element is passed to a new PortletHandler through an
 * ElementHandler, and when it ends, its PortletInstance, if any, is added to the pagelet. A page
 * element must come before any column or portlet, since pagelet is only created there.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic.sax;

import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.Pagelet;
import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.PortletInstance;
import com.norbevia.cm.plugin.cps.upgrade.baltic.sax.helper.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates an instance of Pagelet object for processing at encountered
 * page elements.
 */
public class PageHandler extends DefaultHandler {
	
	private XMLReader reader;
	
	private Pagelet pagelet;
	
	private PortletHandler currentPortletHandler;
	
	/**
	 * Position of the next portlet within the current column: each column start resets it, so that
	 * column's first portlet gets 0 and its second gets 1.
	 */
	private int documentOrder;
	
	public PageHandler(XMLReader reader) {
		this.reader = reader;
	}
	
	public void startElement(String uri, String local, String qname, Attributes attributes) throws SAXException
    {
        // Uses the qualified name when there is no namespace URI and the local name otherwise, so
        // a prefixed element still matches.
        String tag = "".equals(uri)? qname : local;
        
        if (tag.equals("page")) {
        	pagelet  = new Pagelet(attributes.getValue("title"));
        }
        else if (tag.equals("column")) {
        	pagelet.addColumn(attributes.getValue("width"));
        	documentOrder = 0;
        }
        else if (tag.equals("portlet")) {
            currentPortletHandler = new PortletHandler(reader, documentOrder++);
            
            ElementHandler elementHandler = new ElementHandler(reader, currentPortletHandler);
            elementHandler.startElement(uri, local, qname, attributes);      	
        }
    }
    
    public void endElement(String uri, String local, String qname) throws SAXException
	{
        String tag = "".equals(uri)? qname : local;
        
        if (tag.equals("page")) {
        }
        else if (tag.equals("column")) {
        }
        else if (tag.equals("portlet")) {
        	PortletInstance portletInstance = currentPortletHandler.getPortletInstance();
        	
        	if (portletInstance != null) {
        		pagelet.addPortletInstance(portletInstance);
        	}
        	
        	currentPortletHandler = null;
        }
	}	
	
	public Pagelet getPagelet() {
		return pagelet;
	}

}
