package com.norbevia.cm.util;

import java.io.OutputStream;
import java.io.PrintStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CMDOMUtils
{
    // Dump the Document Object Model represented by the Document 'doc' to the OutputStream 'os'.
    //
    static public void DumpDOM(Document doc, OutputStream os)
    {
        // Autoflush is on, so each println is written to os at once.
        PrintStream out = new PrintStream(os, true);
        DumpDOM(doc, out);
    }

    static public void DumpDOM(Document doc, PrintStream out)
    {
        try
        {
            out.println("Dom=" + doc.getNodeName());

            NodeList nodes = doc.getChildNodes();
            if (nodes != null)
            {
                for ( int i = 0; i < nodes.getLength(); i++ )
                {
                    // Only Element children are dumped; comments and other nodes are skipped.
                    if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element elem = (Element) nodes.item(i);
                    _DumpDOMElement(elem, out, 1);
                }
            }

            out.println("--END");
        }
        catch (Exception ex)
        {
        }
    }

    static private void _DumpDOMElement(Element elem, PrintStream out, int indent)
    {
        _DoIndent(out, indent);
        out.print("elem=" + elem.getNodeName());
        // For Element nodes getNodeValue is always null, so no value is ever printed.
        String sValue = elem.getNodeValue();
        if (sValue != null && sValue.length() > 0)
            out.print(" '" + sValue + "'");
        out.println("");

        NodeList nodes = elem.getChildNodes();
        if (nodes != null)
        {
            for ( int i = 0; i < nodes.getLength(); i++ )
            {
                // Only Element children are dumped; text, comment and other nodes are skipped.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element el = (Element) nodes.item(i);
                _DumpDOMElement(el, out, indent+1);
            }
        }
    }

    static private void _DoIndent(PrintStream out, int indent)
    {
        for (int i=0; i < indent; i++)
        {
            out.write(' ');
            out.write(' ');
        }
    }

    /**
     * Returns the first direct child of the given parent element that is of type
     * Node.ELEMENT_NODE; if no elements are found, null is returned.
     */
    static public final Element  getChildElement(Element parent)
    {
        final NodeList children =  parent.getChildNodes();
        final int nodeCount =  children.getLength();
        // Text, comment and other non-element children are skipped.
        for (int nodeIdx = 0; nodeIdx != nodeCount; nodeIdx++)
        {
            if (children.item(nodeIdx).getNodeType() == Node.ELEMENT_NODE)
            {
                return (Element)(children.item(nodeIdx));
            }
        }
        return  null;
    }

    /**
     * Determines the 'type' of a given element; the returned value is obtained from the xsi:type
     * attribute and looks like "tns:property". If a null element is passed in, an empty string
     * is returned for convenience purposes.
     */
    static public final String  getTypeValue(Element el)
    {
        if (el != null)
        {
            // Returns "" when the attribute is absent, the same value as for a null element.
            return el.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        }
        return "";
    }
}
