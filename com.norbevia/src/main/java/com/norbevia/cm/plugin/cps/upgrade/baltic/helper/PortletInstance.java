/*
 * Holds one portlet's settings, collected during parsing, and turns them into a portlet context
 * XML string. Parameters accumulate as dom4j param elements; getContext joins them, gzips and
 * base64-encodes the result as the WSRP portlet state, and adds deployment references as external
 * nav references. Instances sort by column order descending, then document order ascending, which
 * is how Pagelet orders a column. The static encoders are also used by the SAX handlers.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic.helper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class PortletInstance implements Comparable<PortletInstance>{
    private static final Namespace nsCPS =  DocumentHelper.createNamespace("cps", "http://developer.norbevia.com/schemas/cps/asm/objects/1/");
    private static final Namespace nsWSRP =  DocumentHelper.createNamespace("wsrp","urn:oasis:names:tc:wsrp:v1:types");
    private static final Namespace nsCPSExt = DocumentHelper.createNamespace("cpsext", "http://developer.norbevia.com/schemas/cps/wsrp/extensions/1/");
    
    private String name;
    /**
     * Parsed from the columnOrder attribute; it is 0 when the attribute is missing or not a
     * number.
     */
    private int columnOrder;
    /**
     * Position supplied by the handler's creator; it breaks ties between equal column orders.
     */
    private int documentOrder;
    private String portletPath;

    private List<Element> params = new ArrayList<Element>();

    /**
     * Prefix for the portlet handle in getContext; when it is null, the handle is just the name.
     */
    private String handle;
    /**
     * Keyed by reference name, so a second reference with the same name replaces the first.
     */
    private Map<String,String> deploymentReferences = new HashMap<String,String>();

    public PortletInstance(String name) {
        this.name = name;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }
    
    public String name() {
        return name;
    }

    public void setDocumentOrder(int documentOrder) {
        this.documentOrder = documentOrder;
    }

    /**
     * Integer.decode accepts decimal, 0x hex and leading-zero octal, so "010" gives 8. Null or
     * malformed text is caught and gives 0.
     */
    public void setColumnOrder(String columnOrderString) {
        try {
            columnOrder = Integer.decode(columnOrderString).intValue();            
        } catch (Throwable t) {
            columnOrder = 0;
        }
    }

    public void addParam(String name, String value) {
        addParam (name, value, false);
    }

    /**
     * When web64 is true, the value is passed through web64encode without compression before it is
     * stored as the element text.
     */
    public void addParam(String name, String value, boolean web64) {
        Element param = DocumentHelper.createElement("param");
        param.addAttribute("name",name);
        if ( web64) {
            param.setText(web64encode(value, false));            
        } else {
            param.setText(value);
        }
        params.add(param);
    }

    public void addDeploymentReference(String name, String searchPath) {
        deploymentReferences.put(name, searchPath);
    }
    
    public Map<String,String> getDeploymentReferences() {
        return deploymentReferences;
    }

    /**
     * Returns an empty string when no param was added, even if deployment references exist.
     * Otherwise, handle "rss" and name "p1" give portletHandle text "rss:p1". The param elements
     * are concatenated with no wrapping root, then gzipped and base64-encoded into portletState.
     */
    public String getContext() {
        
        if ( params.size() == 0) {
            return "";
            
        }
        Element portletContext = DocumentHelper.createElement(new QName("portletContext", nsCPS));
        Element portletHandle = DocumentHelper.createElement(new QName("portletHandle", nsWSRP));
        String p_handle = handle == null ? name: handle + ":" + name; 
        portletHandle.setText(p_handle);        
        portletContext.add(portletHandle);
        Element portletState = DocumentHelper.createElement(new QName("portletState", nsWSRP));
        
        StringBuffer sbuf = new StringBuffer();
        Iterator<Element>iter = params.iterator();
        while (iter.hasNext()) {
            Element element = iter.next();
            sbuf.append(element.asXML());
        }
        String encodedPortletState = base64encode(sbuf.toString(), true);
        portletState.setText(encodedPortletState);
        portletContext.add(portletState);
        // The extensions block appears only when at least one reference exists; map order decides
        // the order of the externalRef elements.
        if (deploymentReferences.size() > 0) {
            Element extensions = DocumentHelper.createElement(new QName("extensions", nsWSRP));
            portletContext.add(extensions);
            Element state = DocumentHelper.createElement(new QName("state", nsCPSExt));
            extensions.add(state);
            for (Map.Entry<String,String> entry : deploymentReferences.entrySet()) {
                Element ref = DocumentHelper.createElement(new QName("externalRef", nsCPSExt));
                ref.addAttribute("name", entry.getKey());
                ref.addAttribute("type", "nav");
                ref.setText(entry.getValue());                
                state.add(ref);
                }
        }
        return portletContext.asXML();
    }

    public void setPortletPath(String portletPath) {
        this.portletPath = portletPath;
    }

    public String getPortletPath() {
        return portletPath;
    }
    
    /**
     * equals is not overridden, so 0 comes back for the same object. For example, columnOrder 2
     * sorts before 1, and with equal column orders documentOrder 3 sorts before 5.
     */
    public int compareTo(PortletInstance p) {
        if (this.equals(p)) {
            return 0;
        }
        if (columnOrder != p.columnOrder) {
            return p.columnOrder - columnOrder;
        }
        return documentOrder - p.documentOrder;
    }
    
    /**
     * Encodes the UTF-8 bytes, gzipped first when compress is set. The gzip stream is closed
     * before the buffer is read, so the compressed output is complete. On any exception, the input
     * string is returned unchanged.
     */
    public static String base64encode(String value, boolean compress) {
        try {
            byte[] b = value.getBytes("UTF-8");
            if (compress) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(value.length());
                GZIPOutputStream gzos = new GZIPOutputStream(bos);
                gzos.write(b);
                gzos.close();
                b = bos.toByteArray();
            }
            return base64.encode(0,b);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Same steps as base64encode, except that it passes 1 rather than 0 as the first argument to
     * base64.encode.
     */
    public static String web64encode(String value, boolean compress) {
        try {
            byte[] b = value.getBytes("UTF-8");
            if (compress) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(value.length());
                GZIPOutputStream gzos = new GZIPOutputStream(bos);
                gzos.write(b);
                gzos.close();
                b = bos.toByteArray();
            }
            return base64.encode(1, b);
        } catch (Exception e) {
        }
        return value;
    }
}
