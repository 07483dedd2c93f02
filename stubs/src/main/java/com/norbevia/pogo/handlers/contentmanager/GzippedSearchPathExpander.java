/*
 * Stand-in for the dispatcher's (Pogo) decoder of search paths carried in URLs: base64
 * (URL-safe or plain, padding optional) of the gzip-compressed UTF-8 search path.
 */
package com.norbevia.pogo.handlers.contentmanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class GzippedSearchPathExpander
{
	private final String encoded;

	public GzippedSearchPathExpander(String encoded)
	{
		this.encoded = encoded;
	}

	public String getSearchPath() throws IOException
	{
		byte[] zipped;
		try
		{
			zipped = Base64.getDecoder().decode(encoded.replace('-', '+').replace('_', '/'));
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Search path is not base64: " + encoded, e);
		}
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
