/*
 * Stores String and CMString values as plain strings, with empty text stored as null, and wraps
 * stored text, read in full from a Reader when given one, in a CMDbStoreString.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

public class CMDbStoreStringSerializer implements CMDbStoreDataSerializer 
{

	public Object serialize(Object input) throws CMException 
	{
		if (input == null)
			return null;
		
		// Inputs of any other type are returned unchanged, not converted to strings.
		if (!(input.getClass() == String.class || (input instanceof CMString)))
			return input;
		
		String value = input.toString();
		// An empty string is stored as null, so reading it back gives null rather than an empty
		// value.
		return (value.length() == 0 ? null : value);
	}

	public Object deserialize(Object input) 
	{
		if (input == null)
			return null;

		String value = null;
		if (input instanceof Reader)
		{
			try
			{
				// Reader input (a CLOB column) is read into a CMDbStoreString like any other value.
				return new CMDbStoreString(CMStreamUtils.readReaderIntoString((Reader)input));
			}
			catch (IOException ex)
			{
				return null;
			}
		}

		value = input.toString();
		if (value == null)
			return null;
		
		// Unlike serialize, this does not map empty text to null: both paths turn "" into an empty
		// CMDbStoreString.
		return new CMDbStoreString(value);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#lobIsNull(java.lang.Object)
	 */
	public boolean lobIsNull(Object input)
	{
		// Only String and CMString inputs can be judged empty; any other non-null input is never
		// reported as null.
		return (input == null || ((input.getClass() == String.class || (input instanceof CMString)) && (input.toString().length() == 0)));
	}
}
