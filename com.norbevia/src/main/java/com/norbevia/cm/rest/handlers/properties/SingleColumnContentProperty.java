/*
 * ContentProperty over one raw column value. getInputStream turns InputStream, Reader or String
 * content into a byte stream and encodes both text forms as UTF-8. Both lengths are reported as
 * -1, and close does nothing.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.rest.handlers.ContentProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.input.ReaderInputStream;

public class SingleColumnContentProperty implements ContentProperty
{
    private Object content;
    private String contentType;
    private boolean isCompressed;
    
    /**
     * Index of the only column this property reads; TOTAL_COLUMNS is the column count.
     */
    public static final int CONTENT_COLUMN = 0;
    
    public static final int TOTAL_COLUMNS = 1;

    public SingleColumnContentProperty(Object content, String contentType, boolean isCompressed)
    {
        this.content = content;
        this.contentType = contentType;
        this.isCompressed = isCompressed;
    }

    @Override
    public boolean isCompressed()
    {
        return isCompressed;
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public long getUncompressedContentLength()
    {
        // -1 here and in getContentLength signals that no length is known in advance.
        return -1;
    }

    @Override
    public boolean hasContent()
    {
        // Only null counts as no content; an empty String still has content.
        return content != null;
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public long getContentLength()
    {
        return -1;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        InputStream in = null;
        // An InputStream is returned as is, so every call returns the same stream object.
        if (content instanceof InputStream)
        {
            in = (InputStream) content;
        }
        else if (content instanceof Reader)
        {
            in = new ReaderInputStream((Reader) content, Charsets.UTF_8);
        }
        else if (content instanceof String)
        {
            in = new ByteArrayInputStream(content.toString().getBytes(Charsets.UTF_8));
        }
        else
        {
            // Null content and unsupported types both end here; null content gives the message
            // "Unknown content type null".
            String type = content == null ? "null" : content.getClass().toString();
            throw new IOException("Unknown content type " + type);
        }
        return in;
    }
}
