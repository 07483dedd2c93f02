/*
 * Builds DataProperty objects from store query results. The constructor resolves four properties
 * of the given object class into a fixed column order, and getPropertyArray exposes that array.
 * fetchValues reads the results by the same column indexes, so the results passed to create must
 * follow this array's order. It turns the raw column values into a DataPropertyHelper that shares
 * the store's temp-file cache.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.DataPropertyHelper;
import com.norbevia.cm.rest.handlers.ContentProperty;
import com.norbevia.cm.rest.handlers.ContentPropertyFactory;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.InputStream;

public class DataPropertyFactory implements ContentPropertyFactory
{
    private final CMObjectClass objectClass;
    private final CMProperty[] propertyArray;

    /**
     * Each constant indexes both propertyArray and the result columns; TOTAL_COLUMNS sizes the
     * array.
     */
    public static final int DATA_COLUMN = 0;
    public static final int CONTENT_TYPE_COLUMN = 1;
    public static final int IS_COMPRESSED_COLUMN = 2;
    public static final int DATA_SIZE_COLUMN = 3;
    public static final int TOTAL_COLUMNS = 4;

    public DataPropertyFactory(CMObjectClass objectClass)
    {
        this.objectClass = objectClass;
        // Each slot holds the class's property for that meaning, looked up by meaning and not by
        // name.
        this.propertyArray = new CMProperty[TOTAL_COLUMNS];
        this.propertyArray[DATA_COLUMN] = getProperty(CMPropertyMeaning.DATA);
        this.propertyArray[CONTENT_TYPE_COLUMN] = getProperty(CMPropertyMeaning.DATATYPE);
        this.propertyArray[IS_COMPRESSED_COLUMN] = getProperty(CMPropertyMeaning._DATAISCOMPRESSED);
        this.propertyArray[DATA_SIZE_COLUMN] = getProperty(CMPropertyMeaning.DATASIZE);
    }

    @Override
    public String getPropertyName()
    {
        // The name comes from the DATA meaning itself, not from the object class.
        return CMPropertyMeaning.DATA.getName();
    }

    private CMProperty getProperty(CMPropertyMeaning propMeaning)
    {
        return objectClass.getProperty(propMeaning);
    }

    @Override
    public CMProperty[] getPropertyArray()
    {
        return this.propertyArray;
    }

    @Override
    public ContentProperty create(CMStoreQueryResults results) throws CMException
    {
        return new DataProperty(fetchValues(results));
    }

    private DataPropertyHelper fetchValues(CMStoreQueryResults results) throws CMException
    {
        // The data column is cast straight to InputStream, so any other value type fails with
        // ClassCastException.
        InputStream data = (InputStream)results.getValue(DATA_COLUMN);
        String contentType = getStringValue(results, CONTENT_TYPE_COLUMN);
        boolean isCompressed = getBooleanValue(results, IS_COMPRESSED_COLUMN);
        // A missing size column yields -1.
        long uncompressedDataSize = getLongValue(results, DATA_SIZE_COLUMN);
        // With no data the size is forced to 0, whatever the column held; for example, data null
        // and size "1024" gives 0.
        if (data==null)
            uncompressedDataSize=0;
        DataPropertyHelper dataPropertyHelper = createDataPropertyHelper(results, data, contentType, isCompressed);
        dataPropertyHelper.setUncompressedDataSize(uncompressedDataSize);
        return dataPropertyHelper;
    }

    /**
     * Protected so that a subclass can supply a different helper; the data property object and the
     * shared tempfileCache_ are passed along.
     */
    protected DataPropertyHelper createDataPropertyHelper(CMStoreQueryResults results, InputStream data,
                                                          String contentType, boolean isCompressed) throws CMException
    {
        return new DataPropertyHelper(CMDbStoreFactory.tempfileCache_, results, propertyArray[DATA_COLUMN], data,
                                      contentType, isCompressed);
    }
    
    private String getStringValue(CMStoreQueryResults results, int rcidx) throws CMException
    {
        Object value = results.getValue(rcidx);
        // A null column stays null, and any other value is converted with toString.
        return (value==null) ? (String) null : value.toString();
    }

    private boolean getBooleanValue(CMStoreQueryResults results, int rcidx) throws CMException
    {
        Object value = results.getValue(rcidx);
        // A null column means not compressed; any other value is parsed from its string form by
        // CMXMLUtils.parseBooleanAttribute.
        return (value==null) ? false : CMXMLUtils.parseBooleanAttribute(value.toString());
    }
    
    private long getLongValue(CMStoreQueryResults results, int rcidx) throws CMException
    {
        Object value = results.getValue(rcidx);
        // Null maps to -1. A non-numeric value throws NumberFormatException, which is not wrapped
        // in CMException.
        return (value==null) ? -1L : Long.parseLong(value.toString());
    }
}
