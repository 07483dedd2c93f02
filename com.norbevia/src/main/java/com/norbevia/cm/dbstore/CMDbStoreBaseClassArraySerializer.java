/*
 * Stores a whole base-class array in one string column. serialize hands a non-empty
 * CMArrayPropertyValue to CMDbStoreStringArraySerializer. deserialize reads the stored text from a
 * String or a Reader and rebuilds a CMDbStoreBaseClassArray whose items are
 * CMDbStoreObjectReference instances. Empty arrays and empty text both map to null, so an empty
 * array and an absent one are stored alike.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

class CMDbStoreBaseClassArraySerializer implements CMDbStoreDataSerializer
{
    public final Object serialize(Object arrayValue) throws CMException
    {
        CMArrayPropertyValue   value = (CMArrayPropertyValue)arrayValue;

        // Casting null succeeds in Java, and the short-circuit means getSize is only called on a
        // non-null value.
        if ( arrayValue == null || value.getSize() == 0 )
            return null;

        return CMDbStoreStringArraySerializer.serialize( value );
    }

    public final Object deserialize(Object strVal)
    {
        if ( strVal == null )
            return null;

        String str = null;
        // A column value delivered as a Reader is read into a string; any other object uses its
        // toString form.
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

        CMArrayPropertyValue arrayValue = new CMDbStoreBaseClassArray();
        // The parsed items are added to arrayValue as CMDbStoreObjectReference instances, so the
        // entries come back as references.
        CMDbStoreStringArraySerializer.deserialize( str,
                                                    arrayValue,
                                                    CMDbStoreObjectReference.class );
        return arrayValue;
    }

    public boolean lobIsNull(Object strVal)
    {
        CMArrayPropertyValue   value = (CMArrayPropertyValue)strVal;

        return strVal == null || value.getSize() == 0;
    }
}
