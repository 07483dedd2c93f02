/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.io): stream helpers for the
 * dispatcher-side client (the server uses its own com.norbevia.cm.util.CMStreamUtils).
 */
package com.norbevia.cmutils.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CMStreamUtils
{
	/**
	 * Closes the stream, ignoring null and any IOException.
	 */
	public static void quietClose(Closeable stream)
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (IOException e)
		{
			// nothing to do when a close fails
		}
	}

	/**
	 * Copies until the end of the input through a buffer of the given size, then flushes the
	 * output; neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		byte[] buffer = new byte[bufferSize];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
			total += read;
		}
		out.flush();
		return total;
	}
}
