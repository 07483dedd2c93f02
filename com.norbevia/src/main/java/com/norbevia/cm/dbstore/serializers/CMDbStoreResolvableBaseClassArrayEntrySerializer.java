/*
 * Converts entries of a base-class reference array to and from their stored form. A plain object
 * reference is stored as its integer object ID alone. A security reference, or a search path given
 * as a String or CMString, is stored as a two-element array of the ID and a path string.
 * Deserialize tells the two forms apart by the stored type, and static helpers of
 * CMDbStoreResolvedBaseClassArraySingletonSerializer resolve IDs and paths.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.CMException;

public class CMDbStoreResolvableBaseClassArrayEntrySerializer
    implements CMDbStoreDataSerializer
{
   /**
    * Turn an object reference into its object ID, or a security
    * reference into its object ID together with its normalized
    * search path.
    */
    public final Object serialize(Object value)
        throws CMException
    {
        if (value == null)
        {
           return null;
        }
        Object normalizedRef = null;
        boolean isSecurityReference = false;
        Integer id = null;
                    
        // The exact class is compared, so a subclass of CMDbStoreObjectReference skips this branch
        // and reaches the type error below.
        if (value.getClass() == CMDbStoreObjectReference.class)
        {
            CMDbStoreObjectReference ref = (CMDbStoreObjectReference)value;
            if (ref.isSecurityReference())
            {
                    isSecurityReference = true;
                    StringBuffer searchPath = new StringBuffer();
                    // The helper returns the ID and fills searchPath with the normalized path.
                    id =
                      CMDbStoreResolvedBaseClassArraySingletonSerializer.
                        serializeEntry(ref, searchPath);
                    if (ref.getSecurityReference() != null)
                    {
                        value = ref.getSecurityReference();
                    }
                    normalizedRef = searchPath;
            }
            else
            {
                id =
                    CMDbStoreResolvedBaseClassArraySingletonSerializer.
                        serializeEntry(ref, null);
            }
        }
        else if (value.getClass() == String.class ||
                 value instanceof CMString)
            {
                    isSecurityReference = true;
                    StringBuffer searchPath = new StringBuffer();
                    id =
                      CMDbStoreResolvedBaseClassArraySingletonSerializer.
                        serializeSecurityEntry(value.toString(), searchPath);
                    normalizedRef = searchPath;
            }
        else
        {
            throw new IllegalStateException
                ("Argument has invalid type to CMDbStoreResolvedBaseClassArrayEntrySerializer.serialize: " +
                 value.getClass().getName());
        }

        if (isSecurityReference)
        {
            // The stored path falls back in this order: the normalized search path if it is
            // non-empty, else the reference's security reference, else the toString of the
            // original value.
            if (normalizedRef != null && ((StringBuffer)normalizedRef).length() > 0)
            {
                value = normalizedRef;
            }
            
            return new Object[] { id, value.toString() };
        }
        else
        {
            return id;
        }
    }

    public Object deserialize(Object value)
    {
        if (value == null)
        {
            return null;
        }

        // A bare Integer is the form written for a reference that is not a security reference.
        if (value instanceof Integer)
        {
            return
              CMDbStoreResolvedBaseClassArraySingletonSerializer.
                deserializeEntry(((Integer)value).intValue());
        }
        else if(value instanceof Object[] && ((Object[])value).length == 2)
        {
            Object id = ((Object[])value)[0];
            Object path = ((Object[])value)[1];
            // An array with a null path but an Integer ID is treated like a plain ID entry.
            if(path == null && id != null && id instanceof Integer)
            {
                return CMDbStoreResolvedBaseClassArraySingletonSerializer.
                    deserializeEntry(((Integer)id).intValue());
            }
            if(id != null && id.getClass() != Integer.class && path.getClass() != String.class)
            {
                throw new IllegalStateException
                    ("Argument has invalid type to CMDbStoreResolvedBaseClassArrayEntrySerializer.deserialize:" + 
                     value.getClass().getName());
            }
            // A null ID becomes -1, which gives a reference known only by its path.
            int objID = -1;
            if(id != null)
                objID=((Integer)id).intValue();
            
            return
                new CMDbStoreObjectReference(objID, null, null, path.toString());
        }
        throw new IllegalStateException
            ("Argument has invalid type to CMDbStoreResolvedBaseClassArrayEntrySerializer.deserialize:" + 
             value.getClass().getName());
    }

    public boolean lobIsNull(Object value)
    {
        // A null entry, or one whose string form is empty, counts as a null LOB.
        return (value == null) || (value.toString().length() == 0);
    }
}
