/*
 * Handles one element of a reference array: writing keeps only the object ID, through the
 * singleton serializer's serializeEntry, and reading passes an Integer ID through. Any other input
 * type throws IllegalStateException.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.server.CMException;

// Stores a single entry of a reference array by its object ID.

class CMDbStoreIDBasedBaseClassArrayEntrySerializer implements CMDbStoreDataSerializer
{
    public final Object serialize(Object value) throws CMException
    {
        if (value == null) return null;
        Integer result = null;
        // An exact class match is required, so subclasses of CMDbStoreObjectReference are
        // rejected.
        if (value.getClass() == CMDbStoreObjectReference.class)
        {
            CMDbStoreObjectReference r = (CMDbStoreObjectReference)value;
            
            // serializeEntry throws when the ID is -1, so unresolved references never reach the
            // column.
            result = CMDbStoreIDBasedBaseClassArraySingletonSerializer.serializeEntry(r);
        }
        else
        {
            throw new IllegalStateException("Argument has invalid type to CMDbStoreIDBaseBaseClassArrayEntrySerializer.serialize: " + value.getClass().getName());
        }
        return result;
    }


    public Object deserialize(Object value)
    {
        if (value == null) return null;
        if (value instanceof Integer)
        {
            // The result is a new Integer with the same value. The ID is not turned back into a
            // reference here.
            int intValue = (Integer)value;
            return new Integer(intValue);
        }
        else
        {
            throw new IllegalStateException("Argument has invalid type to CMDbStoreIDBasedBaseClassArrayEntrySerializer.deserialize:" + value.getClass().getName());
        }
    }

    public boolean lobIsNull(Object value)
    {
        // Any value whose string form is empty also counts as null.
        return (value == null) || (value.toString().length() == 0);
    }
}
