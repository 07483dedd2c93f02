/*
 * Forwards every write to the wrapped stream and keeps a running total of the bytes passed on.
 */
package com.norbevia.cm.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything on to the underlying stream and counts the bytes written.
 */
public class CountingOutputStream extends FilterOutputStream
{
    private long bytesWritten = 0;

    public CountingOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        // Counted only after the write returns, so a write that throws adds nothing.
        bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Sends the block in one call rather than byte by byte; FilterOutputStream's write(byte[])
        // also ends here.
        out.write(b, off, len);
        bytesWritten += len;
    }

    public long getBytesWritten()
    {
        return bytesWritten;
    }

    public OutputStream getUnderlyingOutputStream()
    {
        return out;
    }
}
