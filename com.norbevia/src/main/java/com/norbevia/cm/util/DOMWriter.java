package com.norbevia.cm.util;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes DOM nodes as UTF-8 markup, a node with its own tag and everything below it, without
 * indenting. In canonical form a document is written without the XML declaration.
 */
public class DOMWriter
{
    private final boolean canonical;
    private final OutputStream out;

    public DOMWriter(boolean canonical, OutputStream out)
    {
        this.canonical = canonical;
        this.out = out;
    }

    public void print(Node node)
    {
        try
        {
            // A new identity Transformer per call, which copies the node unchanged into the
            // stream.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // A declaration is only written at the start of a whole document.
            boolean declaration = !canonical && node.getNodeType() == Node.DOCUMENT_NODE;
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            transformer.transform(new DOMSource(node), new StreamResult(out));
        }
        catch (TransformerException e)
        {
            // Transform failures become unchecked, so callers of print declare nothing. The
            // original exception is kept as the cause.
            throw new IllegalStateException("DOMWriter: " + e.getMessage(), e);
        }
    }
}
