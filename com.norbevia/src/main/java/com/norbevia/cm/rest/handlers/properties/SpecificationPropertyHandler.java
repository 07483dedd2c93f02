/*
 * Content handler for object classes that have a property named "specification"; it serves that
 * property as uncompressed text/xml.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.rest.handlers.BaseContentPropertyHandler;
import com.norbevia.cm.rest.handlers.ContentPropertyFactory;

public class SpecificationPropertyHandler extends BaseContentPropertyHandler
{
    @Override
    public boolean isSupported(CMObjectClass objectClass)
    {
        // Support is tested with the same name lookup the factory uses, so a supported class never
        // gives the factory a null property.
        return objectClass.getProperty("specification") != null;
    }

    @Override
    public ContentPropertyFactory getContentPropertyFactory(CMObjectClass objectClass)
    {
        return new SingleColumnContentPropertyFactory(objectClass.getProperty("specification"), "text/xml", false);
    }
}
