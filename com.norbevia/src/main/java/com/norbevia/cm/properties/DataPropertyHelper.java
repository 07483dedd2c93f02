/*
 * Wraps one data property value from a query result in a temp-file cache entry and serves its
 * bytes back, either as a stream or as a Base64 slice. The constructor looks up the cached temp
 * file for the object ID and property. On a miss it copies an InputStream or byte[] value into a
 * new cache entry. getInputStream opens that file, or an empty stream when there is none, adding
 * GZIP decompression on request. getInlineData reads a window of that stream.
 */
package com.norbevia.cm.properties;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.util.CMTempFileCache;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cmutils.tempcache.CMTempFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class DataPropertyHelper
{
	private CMTempFileCache	tempFileCache;
	private CMStoreQueryResults	queryResults;
	private CMProperty		prop;
	private Object			propValueObject;

	/**
	 * Null when the cache had no entry and the value was null or neither an InputStream nor a byte
	 * array; dataIsPresent, getFileHashCode and getDataSize all test for this.
	 */
	private CMTempFile		tempfile;
	private Object			key;
	private String			contentType;
	/**
	 * When true the cached bytes are GZIP data, but getInputStream only decompresses them when its
	 * caller asks.
	 */
	private boolean			internalDataCompressed;
	/**
	 * Stays -1 until setUncompressedDataSize is called; nothing in this class computes it.
	 */
	private long			uncompressedDataSize;

	
	public DataPropertyHelper(CMTempFileCache tempfileCache, CMStoreQueryResults queryResults, CMProperty prop, Object propValueObject, String contentType, boolean internalDataCompressed) 
		throws CMException
	{
		tempFileCache = tempfileCache;
		this.queryResults = queryResults;
		this.prop = prop;
		this.propValueObject = propValueObject;
		this.contentType = contentType;
		this.internalDataCompressed = internalDataCompressed;
		this.uncompressedDataSize = -1;
		
		// Must run last: the key needs queryResults and prop, and a new cache entry takes its type
		// from getContentType, which reads the contentType field set above.
		this.fetchTempFile();
	}
	
	
	/*
	 * Get contents of this data property in a String, where the contents are Base64 encoded.
	 */
	public String getInlineData(int nmaxDataBytes, long nfirstDataByte) throws CMException
	{
		// Reads up to nmaxDataBytes decompressed bytes starting at offset nfirstDataByte. E.g.
		// with a limit of 4 and offset 10 on a 12-byte stream, 10 bytes are skipped, one read
		// returns 2 and the next -1, so nRead is 2. A limit of 0 reads nothing.
		InputStream is = null;

		byte[] inputData = null;
		int nRead = 0;

		try
		{
			// The buffer is always nmaxDataBytes long; only the bytes actually read are encoded.
			inputData = new byte[nmaxDataBytes];

			is = getInputStream(true);
			is = new BufferedInputStream(is);

			// The offset counts decompressed bytes, because the stream is already unwrapped here.
			skipBytes(nfirstDataByte, is);

			// Read the contents.
			int nReturned = 0;
			// maxRead counts the room left, so nRead plus maxRead always equals nmaxDataBytes and
			// each read stays inside the buffer.
			long maxRead = (long) nmaxDataBytes;
			// Continue reading until we have nmaxDataBytes bytes, or full response file read.
			while (nReturned >= 0 && maxRead > 0)
			{
				// At end of stream read returns -1, which is not counted, and the loop ends on
				// nReturned < 0.
				nReturned = is.read(inputData, nRead, (int) maxRead);
				if (nReturned > 0)
				{
					maxRead -= nReturned;
					nRead += nReturned;
				}
			}

			// Reached only when every read succeeded; the stream itself is still closed in
			// finally.
			if (tempfile != null)
				tempfile.release();
		}
		catch (java.io.IOException exio)
		{
			// Both failure kinds become the same cmPropReadFail error, naming the property.
			throw new CMException(exio, "cmPropReadFail", new CMException.Parm[] { new CMException.Parm("Prop", prop.getName()) });
		}
		catch (CAMCryptoException exio)
		{
			throw new CMException(exio, "cmPropReadFail", new CMException.Parm[] { new CMException.Parm("Prop", prop.getName()) });
		}
		finally
		{
			CMStreamUtils.quietClose(is);
		}

		// Return the string - Base64 encoded.
		String strBase64 = Base64.encode(inputData, 0, nRead);
		return strBase64;
	}


	/**
	 * skip may skip fewer bytes than asked, so the rest are read one at a time until the count is
	 * met or read returns -1. E.g. offset 100 with skip returning 64 leaves 36 single-byte reads.
	 */
	private void skipBytes(long nfirstDataByte, InputStream is) throws IOException
	{
		if (nfirstDataByte > 0)
		{
			long skipped = is.skip(nfirstDataByte);
			int c = 0;
			while ( c >= 0 && skipped < nfirstDataByte )
			{
				c = is.read();
				skipped++;
			}
		}
	}

	/**
	 * Only a cache miss with a usable value creates a new entry.
	 */
	private void fetchTempFile() throws CMException
	{
		// The key is kept even when no temp file results, so remove can still evict it.
		this.key = tempFileCache.getNewTempFileCacheKey(queryResults.getObjectID(), prop);
		this.tempfile = tempFileCache.get(key);
		if ((tempfile == null) && (propValueObject != null))
		{
			InputStream propData = null;
			if (propValueObject instanceof InputStream)
				propData = (InputStream) propValueObject;
			else if (propValueObject instanceof byte[])
				propData = new ByteArrayInputStream((byte[])propValueObject);
			
			if (propData != null)
			{
				this.tempfile = createTempFile(this.prop, this.key, propData);
			}
		}
	}

	/**
	 * The source stream is closed after it is copied, so an InputStream value is consumed and
	 * closed by this helper.
	 */
	private CMTempFile createTempFile(CMProperty prop, Object key, InputStream propData) throws CMException
	{
		String contentType = getContentType();
		CMTempFile tempfile = tempFileCache.add(key, propData, prop, contentType, true);
		CMStreamUtils.quietClose(propData);
		return tempfile;
	}

	public CMTempFile getTempFile()
	{
		return this.tempfile;
	}

	public Object getTempFileKey()
	{
		return this.key;
	}

	public int getObjectID()
	{
		return queryResults.getObjectID();
	}

	public CMStoreQueryResults getResultSet()
	{
		return queryResults;
	}

	public String getContentType()
	{
		// Falls back to the fixed default type when none was given.
		return this.contentType == null ? getDefaultContentType() : this.contentType;
	}

	private String getDefaultContentType()
	{
		return "application/octet-string";
	}

	public int getFileHashCode()
	{
		return tempfile != null ? tempfile.hashCode() : 0;
	}
	
	public InputStream getInputStream(boolean autoDecompress) throws CAMCryptoException, IOException
	{
		// The fallback stream reports end of stream on its first read.
		InputStream is = tempfile != null ? 
				this.tempfile.getInputStream() :
				// Provide empty stream if the tempfile doesn't exist.
				new InputStream()
				{
					@Override
					public int read() { return -1; }
				};
		
		// GZIPInputStream reads the header in its constructor, so if no temp file exists and the
		// data is flagged compressed, the empty stream raises an EOFException here.
		if (autoDecompress && internalDataCompressed)
			is = new GZIPInputStream(is, 32768);

		return is;
	}

	public boolean internalDataIsCompressed()
	{
		return this.internalDataCompressed;
	}

	public void release()
	{
		if (tempfile != null)
			tempfile.release();
	}

	public void remove()
	{
		// Evicts the cache entry by key whether or not a temp file was found.
		if (key != null)
			this.tempFileCache.remove(key);
	}
	
	public boolean dataIsPresent()
	{
		return this.tempfile != null;
	}

	public long getUncompressedDataSize()
	{
		return uncompressedDataSize;
	}
	
	public void setUncompressedDataSize(long dataSize)
	{
		uncompressedDataSize = dataSize;
	}
	

	public long getDataSize()
	{
		// Returns -1 when there is no temp file or when its metadata entry is missing or not a
		// Long.
		Object dataObj = tempfile != null ? tempfile.getMetadata("tempFileDataSize") : null;
		return ( dataObj != null && dataObj instanceof Long ) ? ((Long) dataObj).longValue() : -1;
	}
}
