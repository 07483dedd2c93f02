/*
 * Turns a String, or the full XML content of a CMDbStoreArrayXMLValue, into GZIP-compressed UTF-8
 * bytes for storage; CMInputStreamWithSize input is passed through untouched and empty text is
 * stored as null.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMInputStreamWithSize;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A serializer for String values that uses GZIP compression on serialize.
 * Deserialize returns the input unchanged.
 */
public class CMDbStoreStringCompressingSerializer implements CMDbStoreDataSerializer
{
	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#serialize(java.lang.Object)
	 */
	public Object serialize(Object input) throws CMException
	{
		if (input == null)
			return null;
		
		String value = null;
		// Exact class checks are used, so a subclass of CMDbStoreArrayXMLValue is not read as XML
		// and is rejected unless it is a CMInputStreamWithSize.
		if( input.getClass() == String.class || input.getClass() == CMDbStoreArrayXMLValue.class)
		{
			if( input.getClass() == String.class )
			{
				value = input.toString();
			}
			else if ( input.getClass() == CMDbStoreArrayXMLValue.class)
			{
				// get the full XML content as a String
				value = ((CMDbStoreArrayXMLValue) input).getAllXMLContent();
			}
		}
		else if (input instanceof CMInputStreamWithSize)
		{
			return input;
		}
		else
		{
			throw new IllegalStateException("CMDbStoreStringCompressingSerializer.serialize, data is unsupported type: " + input.getClass().getName());
		}

		if (value.length() == 0)
			return null;
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();		
			try
			{
				// The second argument is the compressor's buffer size in bytes.
				OutputStream os = new GZIPOutputStream(baos, 32768);
				CMStreamUtils.copyStream(new ByteArrayInputStream(CMStringUtils.getUTF8BytesFromString(value)), os);
				// Closing finishes the GZIP stream and writes its trailer, which must happen
				// before the bytes are taken from baos.
				os.close();
			}
			catch (IOException ex)
			{	
			}	
			// The stored form is a byte array, not text; reading it back needs decompression,
			// which this class's deserialize does not do.
			return baos.toByteArray();
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#deserialize(java.lang.Object)
	 */
	public Object deserialize(Object input)
	{
		return input;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreDataSerializer#lobIsNull(java.lang.Object)
	 */
	public boolean lobIsNull(Object input)
	{
		// Only an empty String counts as null; any other non-null type is never reported as null.
		return ((input == null) || (input.getClass() == String.class && (input.toString().length() == 0)));
	}
}
