package com.norbevia.cm.multipart;

import com.norbevia.cm.server.CMException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A PartInputStream is an InputStream that is bounded by MIME boundary.
 * <p>The end of a PartInputStream is marked by a line starting with
 * the boundary of the next MIME attachment.
 */
public class PartInputStream extends FilterInputStream
{
	/**
	 * Create a new instance.
	 * @param in      MIME parsing input stream
	 * @param boundary  The boundary for this part
	 */
	PartInputStream(InputStream in, String boundary)
	{
        super(in);
		this.boundary = boundary;
	}

	/**
	 * Reads data into an array of bytes. Handles looking for
	 * end-of-stream or mime part boundary.
	 * @param b the buffer into which the data is read.
	 * @return  the total number of bytes read into the buffer, or
	 *	<code>-1</code> if there is no more data because the end of
	 *	the part has been reached.
     * @throws IOException if the stream ends before the part boundary
	 */
	@Override
	public int read(byte b[]) throws IOException
	{
		if (eof)
            return -1;

		int maxLen = b.length;
		int read = 0;

		while (read < maxLen  &&  !eof)
		{
			// read() returns read-ahead bytes first, so bytes looked at while probing are not
			// lost.
			int c = read();
			if (c == -1)
            {
			    CMException  ex = new CMException("cmIOMIMEAttachEndMissing", new CMException.Parm("totalSize", String.valueOf(totalSize)));
			    throw new IOException(ex.getMessage());
			}

			b[read++] = (byte)c;

			totalSize += 1;

			// After '%', up to three more bytes are taken into the read-ahead buffer; they are
			// still handed out unchanged by later reads.
			if(c == '%'){
				int cc = in.read();
				readAheadBuf.add(new Integer(cc));
				readAheadSize++;
				if(cc == '%'){
					cc = in.read();
					readAheadBuf.add(new Integer(cc));
					readAheadSize++;
					if(cc == 'E'){
						cc = in.read();
						readAheadBuf.add(new Integer(cc));
						readAheadSize++;
					}
				}
			}			

			if(c == '\n'){
				// Could be the end of this part.
				// Check if the boundary is next!!!
				eof = true;
				// Bytes read while checking for the boundary go to the read-ahead buffer, so a
				// failed match returns them as data.
				for (int i = 0, cc = c; i < boundary.length() && cc != -1; i++)
				{
					if (i < readAheadSize)
						cc = readAheadBuf.get(i).intValue();
					else
					{
						cc = in.read();
						readAheadBuf.add(new Integer(cc));
						readAheadSize++;
					}
					if (boundary.charAt(i) != cc)
					{
						eof = false;
						break;
					}
				}
				
				// Got a part; drop the line break before the boundary.
				if(eof && --read > 0)
				{
					if (b[read-1] == '\r')
						--read;
				}
			}

		}

		return read;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		return readPart(this, b, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		return skipPart(this, n);
	}

	/**
	 * Reads through the part's own read(byte[]), which stops at the boundary, so that a bulk read
	 * does not go past it to the request stream; both part streams use it.
	 */
	static int readPart(InputStream part, byte b[], int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		byte[] tmp = new byte[len];
		int n = part.read(tmp);
		if (n > 0)
			System.arraycopy(tmp, 0, b, off, n);
		return n;
	}

	/** Skips by reading through the part, for the same reason. */
	static long skipPart(InputStream part, long n) throws IOException
	{
		if (n <= 0)
			return 0;
		byte[] tmp = new byte[(int)Math.min(n, 4096)];
		long skipped = 0;
		while (skipped < n)
		{
			int r = part.read(tmp, 0, (int)Math.min(n - skipped, tmp.length));
			if (r == -1)
				break;
			skipped += r;
		}
		return skipped;
	}

    // Recycle read ahead buffer
    private	ArrayList<Integer> readAheadBuf = new ArrayList<Integer>();
    /**
     * Counts the bytes handed out and appears in the missing-end error.
     */
    long totalSize;
	private int         readAheadSize;

	/**
	 * Read next byte, taking read-ahead bytes first.
	 * @return the next byte of data (as an integer), or -1 if
	 *         the end of the stream has been reached.
	 * @throws IOException
	 */
	@Override
	public int read() throws IOException
	{
	   // readAheadSize always equals readAheadBuf.size() because both change together.
	   if(readAheadSize > 0){
			readAheadSize--;
			Integer intObj = readAheadBuf.get(0);
	   	readAheadBuf.remove(0);
			return intObj.intValue();
		}else{
		 	return in.read(); 
		}
	}

	/**
	 * Reads all data in stream and stops on reaching
	 * separation boundary. <br> It is important
	 * to call this method to ensure next part can
	 * be read.
	 * <br>Use to ensure stream is empty. This
	 * operation will read the stream until empty.
     * @throws IOException
	 */
	@Override
	public void close() throws IOException
	{
		// Reading to the boundary leaves the shared stream at the next part.
		if (!eof)
		{
			byte[]   b = new byte[4096];
			while (read(b) != -1);
		}
		eof = true;
	}

	private String      boundary;	 // Defines the end of data
	private boolean         eof;		 // Are we at the end
};
