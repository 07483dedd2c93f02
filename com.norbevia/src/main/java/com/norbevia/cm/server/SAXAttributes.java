/*
 * Presents a SAX Attributes object through the XMLAttributes interface. Each method forwards the
 * same index to the wrapped object, so attributes from SAX parsing can be used wherever the
 * StAX-based attribute wrapper is accepted.
 */
package com.norbevia.cm.server;

import org.xml.sax.Attributes;

public class SAXAttributes implements XMLAttributes {
    
    private Attributes attr;

    public SAXAttributes(Attributes attr){
        this.attr = attr;
    }

    @Override
    public int getLength() {
        return attr.getLength();
    }

    @Override
    public String getLocalName(int i) {
         return attr.getLocalName(i);
    }

    @Override
    public String getQName(int i) {
        return attr.getQName(i);
    }

    @Override
    public String getType(int i) {
        return attr.getType(i);
    }

    @Override
    public String getURI(int i) {
        return attr.getURI(i);
    }

    @Override
    public String getValue(int i) {
        return attr.getValue(i);
    }  
}
