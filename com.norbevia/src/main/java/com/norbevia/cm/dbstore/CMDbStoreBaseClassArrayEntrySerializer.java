/*
 * Converts single entries of a base-class array to and from stored strings. serialize turns an
 * object reference, a plain String or a CMString into its string form. deserialize wraps a stored
 * String in a new CMDbStoreObjectReference, so the entry comes back as a reference whatever type
 * it had before.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.CMException;

class CMDbStoreBaseClassArrayEntrySerializer implements CMDbStoreDataSerializer
{
    public final Object serialize(Object arrayEntry) throws CMException
    {
        if ( arrayEntry == null )
        {
            return null;
        }

        // String must match the class exactly, while the other two types also accept subclasses;
        // any other type, such as an Integer, reaches the exception below.
        if (   arrayEntry instanceof CMDbStoreObjectReference
            || arrayEntry.getClass() == String.class
            || arrayEntry instanceof CMString )
        {
            // The entry is stored in its string form.
            return arrayEntry.toString();
        }

        throw new IllegalStateException(
            "Argument has invalid type to CMDbStoreBaseClassArrayEntrySerializer.serialize: " +
            arrayEntry.getClass().getName() );
    }

    public Object deserialize(Object entryStringValue)
    {
        if (entryStringValue == null) {
            return null;
        }

        if (entryStringValue.getClass() != String.class) {
            throw new IllegalStateException(
                "Argument has invalid type to " +
                "CMDbStoreBaseClassArrayEntrySerializer.serialize: " +
                entryStringValue.getClass().getName());
        }

        return new CMDbStoreObjectReference(entryStringValue.toString());
    }

    public boolean lobIsNull(Object lobValue)
    {
        // A stored value counts as null when it is absent or when its string form has length zero.
        return lobValue == null
               || lobValue.toString().length() == 0;
    }
}
