/*
 * Content handler for object classes with a MODEL property; it serves the column named "model" as
 * text/xml.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.handlers.BaseContentPropertyHandler;
import com.norbevia.cm.rest.handlers.ContentPropertyFactory;

public class ModelPropertyHandler extends BaseContentPropertyHandler
{
    @Override
    public boolean isSupported(CMObjectClass objectClass)
    {
        return objectClass.hasProperty(CMProperty.MODEL);
    }

    @Override
    public ContentPropertyFactory getContentPropertyFactory(CMObjectClass objectClass)
    {
        // The true flag marks the content as compressed; SingleColumnContentProperty only reports
        // the flag and does not decompress.
        return new SingleColumnContentPropertyFactory(objectClass.getProperty("model"), "text/xml", true);
    }
}
