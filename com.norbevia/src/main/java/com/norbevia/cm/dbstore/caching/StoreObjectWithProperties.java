package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.InternalStoreId;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a CM store object
 * with it's properties but not references.
 * 
 *
 */
class StoreObjectWithProperties extends StoreObject
{
    private static final Log log = LogFactory.getLog(StoreObjectWithProperties.class);

    // /////////////////////////////////////////////
    // Instance Fields
    // /////////////////////////////////////////////

    private boolean mutable;

    private final HashMap<ICMProperty, Object> map;

    // /////////////////////////////////////////////
    // Methods
    // /////////////////////////////////////////////

    /**
     * Constructor
     * 
     * @param storeID
     * @param version
     */
    public StoreObjectWithProperties(InternalStoreId storeID,
                                     int version)
    {
        super(storeID,
              version);

        map = new HashMap<ICMProperty, Object>();
        mutable = true;
    }

    /**
     * Copy Constructor
     * 
     * @param otherObject
     */
    public StoreObjectWithProperties(StoreObjectWithProperties otherObject)
    {
        this(otherObject, true);
    }

    /**
     * Copy Constructor
     * 
     * @param otherObject
     * @param mutable
     */
    public StoreObjectWithProperties(StoreObjectWithProperties otherObject,
                                     boolean mutable)
    {
        super(otherObject.getStoreID(),
              otherObject.getVersion());
        // Shallow copy: the new map shares value objects, including buffered reader providers,
        // with the source.
        map = new HashMap<ICMProperty, Object>(otherObject.map);
        this.mutable = mutable;
    }

    /**
     * Get the property set
     * 
     * @return properties
     */
    public Set<ICMProperty> properties()
    {
        // Returns the live key set of the backing map, so later puts show through it.
        return map.keySet();
    }

    /**
     * Get the property value
     * 
     * @param prop
     * @return value
     */
    public Object get(ICMProperty prop)
    {
        // A Reader passed to put() is kept as a ByteArrayReaderProvider, so each get() hands out a
        // fresh Reader over the buffered content and callers never share one stream position.
        Object value = map.get(prop);

        // support multiple readers
        if (value instanceof ByteArrayReaderProvider)
        {
            ByteArrayReaderProvider reader = (ByteArrayReaderProvider) value;
            value = reader.getReader();
        }

        return value;
    }

    /**
     * Store the property value
     * 
     * @param prop
     * @param value
     * @throws CMException
     */
    public void put(ICMProperty prop,
                    Object value) throws CMException
    {
        if (!mutable)
        {
            throw new UnsupportedOperationException();
        }

        // Runs before anything is stored, so a mismatched STOREID or VERSION leaves the map
        // unchanged.
        checkLegalPropValue(prop, value);

        Object cachedValue = value;

        // buffer reader content so it can be read more than once
        if (value instanceof Reader)
        {
            try
            {
                Reader reader = (Reader) value;
                // The whole Reader is read into the provider here, so the caller's Reader is
                // consumed by put() and an IOException during buffering surfaces as a CMException.
                cachedValue = new ByteArrayReaderProvider(reader);
            }
            catch (IOException e)
            {
                throw new CMException(e);
            }
        }

        if(log.isDebugEnabled())
        {
            // Logs the value as passed in, not the buffered copy, so a Reader shows as its
            // toString() and its content is not read again.
            log.debug("put(" + prop.toString() + "," + value + ")");
        }

        // store the property
        map.put(prop,
                cachedValue);
    }

    /**
     * Check for illegal property values
     * 
     * @param prop
     * @param value
     */
    private void checkLegalPropValue(ICMProperty prop,
                                     Object value)
    {
        if (prop.equals(CMProperty.STOREID))
        {
            // Compares by building an InternalStoreId from the value's string form, so a null
            // value fails with a NullPointerException rather than the mismatch error.
            InternalStoreId otherStoreID = new InternalStoreId(value.toString());
            if (!this.getStoreID().equals(otherStoreID))
            {
                throw new IllegalStateException(this.getStoreID() + "!=" + otherStoreID);
            }
        }
        else if (prop.equals(CMProperty.VERSION))
        {
            // The value must be an Integer equal to this object's version; any other type fails
            // with a ClassCastException.
            if (this.getVersion() != ((Integer) value).intValue())
            {
                throw new IllegalStateException(this.getVersion() + "!=" + value);
            }
        }
    }

    /**
     * Has the property
     * 
     * @param prop
     * @return has property
     */
    public boolean hasProperty(ICMProperty prop)
    {
        return map.containsKey(prop);
    }

    public boolean isMutable()
    {
        return mutable;
    }

    /**
     * One-way switch; nothing shown sets mutable back to true, so later put() calls throw
     * UnsupportedOperationException.
     */
    public void immutable()
    {
        mutable = false;
    }
}
