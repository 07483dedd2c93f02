/*
 * Wraps the Blob's binary stream, passing read, skip and available straight through. On close it
 * closes the stream and then frees the Blob.
 */
package com.norbevia.cm.dbstore.binders;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Reads the data of a Blob and frees the Blob when closed.
 */
public class BlobInputStream extends InputStream
{
    private final Blob blob;
    private final InputStream in;

    public BlobInputStream(Blob blob) throws SQLException
    {
        this.blob = blob;
        this.in = blob.getBinaryStream();
    }

    @Override
    public int read() throws IOException
    {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException
    {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException
    {
        return in.available();
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            in.close();
        }
        finally
        {
            // free runs in finally, so the Blob is released even when closing the stream throws.
            // An SQLException from free is rethrown as an IOException, which replaces any
            // exception from closing the stream.
            try
            {
                blob.free();
            }
            catch (SQLException e)
            {
                throw new IOException(e);
            }
        }
    }
}
