package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.server.CMException;

/* 
 * This class can be used to serialize CMObjectReferences 
 */

public class CMDbStoreIDBasedBaseClassArrayEntrySerializer implements CMDbStoreDataSerializer
{
  public CMDbStoreIDBasedBaseClassArrayEntrySerializer()
  {
  }
  /**
   * Only an exact CMDbStoreObjectReference is accepted, not a subclass; it is stored as its object
   * ID.
   */
  public final Object serialize(Object input) throws CMException
  {
    if( input == null) { return null; } 
    Integer objectID = null;
    if( input.getClass() == CMDbStoreObjectReference.class ) 
    {
      // a CMObjectReference is saved by its object ID
      CMDbStoreObjectReference ref = (CMDbStoreObjectReference)input;

      // Throws IllegalStateException if the reference is unresolved (ID -1).
      objectID = CMDbStoreIDBasedBaseClassArraySingletonSerializer.serializeEntry(ref);
      return objectID;
    }
    // should never get here 
    throw new IllegalStateException("Argument has invalid type to CMDbStoreIDBaseBaseClassArrayEntrySerializer.serialize: " + 
                                    input.getClass().getName());
  }
  public Object deserialize(Object input)
  {
    if (input==null)
      return null;

    // should get Integer
    if (input instanceof Integer)
    {
      // The ID is passed on as is; the caller turns it back into a reference later.
      int objectID = ((Integer)input).intValue();

      // return the object ID for post-deserialization
      return new Integer(objectID);
    } 

    // should never get here 
    throw new IllegalStateException("Argument has invalid type to CMDbStoreIDBasedBaseClassArrayEntrySerializer.deserialize:" 
                                     + input.getClass().getName());
  }
  public boolean lobIsNull(Object input)
  {
    // Examines the string form, so an Integer is never seen as null here.
    return input==null || input.toString().length() == 0;
  }
}
