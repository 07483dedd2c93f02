/*
 * Stores an object class as its numeric ID in a Short and, on read, looks the class up again by
 * that ID in the factory's class list.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;

class CMDbStoreObjectClassSerializer implements CMDbStoreDataSerializer
{
  public Object serialize(Object input)
      throws CMException
  {
    if (input == null) return null;

    CMObjectClass objectClass = null;
    // A string is taken as a class name; a name that is not found is stored as null.
    if (input.getClass() == String.class)
    {
      String enumValue = (String) input;

      objectClass = CMDbStoreFactory.objectClasses_.getClassByName(enumValue);

      if (objectClass == null) return null;
    }
    else
    {
      objectClass = (CMDbObjectClass) input;
    }

    return new Short((short)objectClass.getID());
  }

  public Object deserialize(Object input)
  {
    if (input == null)
      return null;

    int classID;
    // A Short is read directly; any other type is cast to Integer.
    if (input.getClass() == Short.class)
    {
      classID = ((Short)input).shortValue();
    }
    else
    {
      classID = ((Integer)input).intValue();
    }

    return CMDbStoreFactory.objectClasses_.getClassByID(classID);
  }

  public boolean lobIsNull(Object input)
  {
    return (input == null);
  }
}
