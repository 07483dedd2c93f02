/*
 * Wraps a stream and throws an IOException with the cmIODenialService message once more bytes are
 * read than the limit; a limit of zero or less means no limit.
 */
package com.norbevia.cm.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Defines an input stream that has a maximum size
 */
public class LimitedInputStream
extends FilterInputStream
implements BytesCounter
{
    private long limitBytes;
    private long totalRead;
    
    public LimitedInputStream(InputStream in, long limit) 
    {
        super(in);
        limitBytes = limit;
        totalRead = 0;
    }

    @Override
    public int read() throws IOException
    {
        // The byte is counted before it is read, so with limit 10 the eleventh single read throws
        // without touching the stream.
        ++totalRead;
        if (limitBytes > 0 && totalRead > limitBytes) {
            CMException ex = new CMException("cmIODenialService");
            throw new IOException(ex.getMessage());
        }
        return in.read();
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        // The check comes after the read, so the call that crosses the limit consumes its bytes
        // and then throws.
        int result = in.read(b, off, len);
        if (result > 0) {
            totalRead += result;
        }
        if (limitBytes > 0 && totalRead > limitBytes) {
            CMException ex = new CMException("cmIODenialService");
            throw new IOException(ex.getMessage());            
        }
        return result;
    }

    @Override
    public long getBytesRead()
    {
        return totalRead;
    }
}
