/*
 * Builds one page's layout XML as a dom4j tree: a layout root with fixed portletOptions, followed
 * by columns filled with the portlets added while each column was current. addColumn must come
 * before addPortletInstance, since the per-column set exists only after it. A column's portlet
 * elements are written, in the set's sort order, only when the next column starts or when
 * getLayout is called.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Pagelet {
    Element layout;
    Element currentColumn;
    private String name;
    /**
     * Every portlet of the page, in insertion order, regardless of column.
     */
    Collection<PortletInstance> portletInstances;
    /**
     * Sorted by PortletInstance.compareTo: higher columnOrder first, then lower documentOrder.
     */
    private SortedSet<PortletInstance> currentColumnSet;
    
    public Pagelet( String name) {
        this.name = name;
        layout =  DocumentHelper.createElement("layout");
        layout.addAttribute("version", "1");
        Element portletOptions = DocumentHelper.createElement("portletOptions");
        portletOptions.addAttribute("hideBorders", "false");
        portletOptions.addAttribute("hideTitleBars", "false");
        portletOptions.addAttribute("hideEditMode", "false");
        layout.add(portletOptions);
        portletInstances = new ArrayList<PortletInstance>();
    }

    public void addPortletInstance(PortletInstance portletInstance ) {
        portletInstances.add(portletInstance);
        currentColumnSet.add(portletInstance);
    }
    
    /**
     * Flushes the previous column before replacing it. "narrow" becomes 20 and "wide" becomes 60;
     * any other non-empty width is kept as given, and a null or empty width leaves the attribute
     * off.
     */
    public void addColumn(String width) {
        synchronizeLayout();
        currentColumn = DocumentHelper.createElement("column");
        if ( width != null && ! "".equals(width)) {
            if ("narrow".equals(width)) {
                width = "20";
            } else if ("wide".equals(width)) {
                width = "60";
            }
            currentColumn.addAttribute("width", width);
        }
        currentColumnSet = new TreeSet<PortletInstance>();
    }

    /**
     * Does nothing before the first addColumn call. Otherwise it writes one portlet element per
     * instance, carrying only the instance's name as id.
     */
    private void synchronizeLayout() {
        if (currentColumn != null) {
            Iterator<PortletInstance> iter = currentColumnSet.iterator();
            while (iter.hasNext()) {
                PortletInstance portletInstance = iter.next();
                Element portlet = DocumentHelper.createElement("portlet");
                portlet.addAttribute("id", portletInstance.name());
                currentColumn.add(portlet);                
            }
            layout.add(currentColumn);
        }
    }


    public String name() {
        return name;
    }

    public Collection<PortletInstance> portletInstances() {
        return portletInstances;
    }

    /**
     * Flushes the current column into the tree before serializing it.
     */
    public String getLayout() {
        synchronizeLayout();
        return layout.asXML();
    }
}
