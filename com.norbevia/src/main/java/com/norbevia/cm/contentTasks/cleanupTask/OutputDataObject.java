/*
 * Wraps an optional response file attachment as a repository DataObject and opens its input stream
 * lazily on first use. getDataStream, getProperties and getDataLength each call prepareInputStream
 * first, so whichever runs first opens the stream and the others reuse it. With no attachment the
 * stream stays null, the properties stay empty and the length is -1. release() frees the
 * attachment and removes the data property helper.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.multipart.ResponseFileAttachment;
import com.norbevia.cm.properties.DataPropertyHelper;
import com.norbevia.cm.repositoryPluginAPI.DataObject;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMInputStreamWithSize;

import java.io.InputStream;
import java.util.Properties;

public class OutputDataObject implements DataObject
{
    private final ResponseFileAttachment dataFile;
    private CMInputStreamWithSize inputStream;
    private DataPropertyHelper dataPropertyHelper;

    /**
     * Leaves dataPropertyHelper null as well, so release() has nothing to free.
     */
    public OutputDataObject()
    {
        // note: this object represents the case where the contentObject
        // has no data; so no data is returned.
        this.dataFile = null;
    }

    public OutputDataObject(ResponseFileAttachment dataFile, DataPropertyHelper dataPropertyHelper)
    {
        this.dataFile = dataFile;
        this.dataPropertyHelper = dataPropertyHelper;
    }

    public InputStream getDataStream() throws RepositoryException
    {
        try
        {
            prepareInputStream();
        }
        catch (CMException ex)
        {
            throw new RepositoryException(ex.getMessage(), ex);
        }
        return this.inputStream;
    }

    private void prepareInputStream() throws CMException
    {
        // Opens the stream at most once; later calls keep the first stream, and a missing
        // attachment leaves it null.
        if (this.inputStream == null && this.dataFile != null)
        {
            try
            {
                this.inputStream = this.dataFile.prepareInputStreamForWriteEntire();
            }
            catch (Exception ex)
            {
                // Any failure from the attachment is wrapped under the temp-file error key, which
                // the public callers rethrow as RepositoryException.
                throw new CMException(ex, "cmErrorWritingTempFile");
            }
        }
    }

    public Properties getProperties() throws RepositoryException
    {
        try
        {
            prepareInputStream();
        }
        catch (CMException ex)
        {
            throw new RepositoryException(ex.getMessage());
        }

        Properties properties = new Properties();

        if (this.dataFile != null && this.dataFile.getContentType() != null)
            properties.put(MIMEHeaderConstants.CONTENT_TYPE, this.dataFile.getContentType());

        // Content-Length comes from the stream's length, written as decimal text.
        if (this.inputStream != null)
            properties.put(MIMEHeaderConstants.CONTENT_LENGTH, String.valueOf(this.inputStream.length()));

        return properties;
    }

    @Override
    public void release()
    {
        if (this.dataFile != null)
        {
            this.dataFile.release();
        }
        if (this.dataPropertyHelper != null)
        {
            this.dataPropertyHelper.remove();
        }
    }

    /**
     * Returns the length of the data, or -1 if there is no data.
     */
    public long getDataLength() throws RepositoryException
    {
        try
        {
            prepareInputStream();
        }
        catch (CMException ex)
        {
            throw new RepositoryException(ex.getMessage());
        }

        // -1 marks no data, distinct from a stream of zero length.
        long dataLength = -1;
        if (this.inputStream != null)
        {
            dataLength = this.inputStream.length();
        }
        return dataLength;
    }
}
