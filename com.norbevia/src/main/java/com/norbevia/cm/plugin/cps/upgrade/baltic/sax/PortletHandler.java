/*
 * Turns one portlet element into a PortletInstance. At the portlet start it reads name and
 * columnOrder, stores the document order given by the caller, and picks an inner handler by the
 * provider attribute. Each inner handler sets the portlet path and handle in its constructor, then
 * turns the text of selected child elements into params and deployment references. All inner
 * handlers share the outer charBuf, clearing it when a watched element starts and reading it when
 * that element ends.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic.sax;

import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.PortletInstance;
import com.norbevia.cm.plugin.cps.upgrade.baltic.sax.helper.ElementHandler;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PortletHandler extends DefaultHandler {

        /**
         * Path prefixes for the two producer folders; each inner handler appends its own portlet
         * selector.
         */
        private static final String CONTENT_PRODUCER=
                          "/portal/portalPackage[@name = 'Connection']/portletFolder/portletProducer[@name = 'IBM Norbevia Content']";

        private static final String UTILITY_PRODUCER=
                        "/portal/portalPackage[@name = 'Connection']/portletFolder/portletProducer[@name = 'IBM Norbevia Utility']";

    /**
     * Numbers links and aliases separately. Each counter is bumped when its element starts, so the
     * first link becomes boo_url01 and the tenth boo_url10; values of 100 or more are not padded.
     */
    private class BookmarkPortletHandler extends DefaultHandler {
        private int urlCount = 0;
        private int aliasCount = 0;

        public BookmarkPortletHandler() {
            portletInstance.setPortletPath(UTILITY_PRODUCER + "/portlet[@name='Bookmarks Viewer']");
            portletInstance.setHandle("bookmarks");
        }
        

        public void characters(char[] ch, int start, int length) throws SAXException {
            charBuf.append(ch,start,length);
        }

        /**
         * The parameters are named in the opposite order to SAX, so qname receives the local name
         * and local receives the qualified name. The tag rule therefore matches the outer handler:
         * qualified name without a namespace, local name with one.
         */
        public void endElement(String uri, String qname, String local) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
                // Empty text adds no param, but the counter was already incremented at the start,
                // so that number is skipped.
                if (tag.equals("link") && charBuf.length() > 0) {
                    String sUrlCount = urlCount< 10 ? "0" + Integer.toString(urlCount) : Integer.toString(urlCount);
                    portletInstance.addParam("boo_url" + sUrlCount, charBuf.toString());
                } else if (tag.equals("alias") && charBuf.length() > 0) {
                    String sAliasCount = aliasCount < 10 ? "0" + Integer.toString(aliasCount) : Integer.toString(aliasCount);
                    portletInstance.addParam("boo_alias" + sAliasCount, charBuf.toString());
                }        
        }
        
        public void startElement(String uri, String qname, String local, Attributes atts) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
                if (tag.equals("link")) {
                    urlCount++;
                    charBuf.setLength(0);
                } else if (tag.equals("alias")) {
                    aliasCount++;
                    charBuf.setLength(0);
                }
        }
    }

    /**
     * Each non-empty URL element adds an rss_url param, so several URLs give several params with
     * the same name.
     */
    private class RssPortletHandler extends DefaultHandler {
        public RssPortletHandler() {
            portletInstance.setPortletPath(UTILITY_PRODUCER + "/portlet[@name='RSS Viewer']");
            portletInstance.setHandle("rss");
        }
        
        public void characters(char[] ch, int start, int length) throws SAXException {
            charBuf.append(ch,start,length);
        }

        public void endElement(String uri, String qname, String local) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("URL") && charBuf.length() > 0) {
                portletInstance.addParam("rss_url", charBuf.toString());
            }            
        }
        
        public void startElement(String uri, String qname, String local, Attributes atts) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("URL")) {
                charBuf.setLength(0);
            } 
        }


    }
    
    /**
     * A non-empty URL is stored as url, while height is stored even when its text is empty.
     */
    private class IframePortletHandler extends DefaultHandler {
        public IframePortletHandler() {
            portletInstance.setPortletPath(UTILITY_PRODUCER + "/portlet[@name='HTML Viewer']");
            portletInstance.setHandle("html");
        }
        
        public void characters(char[] ch, int start, int length) throws SAXException {
            charBuf.append(ch,start,length);
        }

        public void endElement(String uri, String qname, String local) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("URL") && charBuf.length() > 0) {
                portletInstance.addParam("url", charBuf.toString());
            } else if (tag.equals("height") ){
                portletInstance.addParam("html_height", charBuf.toString(), false);
            }
        }
        
        public void startElement(String uri, String qname, String local, Attributes atts) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("URL") || tag.equals("height")) {
                charBuf.setLength(0);
            }
        }

    }

    /**
     * A non-empty search path is recorded twice: as a display_id deployment reference and as a
     * web64-encoded display_id param.
     */
    private class ReportPortletHandler extends DefaultHandler {
        
        public ReportPortletHandler() {
            portletInstance.setPortletPath(CONTENT_PRODUCER + "/portlet[@name='IBM Norbevia Viewer']");
            portletInstance.setHandle("viewer");
        }
        
        public void characters(char[] ch, int start, int length) throws SAXException {
            charBuf.append(ch,start,length);
        }

        public void endElement(String uri, String qname, String local) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("searchPath") && charBuf.length() > 0) {
                String searchPath = charBuf.toString();
                portletInstance.addDeploymentReference("display_id", searchPath);
                portletInstance.addParam("display_id", searchPath, true);
            } else if (tag.equals("height")) {
                portletInstance.addParam("display_height", charBuf.toString(),false);
            }
        }
        
        public void startElement(String uri, String qname, String local, Attributes atts) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("searchPath") || tag.equals("height")) {
                charBuf.setLength(0);
            }
        }

    }
    
    /**
     * Each non-empty searchString yields a pair: saved_nN holds the raw text and saved_sN holds an
     * encoded param block. N starts at 1 and is not padded.
     */
    private class SearchPortletHandler extends DefaultHandler {

        private int searchCount = 0;

        public SearchPortletHandler() {
            portletInstance.setPortletPath(CONTENT_PRODUCER + "/portlet[@name='IBM Norbevia Search']");
            portletInstance.setHandle("search");
        }
        
        public void characters(char[] ch, int start, int length) throws SAXException {
            charBuf.append(ch,start,length);        
        }
        
        public void endElement(String uri, String qname, String local) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
                if (tag.equals("searchString") && charBuf.length()> 0) {
                    portletInstance.addParam("saved_n" + Integer.toString(searchCount), charBuf.toString());
                    portletInstance.addParam("saved_s" + Integer.toString(searchCount), createSearchString(charBuf.toString()));
                }
        
        }
        
        public void startElement(String uri, String qname, String local, Attributes atts) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
                if (tag.equals("searchString")) {
                searchCount++;
                charBuf.setLength(0);
            } 
        }

        /**
         * Builds a cps_string param holding the text, appends a fixed execute param set to true,
         * then gzips and web64-encodes the pair. dom4j escapes the searched text, while the
         * appended literal is used as written.
         */
        private String createSearchString(String searchString) {
            Element param = DocumentHelper.createElement("param");
            param.addAttribute("name", "cps_string");
            param.setText(searchString);
            return PortletInstance.web64encode(param.asXML() + "<param name=\"execute\">true</param>", true);
        }    
    }

    /**
     * A non-empty search path becomes a display_folder deployment reference and a web64-encoded
     * display_folder param.
     */
    private class FoldersPortletHandler extends DefaultHandler {

        public FoldersPortletHandler() {
            portletInstance.setPortletPath(CONTENT_PRODUCER + "/portlet[@name='IBM Norbevia Navigator']");
            portletInstance.setHandle("navigator");
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            charBuf.append(ch,start,length);
        }

        public void endElement(String uri, String qname, String local) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("searchPath") && charBuf.length() > 0) {
                String searchPath = charBuf.toString();
                portletInstance.addDeploymentReference("display_folder", searchPath);
                portletInstance.addParam("display_folder", searchPath, true);
            } 
        }
        
        public void startElement(String uri, String qname, String local, Attributes atts) throws SAXException {
            String tag = ("".equals(uri)) ? local : qname;
            if (tag.equals("searchPath")) {
                charBuf.setLength(0);
            }            
        }
    }
    
    /**
     * Shared by all inner handlers, each of which clears it when a watched element starts.
     */
    private StringBuffer charBuf = new StringBuffer();
    private PortletInstance portletInstance;
    private XMLReader reader;
    /**
     * Supplied by the caller and copied into the PortletInstance as the tie-breaker within a
     * column.
     */
    private int documentOrder;

    public PortletHandler(XMLReader reader, int documentOrder) {
        this.reader = reader;
        this.documentOrder = documentOrder;        
    }
    
    public void startElement(String uri, String local, String qname, Attributes attributes) throws SAXException {
        
        String tag =("".equals(uri)) ? qname : local;
        if (tag.equals("portlet")) {
            // provider must be present, since a missing attribute makes the equals chain below
            // throw a NullPointerException.
            String provider = attributes.getValue("provider");
            portletInstance = new PortletInstance(attributes.getValue("name"));
            portletInstance.setColumnOrder(attributes.getValue("columnOrder"));
            portletInstance.setDocumentOrder(documentOrder );
            
            ContentHandler innerHandler = null;
            if ( provider.equals("folders")) {
                innerHandler  = new FoldersPortletHandler();
            } else if ( provider.equals("search")) {
                innerHandler = new SearchPortletHandler();
            } else if ( provider.equals("report")) {
                innerHandler = new ReportPortletHandler();
            } else if ( provider.equals("gen-iframe")) {
                innerHandler = new IframePortletHandler();
            } else if ( provider.equals("rss")) {
                innerHandler = new RssPortletHandler();                
            } else if ( provider.equals("bookmark")) {
                innerHandler = new BookmarkPortletHandler();
            } else {
                // unsupported portlet
                portletInstance = null;
                return;                
            }                
            // The chosen inner handler is wrapped in an ElementHandler and given this portlet
            // start event.
            ElementHandler elementHandler = new ElementHandler(reader, innerHandler);
            elementHandler.startElement(uri, local, qname, attributes);            
        } 
    }
    
    /**
     * End events need no work here; the result is read through getPortletInstance.
     */
    public void endElement(String uri, String local, String qname) throws SAXException {
    }

    public PortletInstance getPortletInstance() {
        return portletInstance;
    }

}
