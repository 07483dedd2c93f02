/*
 * Stores a string map entry array as its entry count and XML content, joined by a semicolon and
 * GZIP-compressed through CMDbStoreStringCompressingSerializer. deserialize expects the stored
 * data as an InputStream, decompresses it to UTF-8 text and splits it at the first semicolon back
 * into count and content.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringMapEntryArray;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.io.InputStream;

public class CMDbStoreStringMapEntryArraySerializer implements CMDbStoreDataSerializer
{
	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#serialize(java.lang.Object)
	 */
	public final Object serialize(Object input) throws CMException
	{
		if (input == null)
			return null;
		
		CMDbStoreStringMapEntryArray array = (CMDbStoreStringMapEntryArray)input;
		StringBuffer buffer = new StringBuffer(1024);
		// For example 3 entries with content X give "3;X" before compression; the count comes
		// first, so splitting at the first semicolon still works when the XML contains semicolons.
		buffer.append(array.getSize());
		buffer.append(";");
		buffer.append(array.getXMLContent());
		CMDbStoreStringCompressingSerializer stringCompressingSerializer = new CMDbStoreStringCompressingSerializer();
		return stringCompressingSerializer.serialize(buffer.toString());
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#deserialize(java.lang.Object)
	 */
	public final Object deserialize(Object input)
	{
		if (input == null)
			return null;

		String decompressedValue = null;
		try
		{
			decompressedValue = CMStringUtils.decompressUTF8String((InputStream)input);
		}
		catch (IOException ex)
		{
			decompressedValue = null;
		}
		// Unreadable or missing data yields null, as does text without a semicolon.
		if (decompressedValue == null)
			return null;
		int semiPos = decompressedValue.indexOf(";");
		if (semiPos < 0)
			return null;
		// A non-numeric count throws NumberFormatException out of this method.
		final int number = Integer.parseInt(decompressedValue.substring(0, semiPos));
		return new CMDbStoreStringMapEntryArray(number, decompressedValue.substring(semiPos + 1));
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#lobIsNull(java.lang.Object)
	 */
	public boolean lobIsNull(Object input)
	{
		return (input == null || ((CMFaultDetailArray)input).getSize() == 0);
	}
}
