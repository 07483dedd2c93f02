package com.norbevia.cm.multipart;

import com.norbevia.cm.server.CMException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for extracting an attachment's data.  The end of the data is signaled
 * by hitting the boundary line starting the next attachment or MIME terminator.
 */
public class BufferedPartInputStream extends FilterInputStream
{
	/** Need eof flag since BufferedPartInputStream is a filter */
	private boolean         eof;
	/**
	 * Boundary bytes use the platform default charset, so a non-ASCII boundary may not match the
	 * bytes on the wire.
	 */
	private byte[]          boundary;				

	/** Create a new instance.
	 * @param in The input stream containing the data
	 * @param boundary Signals the end of data read into this object
	 */
	BufferedPartInputStream(InputStream in, String boundary)
	{
        super(in);

		this.boundary = boundary.getBytes();
        // Mark/reset is required because every read rewinds and skips forward to leave the stream
        // just past the consumed data.
        if (!in.markSupported())
		    throw new IllegalArgumentException("InputStream " + in.getClass().getName() + " does not support mark/reset");
	}

	/** Read data from stream until boundary.
	 * @param b The byte array to fill with data
	 * @return The number of bytes read or -1 if hit boundary before reading any bytes
	 */
	@Override
	public int read(byte b[]) throws IOException
	{
		if (eof)
            return -1;

        // Reset up to read boundary plus 1 byte
        int readLimit = b.length + boundary.length + 1;
        // The mark must cover the whole buffer plus a boundary and one more byte, since partial
        // boundaries are completed by reading past the buffer before resetting.
        in.mark(readLimit);
		int read = in.read(b);
        // Running out of input before any boundary means the part was never terminated, which is
        // reported as an error rather than a normal end.
        if (read == -1)
        {
            CMException  ex = new CMException("cmIOMIMEAttachEndMissing");
            throw new IOException(ex.getMessage());
		}

        read = findBoundary(b, read);

        return read;
    }

	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		return PartInputStream.readPart(this, b, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		return PartInputStream.skipPart(this, n);
	}

    /** Search read data for the boundary and return the number of bytes belonging to this part. */
    private int findBoundary(byte[] b, int read) throws IOException
    { 
        // Both -1 mean no candidate boundary; boundaryStart is reset to -1 whenever a candidate
        // fails to match.
        int boundaryStart = -1;
        int boundaryEnd   = -1;
        int boundaryMatches = 0;
        boolean partialBoundary = false;

        int i = 0;
        int j;
        for (j=0; j<read; ++j)
        {
            byte c = b[j];

            // Boundary must start with \n
            if (c == '\n')
            {
                // Assume start of boundary
                boundaryStart = j;
                // For example, a '\n' at index 10 with a 6-byte boundary gives boundaryEnd 16, the
                // index of the last boundary byte.
                boundaryEnd   = boundaryStart + boundary.length;

                int stopIdx = boundaryEnd;

                // Check if we have room for entire boundary
                if (boundaryEnd > read - 1)
                {
                    // Assume partial boundary
                    stopIdx = read - 1;
                    // The buffer ends inside a possible boundary, so the remaining bytes must be
                    // checked directly from the stream.
                    partialBoundary = true;
                }

                // Adjust boundary to include optional \r if one precedes \n
                if (j > 0    &&
                    b[j - 1] == '\r')
                    --boundaryStart;

                i = 0;
                boundaryMatches = 0;
                // This loop advances the outer index j; after a mismatch j is stepped back so the
                // outer loop looks at the mismatched byte again as a possible '\n'.
                for (++j; j<=stopIdx; ++j)
                {
                    if (boundary[i] != b[j])
                    {
                        // Assume not boundary
                        boundaryStart = -1;
                        --j;
                        break;
                    }
                    else
                    {
                        // Keep track of number of matching characters
                        boundaryMatches++;
                    }
                    ++i;
                }

                // Matched boundary or boundary to end of buffer
                if (j > stopIdx)
                    break;
            }
        }

        // A partial match on the last candidate still leaves boundaryStart set, so it is checked
        // against the stream before being trusted.
        if (boundaryStart != -1)
        {
            if (partialBoundary)
                read = processPartialBoundary(read, boundaryStart, boundaryEnd, boundaryMatches);
            else
                read = processFullBoundary(boundaryStart, boundaryEnd);
        }
        else
        {
            // With no boundary found, a trailing '\r' may be the first half of a CRLF that comes
            // before the boundary.
            read = avoidCRLFSplit(b, read);
        }

        return read;
    }

