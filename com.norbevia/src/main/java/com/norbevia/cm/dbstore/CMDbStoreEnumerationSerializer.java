/*
 * Maps enumeration values to and from short IDs through the property's lookups: serialize stores
 * the ID found for the input's text, and deserialize wraps the value looked up for a stored ID in
 * a CMDbStoreString.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

/**
 * Serializes enumeration values
 * <p>
 */
class CMDbStoreEnumerationSerializer implements CMDbStoreDataSerializer
{
    private CMDbProperty property_;

    public CMDbStoreEnumerationSerializer(CMDbProperty property)
    {
        property_ = property;
    }

    public Object serialize(Object input) throws CMException
    {
        short enumID;
        // An ID of -1 is treated as no match and stored as null, like null input.
        if (input != null && (enumID = property_.getEnumID(input.toString())) != -1)
            return new Short(enumID);
        return null; 
    }

    public Object deserialize(Object input)
    {
        if (input == null)
            return null;
        // The input must be a Short, as produced by serialize.
        return new CMDbStoreString(property_.getEnumValue(((Short)input).shortValue()));
    }

    public boolean lobIsNull(Object input)
    {
        return input == null ? true : false;
    }
}
