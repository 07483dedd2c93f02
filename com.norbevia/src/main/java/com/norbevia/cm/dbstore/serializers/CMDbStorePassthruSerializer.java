/*
 * Passes values through unchanged in both directions; only null counts as a null LOB.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.server.CMException;

public class CMDbStorePassthruSerializer implements CMDbStoreDataSerializer
{

	public Object serialize(Object value) throws CMException
	{
		return value;
	}

	public Object deserialize(Object value)
	{
		return value;
	}

    public boolean lobIsNull(Object value)
    {
        return (value == null);
    }
}
