/*
 * SAX handler that collects one Pagelet per page element. When a page starts, it creates a fresh
 * PageHandler and forwards that start event through an ElementHandler; when the page ends, it
 * takes that handler's Pagelet into the list. The list is created when the mypage element starts,
 * so getPagelets returns null if that element never appears.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic.sax;

import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.Pagelet;
import com.norbevia.cm.plugin.cps.upgrade.baltic.sax.helper.ElementHandler;

import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MyPageHandler extends DefaultHandler {

    private Collection<Pagelet> pagelets;
    private PageHandler currentPageHandler;
    private XMLReader reader;

    public MyPageHandler(XMLReader reader) {
        this.reader = reader;       
    }   
    
    public void startElement(String uri, String local, String qname, Attributes attributes) throws SAXException {
        // With no namespace URI the qualified name is used, otherwise the local name.
        String tag = ("".equals(uri)) ? qname : local;
        if (tag.equals("mypage")) {
            pagelets = new ArrayList<Pagelet>();
        } else 
        if (tag.equals("page")) {
            currentPageHandler = new PageHandler(reader);
            ElementHandler elementHandler = new ElementHandler(reader, currentPageHandler);
            elementHandler.startElement(uri, local, qname, attributes);
        }
    }
    
    public void endElement(String uri, String local, String qname) throws SAXException {
        String tag = ("".equals(uri)) ? qname : local;
        if (tag.equals("myPage")) {
            // nothing really to do with myPage
        } else if (tag.equals("page")) {
            // Relies on the page start having set currentPageHandler; clearing it afterwards gives
            // each page its own handler.
            Pagelet pagelet = currentPageHandler.getPagelet();
            pagelets.add(pagelet);
            currentPageHandler = null;
        }
    }


    public Collection<Pagelet> getPagelets() {
        return pagelets;       
        
    }
}
