/*
 * Content handler for object classes that have a DATA property; it serves that property through a
 * DataPropertyFactory.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.rest.handlers.BaseContentPropertyHandler;
import com.norbevia.cm.rest.handlers.ContentPropertyFactory;

public class DataPropertyHandler extends BaseContentPropertyHandler
{
    @Override
    public boolean isSupported(CMObjectClass objectClass)
    {
        return objectClass.hasProperty(CMPropertyMeaning.DATA);
    }

    @Override
    public ContentPropertyFactory getContentPropertyFactory(CMObjectClass objectClass)
    {
        // A new factory is built on each call because its columns are resolved for the given
        // class.
        return new DataPropertyFactory(objectClass);
    }
}
