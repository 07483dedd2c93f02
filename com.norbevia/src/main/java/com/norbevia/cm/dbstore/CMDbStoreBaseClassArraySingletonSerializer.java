/*
 * Stores a base-class array as a single reference string. serialize keeps only the first entry,
 * and deserialize wraps the whole stored text as the sole CMDbStoreObjectReference of a new
 * CMDbStoreBaseClassArray, so a round trip yields at most one item.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

class CMDbStoreBaseClassArraySingletonSerializer implements CMDbStoreDataSerializer
{
    public final Object serialize(Object value) throws CMException
    {
        if ( value == null )
        {
            return null;
        }

        // Integer and String values pass through unchanged instead of being read as arrays.
        if ( value.getClass() == Integer.class || value.getClass() == String.class )
        {
            return value;
        }

        String entry = null;
        // Only an exact ArrayList is matched here; its first element must be a String or the cast
        // throws ClassCastException, and an empty list leaves entry null.
        if ( value.getClass() == ArrayList.class )
        {
            ArrayList arrayValue = (ArrayList)value;
            if ( arrayValue.size() > 0 )
            {
                entry = (String)arrayValue.get( 0 );
            }
        }
        else
        {
            // assume it is a CMBaseClassArray or CMDbStoreBaseClassArray
            CMArrayPropertyValue arrayValue = (CMArrayPropertyValue)value;
            if ( arrayValue.getSize() > 0 )
            {
                // Only the first item's string form is kept: an array holding references A and B
                // stores the string of A alone.
                entry = arrayValue.getItem(0).toString();
            }
        }
        return entry;
    }

    public final Object deserialize(Object strVal)
    {
        if ( strVal == null )
            return null;

        String str = null;
        if ( strVal instanceof Reader )
        {
            try{
                str = CMStreamUtils.readReaderIntoString((Reader)strVal);
            } catch (IOException e){}
        }
        else
        {
            str = strVal.toString();
        }

        if ( str == null || str.length() == 0 )
        {
            return null;
        }

        CMDbStoreBaseClassArray arrayValue = new CMDbStoreBaseClassArray();
        // The text is not split, so the whole string becomes one reference.
        arrayValue.add( new CMDbStoreObjectReference(str) );

        return arrayValue;
    }

    public boolean lobIsNull(Object strVal)
    {
        return ( strVal == null ) ||
               ( ( strVal.getClass() == ArrayList.class ) &&
                 ( ( (ArrayList)strVal ).size() == 0  ) ) ||
               ( ( strVal instanceof CMBaseClassArray ) &&
                 ( ( (CMBaseClassArray)strVal ).getSize() == 0 ) );
    }
}
