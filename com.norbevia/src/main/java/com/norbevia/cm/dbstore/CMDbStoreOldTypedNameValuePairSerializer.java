/*
 * Converts a typed name/value pair to and from a three-element record, storing the name and the
 * type as short enum IDs looked up through the CMDbProperty passed to the constructor. serialize
 * checks both strings and maps them to IDs, and deserialize maps the stored IDs back to strings to
 * build a CMDbStoreTypedNameValuePair.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.CMException;

class CMDbStoreOldTypedNameValuePairSerializer implements CMDbStoreDataSerializer
{

  private CMDbProperty property_;

  public CMDbStoreOldTypedNameValuePairSerializer(CMDbProperty prop)
  {
    property_ = prop;
  }

  public final Object serialize(Object obj)
  throws CMException
  {
    CMTypedNameValuePair nvp = (CMTypedNameValuePair) obj;
    String name = nvp.getName();
    String type = nvp.getTypeName();
    if ((name == null) || (type == null))
    {
      throw new IllegalStateException ("Name and type cannot be null " +
        "for TypedNameValuePair");
    }

    // Name must be an enumerated value
    short nameEnumId = property_.getNameEnumID(name);
    // An ID of -1 means the name has no enum entry, so it is reported as a bad property value
    // instead of being stored.
    if (nameEnumId == -1)
    {
      throw new CMException("cmBadPropValue",new CMException.Parm[] 
        { new CMException.Parm("Value", (Object) name) });
    }

    short typeEnumId = property_.getTypeEnumID(type);
    if (typeEnumId == -1)
    {
      throw new CMException("cmBadPropValue",new CMException.Parm[] 
        { new CMException.Parm("Value", (Object) type) });
    }

    // Record layout is name ID at index 0, value at 1 and type ID at 2; deserialize reads the same
    // positions, so both must change together.
    Object[] rec = new Object[3];
    rec[0] = new Short(nameEnumId);
    rec[1] = nvp.getValue();
    rec[2] = new Short(typeEnumId);
    return rec;
  }

  public final Object deserialize(Object data)
  {
    Object[] rec = (Object[]) data;
    short nameEnumId = ((Short) rec[0]).shortValue();
    short typeEnumId = ((Short) rec[2]).shortValue();
    // The value slot is cast to String, so index 1 must hold a string or null.
    String value = (String) rec[1];
    String name = property_.getNameEnumString(nameEnumId);
    String type = property_.getTypeEnumString(typeEnumId);
    return new CMDbStoreTypedNameValuePair(name, value, type);
  }

  public boolean lobIsNull(Object obj)
  {
     CMTypedNameValuePair nvp = (CMTypedNameValuePair) obj;
     // An empty string value counts as a null LOB.
     return nvp.getValue().length() == 0;
  }


}
