/*
 * Returns values unchanged in both directions, so stored data is the caller's own object, and only
 * a null object counts as a null LOB.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

/**
 * Serialzer that passes all values directly.
 **/

class CMDbStorePassthruSerializer implements CMDbStoreDataSerializer
{
    public Object serialize(Object obj)
      throws CMException
    {
      return obj;
    }

    public Object deserialize(Object data)
    {
      return data;
    }

    public boolean lobIsNull(Object obj)
    {
      return obj == null;
    }

}
