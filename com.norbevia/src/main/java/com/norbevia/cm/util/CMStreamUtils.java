package com.norbevia.cm.util;

import com.norbevia.cm.indications.CMIndications;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * This is a simple utility class that defines various stream related utility functions
 * used by the cm system.
 */
public class CMStreamUtils
{
	/**
	 * Close a stream without throwing exceptions
	 * @param is The reader to close
	 */
	public static void quietClose(
		Reader is)
	{
		try
		{
			if(is != null)
			{
				is.close();
			}
		}
		catch(IOException ioe)
		{
			// Close failures are logged and swallowed so cleanup code in finally blocks cannot
			// mask the original exception.
			CMIndications.logException(ioe);
		}
	}
	
	/**
	 * Close a stream without throwing exceptions
	 * @param is The stream to close
	 */
	public static void quietClose(
		InputStream is)
	{
		try
		{
			if(is != null)
			{
				is.close();
			}
		}
		catch(IOException ioe)
		{
			CMIndications.logException(ioe);
		}
	}
	
	/**
	 * Same contract as the reader and input stream overloads: null is ignored, IOException is
	 * logged.
	 */
	public static void quietClose(
			OutputStream os)
		{
			try
			{
				if(os != null)
				{
					os.close();
				}
			}
			catch(IOException ioe)
			{
				CMIndications.logException(ioe);
			}
		}

	/**
	 * Same contract as the other overloads: null is ignored, IOException is logged.
	 */
	public static void quietClose(
			Writer w)
		{
			try
			{
				if(w != null)
				{
					w.close();
				}
			}
			catch(IOException ioe)
			{
				CMIndications.logException(ioe);
			}
		}

	/**
	 * Whole stream is held in memory; the caller keeps ownership and must close the input.
	 */
	public static byte[] readInputStreamIntoByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CMStreamUtils.copyStream(in, baos);
		return baos.toByteArray();			
	}
	
	/**
	 * Reads the input stream into the given output stream.
	 * 
	 * @param is	Input Stream (non null)
	 * @param os	Output Stream (non null)
	 * @return		total # of bytes copied
	 * @throws IOException
	 */
	public static long copyStream(InputStream is, OutputStream os) throws IOException {

		long total = 0;
		byte[] buffer = new byte[32*1024];
	    int numRead;
	    // A read of 0 bytes also ends the loop, so a stream returning 0 before EOF is treated as
	    // finished.
	    while ((numRead = is.read(buffer)) > 0) {
	        os.write(buffer, 0, numRead);
	        total += numRead;
	    }
	    // Flushed but not closed; the caller owns the output stream.
	    os.flush();
	    
	    return total;
	}
	
	/**
	 * @return the content of the reader, or null if it is empty
	 */
	public static String readReaderIntoString(Reader in) throws IOException {
		char[] buffer = new char[10*1024];
		StringBuffer results = new StringBuffer(10*1024);
		
		int numRead;
		while( (numRead = in.read(buffer)) > 0) {
			results.append(buffer, 0, numRead);
		}
		
		// An empty reader gives null, not "", so callers must tell null from empty.
		if(results.length() == 0) {
			return null;
		}
	    
	    return results.toString();
	}

	
	
	/**
	 * Reads the given reader or input stream into memory
	 */
	public static Object readLobIntoMemory(Object in) throws IOException {
		Object out = in;
		
		if(in instanceof Reader) {
			Reader reader = (Reader) in;
			String s = readReaderIntoString(reader);
			// Null from an empty reader is mapped back to "" so the result is always readable.
			out = new StringReader(s == null ? "" : s);
		}
		else if(in instanceof InputStream) {
			
			CMTempOutputStream tempOutStream = null;
			try {
				// Binary content is buffered through a temp stream, which can spill to disk for
				// large values.
				tempOutStream = new CMTempOutputStream();
				copyStream((InputStream)in, tempOutStream);				
			}
			finally {
				if(tempOutStream != null) {
					try {
						tempOutStream.close();
					} catch(IOException ignore) {}					
				}					
			}
		
			// Read only after close, since close is what prepares the input side of the temp
			// stream.
			out = tempOutStream.getInputStream();		
		}			
		
		return out;
	}
}
