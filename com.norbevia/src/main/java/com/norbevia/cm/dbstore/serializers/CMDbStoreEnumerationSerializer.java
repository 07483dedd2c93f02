/*
 * Stores an enumeration property value as the short ID that the given property assigns to its
 * text, and rebuilds the text from that ID on read.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;

/* 
 * This class stores enumeration values as their numeric IDs.
 */
public class CMDbStoreEnumerationSerializer implements CMDbStoreDataSerializer
{
  public CMDbStoreEnumerationSerializer(CMDbProperty property)
  {
    property_=property;
  }
  public Object serialize(Object input) throws CMException
  { 
    if (input!=null)
    {
      // getEnumID returning -1 means the text is not a value of this enumeration, so null is
      // stored.
      short enumID=property_.getEnumID(input.toString());
      if (enumID!=-1)
        return new Short(enumID);
    }
    return null;
  }
  public Object deserialize(Object input)
  {
    if (input==null)
      return null;
    // The stored value must be a Short.
    return new CMDbStoreString(property_.getEnumValue(((Short)input).shortValue()));
  }

  public boolean lobIsNull(Object input)
  {
    return   input==null;
  }
  private CMDbProperty property_;
}
