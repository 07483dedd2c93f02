/*
 * Writes a reference array of at most one reference, or a single reference, as that reference's
 * object ID; an Integer passes through unchanged. Reading uses the stored ID to fetch the object's
 * cached class, search path, store ID and security reference from the lock manager, then builds a
 * reference through postDeserializeEntry. The result is a one-element array, or null when the
 * object is not cached or any step fails. The entry serializer reuses serializeEntry for single
 * array elements.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;

// Stores a reference array holding at most one reference as the object ID of that
// reference, in a single valued column.

class CMDbStoreIDBasedBaseClassArraySingletonSerializer implements CMDbStoreDataSerializer
{
    /**
     * An ID of -1 marks an unresolved reference and is rejected. Otherwise the ID is boxed, for
     * example 42 becomes Integer 42.
     */
    static final Integer serializeEntry(CMDbStoreObjectReference objectReference)
    {
        Integer result;
        int id = objectReference.getObjectID();
        
        if(id == -1)
        {
            throw new IllegalStateException("Invalid data passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: unresolved reference");
        }
        else
        {
            result = new Integer(id);
        }
        return result;
    }
    
    /**
     * Returns null for ID -1, a null class or the deleted-object class. The constructor used
     * depends on whether a security reference exists, and the store ID is set only when present.
     */
    public static final CMObjectReference postDeserializeEntry(int id, CMObjectClass cls, String searchPath, String storeId, String securityRef)
    {
        CMDbStoreObjectReference result = null;
        if(id != -1 )
        {
            if (cls == null || cls == CMObjectClass._DELETEDOBJECT){
                return null;
            }
            if( securityRef == null )
                result = new CMDbStoreObjectReference(id, cls, searchPath, false, false);
            else
                result = new CMDbStoreObjectReference( id, cls, searchPath, securityRef );
            if( storeId != null )
                result.setStoreID(storeId);
        }
        return result;
    }

    public final Object serialize(Object value) throws CMException
    {
        // Unlike deserialize, a null input is an error here, not a null result.
        if (value == null){
            throw new IllegalStateException("Invalid reference passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: null");
        }
        // An ID that is already an Integer is written as is.
        if (value.getClass() == Integer.class)
        {
            return value;
        }
        CMDbStoreObjectReference objectReference = null;
        if(value instanceof CMBaseClassArray)
        {
            
            CMBaseClassArray references= (CMBaseClassArray)value;
            // Exactly one reference is allowed: an empty array and an array with two or more
            // entries both throw.
            if (references.getSize() == 0){
            	throw new IllegalStateException("Invalid reference passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: null");
            }else if (references.getSize() > 1){
                throw new IllegalStateException("Invalid number of references in the baseClassArray");
            }
            // The element must be a CMDbStoreObjectReference. Any other CMObjectReference
            // implementation causes a ClassCastException.
            objectReference = (CMDbStoreObjectReference)references.getReference(0);
            if (objectReference == null){
                throw new IllegalStateException("Invalid reference passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: null");
            }
        }
        else {
            if(value instanceof CMObjectReference)
            {
                // This branch applies the same CMDbStoreObjectReference cast to a lone reference.
                objectReference = (CMDbStoreObjectReference)value;
            }
            else {
                throw new IllegalStateException("Invalid data type passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize:" + value.getClass().getName());
            }
        }
        return serializeEntry(objectReference);
    }

    public final Object deserialize(Object value)
    {
        if (value == null) return null;

        // This cast sits outside the try blocks, so a stored value that is not an Integer throws
        // ClassCastException to the caller.
        int id = (Integer)value;
        CMObjectReference ref = null;
        try
        {
            String searchPath = null;
            String storeId = null;
            CMObjectClass cls = null;
            String securityRef = null;
            
            // Cached class, search path, store ID and security reference of the object.
            int[] props=
            {
                4,
                1,
                2,
                3
            };
            try
            {
                Object [] propValues = CMLockManager.getObjectCachedPropertiesInsideLockMutex(id, props);
                
                // When the object is not cached, null is returned with no reference built.
                if(propValues == null)
                {
                    /* Object is not in the cache */
                    return null;
                }
                cls= (CMObjectClass) propValues[0];
                
                searchPath = (String) propValues[1];
                storeId = (String) propValues[2];
                securityRef = (String) propValues[3];
            }
            catch (Exception e)
            {
                // Mark the reference as unresolved; postDeserializeEntry then yields no reference.
                id = -1;
            }
            // After a lookup failure this runs with ID -1 and a null class, and so yields null.
            ref = postDeserializeEntry(id, cls, searchPath, storeId, securityRef);
        }
        catch (Exception e)
        {
            // The exception is not propagated; no reference is returned.
        }
        if (ref == null)
            return null;
        
        // The single reference is wrapped in a new array, which matches the one-reference rule
        // that serialize enforces.
        CMBaseClassArray array = new CMDbStoreBaseClassArray();
        array.add(ref);
        return array;
    }

    public boolean lobIsNull(Object value)
    {
        // Null, an empty ArrayList and an empty base class array are all treated as a null column.
        return  (value == null) || ((value.getClass() == ArrayList.class) && (((ArrayList)value).size() == 0)) ||
                (value instanceof CMBaseClassArray && ((CMBaseClassArray)value).getSize() == 0);
    }
}
