/*
 * Converts a name-value pair to and from a plain two-element string array of name and value, with
 * no compression.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreNameValuePair;
import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.server.CMException;

class CMDbStoreOldNameValuePairSerializer implements CMDbStoreDataSerializer
{
  public final Object serialize(Object input)
    throws CMException
  {
    if (input == null) return null;

    CMNameValuePair pair = (CMNameValuePair)input;

    return new String[]{pair.getName(), pair.getValue()};
  }

  public final Object deserialize(Object input)
  {
    if (input == null) return null;

    String[] strings = (String[]) input;

    // Index 0 is the name and index 1 the value, in the order that serialize writes them.
    return new CMDbStoreNameValuePair(strings[0], strings[1]);
  }

  public boolean lobIsNull(Object input)
	{
	   CMNameValuePair pair = (CMNameValuePair)input;
	   // Only an empty value counts as null here.
	   return pair.getValue().length() == 0;
	}
}