    /** If read buffer ends with '\r', then we may have split a boundary. */
    private int avoidCRLFSplit(byte[] b, int read) throws IOException
    {
        // The caller ensures read is at least 1 here, so read-1 is in range.
        if (b[read-1] == '\r')
        {
            int boundaryStart = read - 1;
            int boundaryEnd   = boundaryStart + boundary.length;
            // This byte is read beyond the mark, which is why the read limit includes one extra
            // byte.
            int nextByte      = in.read();

            if (nextByte == -1)
            {
                // End of stream right after a trailing '\r' marks the part as finished, and the
                // '\r' stays in the returned data.
                eof = true;
            }
            else if (nextByte == '\n')
            {
                // The extra '\n' adds one byte, so the boundary ends one position further than a
                // match that starts at the '\n'.
                ++boundaryEnd;
                read = processPartialBoundary(read, boundaryStart, boundaryEnd, 0);
            }
            else
            {
                // Rewinding and skipping read bytes makes the peeked byte available to the next
                // read.
                resetAndSkip(read);
            }
        }

        return read;
    }

    /** Process full boundary match found */
    private int processFullBoundary(int boundaryStart, int boundaryEnd) throws IOException
    {
        // Set eof and return start of boundary including optional CR
        int read = boundaryStart;
        eof = true;
        // Skips past the last boundary byte so the stream is positioned at the rest of the
        // boundary line.
        resetAndSkip(boundaryEnd + 1);
        // A boundary at index 0 means this read produced no data, so end of part is reported as
        // -1.
        if (read == 0)
            read = -1;

        return read;
    }

    /**
     * Any mismatch or end of stream while reading the remaining boundary bytes keeps the candidate
     * bytes as data.
     */
    private int processPartialBoundary(int read, int boundaryStart, int boundaryEnd, int boundaryMatches) throws IOException
    {
        // Read as much of boundary as possible

        int boundaryLength = boundary.length;
        int remaining      = boundaryLength - boundaryMatches;
        while (remaining > 0)
        {
            int nextByte = in.read();
            if (nextByte != -1  &&
                boundary[boundaryMatches] == nextByte)
            {
                --remaining;
                ++boundaryMatches;
            }
            else
            {
                break;
            }
        }

        // Did we reach the end of the boundary
        if (boundaryMatches == boundaryLength)
        {
            // Process as full boundary
            read = processFullBoundary(boundaryStart, boundaryEnd);
        }
        else
        {
            // Reset to read and return what we have
            resetAndSkip(read);
        } 

        return read;
    }

    private void resetAndSkip(long numBytes) throws IOException
    {
        // Skipping zero bytes needs no reset, which also leaves the stream untouched after a reset
        // has already happened.
        if (numBytes == 0)
            return;

        in.reset();
        do
        {
            long skipped = in.skip(numBytes);
            // skip may return fewer bytes than asked for; a return of zero or less would loop
            // forever, so it fails instead.
            if (skipped <= 0)
                throw new IllegalStateException("InputStream.skip(" + numBytes + ") returned " + skipped);
            numBytes -= skipped;
        } while (numBytes > 0);
    }

	/**
	 * Reads all data in stream and stops on reaching separation boundary.  It is important
     * to call this method to ensure next part can be read.
	 */
	@Override
	public void close() throws IOException
	{
		if (!eof)
		{
			byte[]   b = new byte[4096];
			// Draining to the boundary leaves the shared stream at the next part's headers.
			while (read(b) != -1)
				;
		}
		eof = true;
	}
}
