/*
 * Adapts a DataPropertyHelper to the ContentProperty interface; each method forwards to the
 * helper. The only added logic wraps crypto failures from opening the stream.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.properties.DataPropertyHelper;
import com.norbevia.cm.rest.handlers.ContentProperty;

import java.io.IOException;
import java.io.InputStream;

public class DataProperty implements ContentProperty
{
    private DataPropertyHelper dataPropertyHelper;

    public DataProperty(DataPropertyHelper dataPropertyHelper)
    {
        this.dataPropertyHelper = dataPropertyHelper;
    }
    
    @Override
    public boolean isCompressed()
    {
        return dataPropertyHelper.internalDataIsCompressed();
    }

    @Override
    public String getContentType()
    {
        return dataPropertyHelper.getContentType();
    }

    @Override
    public long getUncompressedContentLength()
    {
        // The helper's uncompressed size is reported separately from getContentLength, which
        // returns the helper's stored data size.
        return dataPropertyHelper.getUncompressedDataSize();
    }

    @Override
    public boolean hasContent()
    {
        return dataPropertyHelper.dataIsPresent();
    }

    @Override
    public void close() throws IOException
    {
        // Closing this property releases the helper, so the helper should not be used after close.
        dataPropertyHelper.release();
    }

    @Override
    public long getContentLength()
    {
        return dataPropertyHelper.getDataSize();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        try 
        {
            return dataPropertyHelper.getInputStream(false);
        }
        catch (CAMCryptoException e)
        {
            // getInputStream may only throw IOException, so the crypto failure is wrapped and kept
            // as the cause.
            throw new IOException(e);
        }
    }    
}
