package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

import java.io.Reader;

/* 
 * This class should be used to serialize anything represented as a string.
 */
public class CMDbStoreLongStringSerializer implements CMDbStoreDataSerializer
{
  /**
   * An empty String is stored as null; other types are passed through unchanged.
   */
  public Object serialize(Object input) throws CMException
  { 
    if (input==null)
      return null;
    // truncate zero-length strings returning null for no input.
    if( input.getClass() == java.lang.String.class)
    {
      String value = input.toString();
      if( value.length() == 0)
       return null;
      return (Object)value;
    } else {
     return input;
   }
  }
  public Object deserialize(Object input)
  {
    if (input==null)
      return null;
    String  value=null;
    // A Reader is returned as is, so callers may get either a Reader or a CMDbStoreString.
    if(input instanceof Reader)
    {
      // Just return the reader as is
      return input;
    }
    else
    {
      value = input.toString();
    }    
    if (value == null)
    {
      return null;
    }
    
    return new CMDbStoreString(value);
  }
  public boolean lobIsNull(Object input)
  {
    // Matches serialize: an empty String is stored as null, so it counts as null here too.
    return input == null ||
           input.getClass() == java.lang.String.class && ((String)input).length() == 0;
  }
}
