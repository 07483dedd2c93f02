/*
 * Writes policy data as given; on reading, turns an input stream into a byte array and returns any
 * other value untouched.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.InputStream;

public class CMDbStorePoliciesSerializer implements CMDbStoreDataSerializer 
{
    public Object serialize(Object value) throws CMException
    {         
        return value;
    }

    public Object deserialize(Object value)
    {
        if(value == null)
            return null;
        if(value instanceof java.io.InputStream)
        {
            try
            {
                // Any exception while reading the stream makes the whole value null.
                return CMStreamUtils.readInputStreamIntoByteArray((java.io.InputStream)value);
            }
            catch(Exception e)
            {
                return null;
            }
        }
        
        return value;
    }

    public boolean lobIsNull(Object value)
    {
        return (value == null);
    }
}
