/*
 * Converts name-value pairs to and from a two-slot array for database storage, with the value held
 * as compressed UTF-8 bytes. serialize puts the name and the compressed value into the array, and
 * deserialize rebuilds a store pair from the name and an input stream of those bytes.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreNameValuePair;
import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

class CMDbStoreNameValuePairSerializer implements CMDbStoreDataSerializer
{
  public final Object serialize(Object input)
    throws CMException
  {
    if (input == null) return null;

    CMNameValuePair pair = (CMNameValuePair)input;

    byte[] data = null;

    // On Oracle with the thin driver the value is not compressed, so the second slot stays null
    // and only the name is kept.
    if (CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE || !CMDbConnection.getDbmsInfo().getIsThinDriver())
    {
        try
        {
            String value = pair.getValue();
            if (value != null)
                data = CMStringUtils.compressUTF8String(value);
        }
        catch (IOException ex)
        {
        }
    }

    return new Object[]{pair.getName(), data};
  }

  public final Object deserialize(Object input)
  {
    if (input == null) return null;

    Object[] datum = (Object[]) input;

    String value = null;

    if (datum[1] != null)
    {
        try
        {
            value = CMStringUtils.decompressUTF8String((InputStream)datum[1]);
        }
        catch(IOException ex)
        {
        }
    }

    return new CMDbStoreNameValuePair((String)datum[0], value);
  }

  public boolean lobIsNull(Object input)
    {
       CMNameValuePair pair = (CMNameValuePair)input;
       // An empty value counts as null, the same as a missing one.
       return pair.getValue() == null || pair.getValue().length() == 0;
    }
}
