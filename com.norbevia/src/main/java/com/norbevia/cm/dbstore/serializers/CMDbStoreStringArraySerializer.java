/*
 * Stores a string array as one string of length-prefixed entries and parses it back. The instance
 * methods deal with null, empty and Reader input and delegate the encoding to the static serialize
 * and deserialize. The static deserialize creates each entry through a public String constructor
 * of the given class, so it can fill an array with any entry type that has one.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;

public class CMDbStoreStringArraySerializer implements CMDbStoreDataSerializer
{
	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#serialize(java.lang.Object)
	 */
	public final Object serialize(Object input) throws CMException
	{
		CMArrayPropertyValue value = (CMArrayPropertyValue)input;
		// Null and empty arrays are stored as null rather than as an empty string.
		return (input == null || value.getSize() == 0 ? null : CMDbStoreStringArraySerializer.serialize(value));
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
				value = null;
			}
		}
		else
		{
			value = input.toString();
		}
		if (value == null || value.length() == 0)
			return null;
		
		CMArrayPropertyValue arrayValue = new CMDbStoreStringArray();
		CMDbStoreStringArraySerializer.deserialize(value, arrayValue, CMDbStoreString.class);
		return arrayValue;
	}

	/**
	 * @param arrayValue
	 * @return String
	 */
	static String serialize(CMArrayPropertyValue arrayValue) 
	{
		StringBuffer buffer = new StringBuffer(1024);
		String elementStr;
		for (int i = 0; i < arrayValue.getSize(); i++)
		{
			elementStr = arrayValue.getItem(i).toString();
			// Each entry is written as its length, a newline and its text, so ["ab","c"] becomes
			// "2\nab1\nc"; the length tells the reader where the text ends, so entries may contain
			// newlines.
			buffer.append(Integer.toString(elementStr.length()));
			buffer.append('\n');
			buffer.append(elementStr);
		}
		return buffer.toString();
	}

	/**
	 * @param value
	 * @param arrayValue
	 * @param entryClass 
	 */
	static void deserialize(String value, CMArrayPropertyValue arrayValue, Class entryClass)
	{
		Object item;
		// Tracing "2\nab1\nc": index 1 gives length 2, curPos 4 and item "ab"; the next newline at
		// 5 gives length 1, curPos 7 and item "c"; with no further newline the loop ends.
		int index = value.indexOf('\n');
		int curPos = 0;
		try
		{
			int len;
			// The constructor is looked up once and reused for every entry.
			Constructor constructor = entryClass.getConstructor(new Class[]{String.class});
			while (index >= 0)
			{
				len = Integer.parseInt(value.substring(curPos, index));
				curPos = index + 1 + len;
				item = constructor.newInstance(new Object[]{value.substring(index + 1, curPos)});
				arrayValue.add(item);
				index = value.indexOf('\n', curPos);
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a non-numeric length or text shorter than its length,
			// surfaces as this IllegalStateException; entries added before the failure stay in
			// arrayValue.
			throw new IllegalStateException("Invalid class passed as entry instance factory: " + entryClass.getName());
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#lobIsNull(java.lang.Object)
	 */
	public boolean lobIsNull(Object input)
	{
		CMArrayPropertyValue value = (CMArrayPropertyValue)input;
		return (input == null || value.getSize() == 0);
	}
}
