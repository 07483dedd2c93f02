/*
 * Converts a single string array entry to and from its stored text, mapping empty text to null in
 * both directions; Reader input is read fully into a string before it is wrapped in a
 * CMDbStoreString.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

public class CMDbStoreStringArrayEntrySerializer implements CMDbStoreDataSerializer
{
	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#serialize(java.lang.Object)
	 */
	public final Object serialize(Object input) throws CMException
	{
		if (input == null)
			return null;
		
		String result = input.toString();
		// Any object is stored by its toString form; an empty result is stored as null.
		return (result.length() == 0 ? null : result);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#deserialize(java.lang.Object)
	 */
	public final Object deserialize(Object input)
	{
		if (input == null)
			return null;

		String value = null;
		if (input instanceof Reader)
		{
			try
			{
				value = CMStreamUtils.readReaderIntoString((Reader)input);
			}
			catch (IOException ex)
			{
				// A read failure is treated like a missing value and yields null.
				value = null;
			}
		}
		else
		{
			value = input.toString();
		}
		// Empty stored text yields null, not an empty CMDbStoreString.
		if (value == null || value.length() == 0)
			return null;
		
		return new CMDbStoreString(value);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#lobIsNull(java.lang.Object)
	 */
	public boolean lobIsNull(Object input)
	{
		return (input == null || input.toString().length() == 0);
	}
}
