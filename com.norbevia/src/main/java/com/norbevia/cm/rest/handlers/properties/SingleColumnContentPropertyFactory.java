/*
 * Factory for content stored in one column. It holds the single property to query, plus a fixed
 * content type and compression flag. create wraps column 0 of each result in a
 * SingleColumnContentProperty.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.handlers.ContentProperty;
import com.norbevia.cm.rest.handlers.ContentPropertyFactory;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreQueryResults;

public class SingleColumnContentPropertyFactory implements ContentPropertyFactory
{
    private final CMProperty[] propertyArray;
    private String contentType;
    private boolean isCompressed;

    public static final int CONTENT_COLUMN = 0;

    public static final int TOTAL_COLUMNS = 1;

    public SingleColumnContentPropertyFactory(CMProperty contentProperty, String contentType, boolean isCompressed)
    {
        // The one-element array is also the query column list, so CONTENT_COLUMN 0 refers to this
        // property.
        this.propertyArray = new CMProperty[] { contentProperty };
        this.contentType = contentType;
        this.isCompressed = isCompressed;
    }

    @Override
    public String getPropertyName()
    {
        // The property name is the name of the single content property.
        return propertyArray[0].getName();
    }

    @Override
    public CMProperty[] getPropertyArray()
    {
        return this.propertyArray;
    }

    @Override
    public ContentProperty create(CMStoreQueryResults results) throws CMException
    {
        // The raw value is passed on without conversion; its type is checked only when
        // getInputStream is called.
        Object content = results.getValue(CONTENT_COLUMN);
        return new SingleColumnContentProperty(content, contentType, isCompressed);
    }

}
