/*
 * Stores objects unchanged, but on reading turns an InputStream into a byte array and leaves any
 * other data as it is.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.InputStream;

class CMDbStorePoliciesSerializer implements CMDbStoreDataSerializer
{

     public Object serialize(Object obj)
      throws CMException
    {
      return obj;
    }

    public Object deserialize(Object data)
    {
      if (data != null)
        if (data instanceof InputStream)
        {
            try
            {
              data = (Object) CMStreamUtils.readInputStreamIntoByteArray((InputStream) data);
            }
            catch (Exception e)
            {
              // A read failure yields null rather than an error, because deserialize declares no
              // checked exceptions.
              data = null;
            }
        }
      return data;
    }

    public boolean lobIsNull(Object obj)
    {
      return obj == null;
    }

}
