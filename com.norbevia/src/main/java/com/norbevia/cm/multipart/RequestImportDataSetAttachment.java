/*
 * Wraps an already written temp file as a deployment attachment. The constructor takes the output
 * stream that wrote the file and keeps its underlying CMTempOutputStream, while size comes from
 * the caller. The file getters and getTempInputStream work from that stream and return null when
 * none was found.
 */
package com.norbevia.cm.multipart;

public class RequestImportDataSetAttachment
    extends RequestAttachment
{

    // the output stream wraps the underlying temp file stream,
    // so we need to dig out the file stream.
    public RequestImportDataSetAttachment(java.io.OutputStream out, String name, long theSize)
    {
        super(name);

        // Only a CountingOutputStream is unwrapped, and its inner stream must be a
        // CMTempOutputStream or the cast throws ClassCastException. Any other stream leaves
        // handledFileOutputStream_ null.
        if (out instanceof com.norbevia.cm.util.io.CountingOutputStream)
        {
           handledFileOutputStream_ = (com.norbevia.cm.util.CMTempOutputStream) ((com.norbevia.cm.util.io.CountingOutputStream) out)
                .getUnderlyingOutputStream();
        }

        size = theSize;
    }

    public boolean isFile()
    {
        return true;
    }

    public boolean isDeploymentFile()
    {
        return true;
    }


    /**
     * Get the name of the attachment file
     */
    public String getFileName()
    {
        if (handledFileOutputStream_ != null)
        {
            java.io.File file = handledFileOutputStream_.getFile();

            return file.getName();
        }

        return null;

    }

    /**
     * Always the size passed in; it is never read from the file.
     */
    public long getSize()
    {
           return size;
    }

    /**
     * Get the absolute path and file name
     */
    public String getFilePath()
    {
        if (handledFileOutputStream_ != null)
        {
            java.io.File file = handledFileOutputStream_.getFile();

            return file.getAbsolutePath();
        }

        return null;
    }

    public java.io.InputStream getTempInputStream()
        throws com.norbevia.accman.jcam.crypto.CAMCryptoException, java.io.IOException
    {
        if (handledFileOutputStream_ != null)
        {
            return handledFileOutputStream_.getInputStream();
        }
        else
        {
            return null;
        }
    }

    public void DeleteTheFileIfExists()
    {
        try
        {
            if (handledFileOutputStream_ != null)
            {
                handledFileOutputStream_.delete();
            }
        }
        catch (java.io.IOException ex)
        {
            // Unlike the other attachment types, delete failures are logged here; the reference is
            // cleared either way.
            com.norbevia.cm.indications.CMIndications.logException(ex);
        }

        handledFileOutputStream_ = null;
    }

    private com.norbevia.cm.util.CMTempOutputStream handledFileOutputStream_ = null;
}
