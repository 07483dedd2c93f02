/*
 * Wraps a DOM element as a class definition, reading attributes straight from it and wrapping
 * child elements only when they are asked for. getSuperClass wraps the child element named by its
 * argument, or returns null when DOMUtils finds none. The property and class-reference iterators
 * share one adapter that turns each "property" or "classRef" element into a CMDbPropertyDefXMLImpl
 * as it is reached, so nothing is cached, and hasProperty walks that iteration again on every
 * call.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.util.DOMUtils;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class definition backed by an XML element.
 */
public class CMDbClassDefXMLImpl implements CMDbClassDef
{

    public CMDbClassDefXMLImpl(Element el)
    {
        root = el;
    }

    public String getAttribute(String name)
    {
        return root.getAttribute(name);
    }

    public CMDbClassDef getSuperClass(String className)
    {
        CMDbClassDef superDef = null;
        Element childElement = DOMUtils.element(root, className);

        if (childElement != null)
        {
            superDef = new CMDbClassDefXMLImpl(childElement);
        }

        return superDef;
    }

    /**
     * next casts each node to Element, so the wrapped iterator must yield only elements; remove is
     * handed straight to it.
     */
    class PropertyIterator implements Iterator<CMDbPropertyDef>
    {
        Iterator<Node> xmlIterator;

        PropertyIterator(Iterator<Node> iterator)
        {
            xmlIterator = iterator;
        }

        public boolean hasNext()
        {
            return xmlIterator.hasNext();
        }

        public CMDbPropertyDef next()
        {
            return new CMDbPropertyDefXMLImpl((Element)xmlIterator.next());
        }

        public void remove()
        {
             xmlIterator.remove();
        }
    }


    public Iterator<CMDbPropertyDef> getPropertyIterator()
    {
        return new PropertyIterator(DOMUtils.elementIterator(root, "property"));
    }

    public Iterator<CMDbPropertyDef> getClassReferencesIterator()
    {
        return new PropertyIterator(DOMUtils.elementIterator(root, "classRef"));
    }


    public boolean hasProperty(String propertyName)
    {
        Iterator<CMDbPropertyDef> iterator = getPropertyIterator();

        while (iterator.hasNext())
        {
            CMDbPropertyDef nameElement = iterator.next();
            String nameAttribute = nameElement.getAttribute("name");

            // Exact, case-sensitive match where compareTo is zero only for equal strings; the
            // first hit returns at once, so duplicate names are never detected.
            if (nameAttribute != null && nameAttribute.compareTo(propertyName) == 0)
            {
                return true;
            }
        }

        return false;
    }

    Element root;
}
