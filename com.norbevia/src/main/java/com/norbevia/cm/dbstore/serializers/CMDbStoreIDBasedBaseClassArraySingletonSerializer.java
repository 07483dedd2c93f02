package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;

/* 
 * This class can be used to serialize CMBaseClassArrays / CMObjectReferences 
 */

public class CMDbStoreIDBasedBaseClassArraySingletonSerializer implements CMDbStoreDataSerializer
{
  /**
   * Maps a resolved reference to its object ID; an ID of -1 marks an unresolved reference and is
   * rejected.
   */
  static final Integer serializeEntry(CMDbStoreObjectReference reference)
  {
    int objectID = reference.getObjectID();
    //
    //  All references are expected to have real IDs; an unresolved one is an error
    //
    if (objectID == -1)
    {
      //  The caller must make sure only resolved reference objects are
      //  passed in to the store (i.e. exclude the unresolved ones)
      //
      throw new IllegalStateException("Invalid data passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: unresolved reference");
    } else{
      return new Integer(objectID);
    } 
  }

  /**
   * Returns null when the ID is -1, the class is null, or the object class is _DELETEDOBJECT.
   */
  public static final CMObjectReference postDeserializeEntry(int objectID, CMObjectClass objectClass, 
                                                             String searchPath, String storeID, String securityReference)
  {
    CMDbStoreObjectReference ref  = null;

    // if the ID was -1, no reference was stored - make a NULL one
    //
    if (objectID != -1)
    {
      // if the class is missing or the object was deleted, this is a NULL reference
      //
      if (objectClass != null && objectClass != CMObjectClass._DELETEDOBJECT)
      {
        // Prefer search paths to security references
        //
        if (securityReference == null)
        {
          ref  = new CMDbStoreObjectReference(objectID, objectClass, searchPath, false, false);
        }
        else
        {
          ref  = new CMDbStoreObjectReference(objectID, objectClass, searchPath, securityReference);
        }

        if (storeID != null) 
        {
          ref.setStoreID(storeID);
        }
      }
    } 
    return ref;
  }
  /**
   * Stores a single reference as its object ID; an Integer is taken as an ID that is already
   * stored and passed through.
   */
  public final Object serialize(Object input) throws CMException
  {
   
    if(input == null) 
    {
      //  We never expect to see null values in non-nullable references
      throw new IllegalStateException("Invalid reference passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: null");
    }

    if (input.getClass() == Integer.class)
    {
      return input;
    }

    CMDbStoreObjectReference  reference = null;

    // The array must hold exactly one reference; none or more than one throws
    // IllegalStateException.
    if (input instanceof CMBaseClassArray)
    {
      //  we should get a CMBaseClassArray - it should have one reference
      CMBaseClassArray references = (CMBaseClassArray)input;

      //  an empty array is not allowed
      if (references.getSize() == 0)
      {
        //  We never expect to see null values in non-nullable references
        throw new IllegalStateException("Invalid reference passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: null");
      }
     else
     if(   references.getSize() > 1)
      {
        //  Only a single reference is allowed
        throw new IllegalStateException("Invalid number of references in the baseClassArray");
      }

      reference = (CMDbStoreObjectReference)references.getReference(0);

      if (reference == null)
      {
        //  We never expect to see null values in non-nullable references
        throw new IllegalStateException("Invalid reference passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize: null");
      }
    } 
    else 
    if (input instanceof CMObjectReference)
    {
      reference = (CMDbStoreObjectReference)input;
    }
    else 
    {
      // should never get here 
      throw new IllegalStateException("Invalid data type passed to CMDbStoreIDBasedBaseClassArraySingletonSerializer.serialize:" + 
                                      input.getClass().getName());
    }

    return serializeEntry(reference);
  }
  /**
   * The stored value must be an Integer object ID; the reference is rebuilt from the object's
   * cached properties.
   */
  public final Object deserialize(Object input)
  {
    if (input==null)
      return null;

    // should get Integer
    int objectID = ((Integer)input).intValue();

    CMObjectReference  ref = null;

    try
    {
      String searchPath        = null;
      String storeID           = null;
      CMObjectClass     objectClass       = null;
      String                       securityReference = null;

      //
      //  Now get the properties: object class, search path, store ID, security reference
      //
      int[] properties;
      // The order of the property IDs matches how the values are read below: class, search path,
      // store ID, security reference.
      properties = new int[4];
      properties[0] = 4;
      properties[1] = 1;
      properties[2] = 2;
      properties[3] = 3;

      try
      {
        Object[] values = CMLockManager.getObjectCachedPropertiesInsideLockMutex(objectID, properties);
        // Returns null when no cached properties are available for the object.
        if (values == null)
        {
          return null;
        }

        objectClass 	= (CMObjectClass)values[0];  
        searchPath 		= (String)values[1];
        storeID 		    = (String)values[2];
        securityReference =(String)values[3];
      } 
      catch (Exception dontcare)
      { 
        // Setting -1 makes postDeserializeEntry return null, so a failed lookup is read as no
        // reference.
        objectID = -1; //  Some kind of issue with the object
      }


      ref = postDeserializeEntry(objectID, objectClass, searchPath, storeID, securityReference);
    } 
    catch (Exception e)
    {
      // ref remains null
    }

    // Any failure or a deleted object yields null rather than an empty array.
    if (ref == null) // if no reference or reference is no longer valid (e.g. deleted)
    {
      return null;
    }

    //  rebuild a 1 member CMBaseClassArray
    //
    CMBaseClassArray array = new CMDbStoreBaseClassArray();
    array.add(ref);
    return array;
  }
  public boolean lobIsNull(Object input)
  {
    // Covers both a plain ArrayList and a CMBaseClassArray, treating an empty one as null.
    return  input == null ||
            (
             input.getClass()==ArrayList.class &&
             ((ArrayList)input).size() == 0
            ) ||
            (
             input instanceof CMBaseClassArray &&
             ((CMBaseClassArray)input).getSize() == 0
            );
  }
}
