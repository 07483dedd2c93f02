/*
 * Converts one localized string entry to and from a four-element array. The array holds the
 * locale's internal ID, the text, the default flag and, only when the entry is the default for a
 * mapped locale, the mapped locale ID. Plain String values pass through as text on write and come
 * back as a string value on read.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.server.CMException;

public class CMDbStoreMultiLingualStringEntrySerializer implements CMDbStoreDataSerializer
{
  public Object serialize(Object input) throws CMException
  { 
    Object[] output = null;
    // The input must be non-null, since its class is read before anything else.
    if (input.getClass() == java.lang.String.class)
      return input.toString();
    else
    {
      CMDbStoreLocalizedString mString=(CMDbStoreLocalizedString)input;
      CMDbStoreStringLocale mStrLocale=(CMDbStoreStringLocale)mString.getLocale();
      output = new Object[]
        {
                        new Short(mStrLocale.getInternalID()),
                        mString.getValue(),
                        (mString.isDefault() ? Boolean.TRUE : Boolean.FALSE),
                        (mString.isDefaultForMappedLocale() ? new Short(mStrLocale.getMappedID()) : null)
        };
    }
    return output;
  }
  public Object deserialize(Object input)
  {
    if (input==null)
      return null;
    if (input.getClass() == java.lang.String.class)
      return (Object)new CMDbStoreString(input.toString());
    else
    {
      // Reading relies on the order written by serialize: element 0 is looked up as a locale,
      // element 1 is the text and element 2 is the default flag.
      Object[] values = (Object[])input;
      if (values[1] == null ) { return null; } // Do not allow the value to be null
      // Element 3 is only tested for null to restore the mapped-locale default flag; the mapped ID
      // itself is not read back.
      return new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(((Short)values[0]).shortValue()),
                                                                           values[1].toString(),
                                                                           ((Boolean)values[2]).booleanValue(),
                                                                           values[3] != null);
    }
  }
  public boolean lobIsNull(Object input)
  {
    // Always false, so no value of this type is treated as an empty LOB.
    return false;
  }
}
