/*
 * Serializes a CMArrayPropertyValue into an XML document string, then stores that string through
 * the base ArchivedPropertyValueSetter. The document is an XML declaration, a root element named
 * after the property carrying the CM namespace prefixes, and one item element per array entry
 * holding that entry's XML content. A null value passes straight to the base setter; any other
 * non-array value raises IllegalStateException.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.server.XMLElement;

public class ArchivedPropertyCMArrayValueSetter extends ArchivedPropertyValueSetter
{
    public ArchivedPropertyCMArrayValueSetter(String propertyName)
    {
        super(propertyName);
    }

    @Override
    public void setValue(IDataDescriptor metadata, Object value, boolean wasAcquired, CMProperty property)
    {
        if (value != null)
        {
            if (!(value instanceof CMArrayPropertyValue))
            {
                throw new IllegalStateException("ArchivedPropertyCMArrayValueSetter only accepts instances of CMArrayPropertyValue");
            }

            StringBuffer gather = new StringBuffer();
            CMArrayPropertyValue array = (CMArrayPropertyValue) value;

            addXMLPI(gather);

            constructRootElementStart(gather, property);

            int size = array.getSize();
            for (int i = 0; i < size; i++)
            {
                // For a two-entry array on property tags, the result is the declaration followed
                // directly by the tags start tag, then two item blocks, then the tags end tag.
                // Every tag except the declaration ends with a newline.
                gather.append("<item>\n");
                // Item content is appended exactly as the array returns it; no escaping is added
                // here.
                gather.append(array.getXMLItemContent(i, property, 0));
                gather.append("</item>\n");
            }

            gather.append("</").append(property.getName()).append(">\n");

            // The XML string replaces the original value, so the base setter stores text rather
            // than the array object.
            value = gather.toString();
        }
        super.setValue(metadata, value, wasAcquired, property);
    }

    private void addXMLPI(StringBuffer gather)
    {
        gather.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    private void constructRootElementStart(StringBuffer gather, CMProperty property)
    {
        gather.append("<").append(property.getName());
        gather.append(XMLElement.getCMPrefixes());
        gather.append(">\n");
    }
}
