/*
 * Encodes a typed name-value pair array, whose pairs must all be string pairs, into one string and
 * decodes it back. Each pair is written as name, name enum name, type name, value length and
 * value, with semicolons between fields and no separator between pairs. deserialize reads the same
 * fields in the same order and adds a CMDbStoreStringNameValuePair for each to a
 * CMDbStoreTypedNameValuePairArray.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringNameValuePair;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMStringNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.Reader;

/**
 * <code>CMDbStoreStringNameValuePairArraySerializer</code> is the data serializer that 
 * converts a <code>CMStringNameValuePairArray</code> into a DbStore representation of it (as a string)
 * and vice-versa.
 */
public class CMDbStoreStringNameValuePairArraySerializer implements CMDbStoreDataSerializer
{

	/**
	 * The property is not used, so the constructor remains empty.
	 * 
	 * @param prop
	 */
	public CMDbStoreStringNameValuePairArraySerializer(CMDbProperty prop)
	{
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#serialize(java.lang.Object)
	 */
	public final Object serialize(Object input) throws CMException
	{
		// input is CMTypedNameValuePairArray
		CMTypedNameValuePairArray array = (CMTypedNameValuePairArray)input;
		// Null and empty arrays are stored as null.
		if (array == null || array.getSize() == 0)
		{
			return null;
		}
		else
		{
			StringBuffer buffer = new StringBuffer(1024);
			String datum, nameEnumName, type;
			final int itemCount = array.getSize();
			CMTypedNameValuePair nvPair;
			for (int itemIdx = 0; itemIdx != itemCount; ++itemIdx)
			{
				nvPair = array.getPair(itemIdx);
				// Every pair must be a string pair; a single other pair aborts the whole
				// serialize.
				if (!(nvPair instanceof CMStringNameValuePair))
					throw new IllegalStateException("Inconsistent pair type. CMStringNameValuePair is expected");
				CMStringNameValuePair snvPair = (CMStringNameValuePair)nvPair;
				datum = snvPair.getName();
				nameEnumName = snvPair.getNameEnumName();
				type = snvPair.getTypeName();
				if (datum == null || type == null || nameEnumName == null)
					throw new IllegalStateException("Name and type cannot be null for TypedNameValuePair");

				// check if the name needs to be "escaped"
				if (datum.length() > 0 && (datum.indexOf(';') >= 0 || datum.charAt(0) == '-'))
				{
					// An escaped name is written as a hyphen, its length and a semicolon before
					// the name, so "a;b" becomes "-3;a;b;"; a name starting with a hyphen is
					// escaped too, so it cannot be read as a length. An empty name is written as
					// is.
					buffer.append('-');
					buffer.append(datum.length());
					buffer.append(';');
				}
				buffer.append(datum);
				buffer.append(";");
				buffer.append(nameEnumName);
				buffer.append(";");
				buffer.append(type);
				buffer.append(";");
				// The value is length-prefixed with no trailing separator, so it may contain
				// semicolons; name n, enum e, type t and value vv give "n;e;t;2;vv". The enum and
				// type names are written bare, and the reader takes each up to the next semicolon.
				buffer.append(snvPair.getValue().length());
				buffer.append(";");
				buffer.append(snvPair.getValue());
			}
			return buffer.toString();
		}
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
		if (value == null || (value.length() == 0))
			return null;
		
		CMDbStoreTypedNameValuePairArray newArray = new CMDbStoreTypedNameValuePairArray();
		int curPos = 0;
		String dataValue, name, nameEnumName, typeName;
		int dataLength = value.length(), semicPos, nameLen, valueLen;
		// Tracing "n;e;t;2;vv": the fields end at positions 1, 3, 5 and 7, the value is characters
		// 8 to 10, and curPos reaches 10, the length, which ends the loop.
		while (curPos < dataLength)
		{
			// isolate the "name" field
			semicPos = value.indexOf(";", curPos);
			// A missing semicolon at any field ends parsing; pairs already read are kept.
			if (semicPos < 0)
				break;
			name = value.substring(curPos, semicPos++);
			if (name.length() > 0 && name.charAt(0) == '-')
			{
				// need to unescape the name
				nameLen = - Integer.parseInt(name);
				// For "-3;a;b;" the first field is "-3", so nameLen is 3, the name is the next
				// three characters "a;b", and semicPos then skips them and the semicolon after
				// them.
				name = value.substring(semicPos, semicPos + nameLen);
				semicPos += nameLen + 1;
			}

			// isolate the "name enum" field
			curPos = semicPos;
			semicPos = value.indexOf(";", semicPos);
			if (semicPos < 0)
				break;
			nameEnumName = value.substring(curPos, semicPos++);

			// isolate the "type" field
			curPos = semicPos;
			semicPos = value.indexOf(";", semicPos);
			if (semicPos < 0)
				break;
			typeName = value.substring(curPos, semicPos++);

			// isolate the "value length" field
			curPos = semicPos;
			semicPos = value.indexOf(";", semicPos);
			if (semicPos < 0)
				break;
			valueLen = Integer.parseInt(value.substring(curPos, semicPos++));

			// isolate the value itself...
			dataValue = value.substring(semicPos, semicPos + valueLen);
			curPos = semicPos + valueLen;
			newArray.add(new CMDbStoreStringNameValuePair(name, nameEnumName, dataValue, typeName));
		}
		// Input that yields no pair gives null rather than an empty array.
		if (newArray.getSize() > 0)
			return newArray;
		else 
			return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#lobIsNull(java.lang.Object)
	 */
	public boolean lobIsNull(Object input)
	{
		return (input == null || ((CMArrayPropertyValue)input).getSize() == 0);
	}

}
