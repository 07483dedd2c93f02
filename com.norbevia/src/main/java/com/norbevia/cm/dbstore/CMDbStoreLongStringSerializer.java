package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

import java.io.Reader;

/**
 * This class is responsible for serializing and deserializing long/text strings to and from the database
 */
class CMDbStoreLongStringSerializer implements CMDbStoreDataSerializer
{
    /**
    * Serialize a value. This normalizes it for use with the
    * database.
    * @param input the value to serialize
    * @exception CMException thrown if the value is invalid
    * @return the serialized value
    */
    public Object serialize(Object input) throws CMException
    {
        if (input == null)
            return null;
        if (input.getClass() == String.class)
        {
            String value = input.toString();
            // An empty string is stored as null, consistent with lobIsNull.
            return value.length() == 0  ?  null : value;
        }
        
        return input;
    }

    /**
    * Deserializes a value taken from the database. This returns an object
    * with the appropriate display form.
    * @param input the value taken from the db
    * @return the deserialized value.
    */
    public Object deserialize(Object input)
    {
        if (input == null)
            return null;
           
        String value = null;
            
        // A Reader is passed through unread so a long value can be streamed by the caller.
        if (input instanceof Reader)
            return input;
        value = input.toString();
        if (value == null)
            return null;
        
        return new CMDbStoreString( value );
    }

    /**
    * Returns a flag as to whether the given input is essentially a null LOB value or not.
    * Long strings will treat blank strings as null, other serializers will regard this as non-null
    *
    * @param input The object to check
    * @return  true if the object represents a null LOB value
    */
    public boolean lobIsNull(Object input)
    {
        // Empty strings count as null here, unlike the other serializers, matching serialize
        // turning them into null.
        return input == null  ||  input.getClass() == String.class && ((String) input).length() == 0;
    }
}
