/*
 * Builds a deployment attachment by letting callers write characters into a new temporary file.
 * The constructor chains the temp file stream, an optional gzip compressor, and either a
 * Base64DecodeWriter or a UTF-8 writer. Callers then call write any number of times and
 * finishWriting once, before reading the file through getTempInputStream or the name and path
 * getters.
 */
package com.norbevia.cm.multipart;

public class RequestImportAttachment
    extends RequestAttachment
{

    public RequestImportAttachment(String name, long theSize, boolean arrivedCompressed, boolean compressIt, boolean base64DecodeIt)
        throws java.io.IOException, com.norbevia.accman.jcam.crypto.CAMCryptoException
    {
        super(name);
        size = theSize;
        compressed = arrivedCompressed;

        // Each attachment gets its own temp stream. handledFileOutputStream_ keeps the raw file
        // stream, so the size, path and reading calls see the file itself rather than the
        // wrappers.
        handledFileOutputStream_ = new com.norbevia.cm.util.CMTempOutputStream();
        fileOut_ = handledFileOutputStream_;

        // Gzip is added only when compressIt is set and the data did not arrive compressed, so
        // already gzipped data is not compressed twice.
        if ((!compressed) && compressIt)
        {
            fileOut_ = new java.util.zip.GZIPOutputStream(handledFileOutputStream_);
        }

        // With base64DecodeIt, the written characters are treated as Base64 text and decoded into
        // bytes; otherwise they are encoded as UTF-8.
        if (base64DecodeIt)
        {
            writerOut_ = new Base64DecodeWriter(fileOut_);
        }
        else
        {
            writerOut_ = new java.io.OutputStreamWriter(fileOut_, "UTF-8");
        }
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

    public long getCompressedSize()
    {
        if (handledFileOutputStream_ != null)
        {
            return handledFileOutputStream_.getSize();
        }

        return 0;
    }

    /**
     * A positive size from the constructor wins. With 0 or a negative size, the temp stream's size
     * is used; for example, theSize 0 with a 2048-byte file gives 2048.
     */
    public long getSize()
    {
        if (size > 0)
        {
            // the size given at construction
            return size;
        }
        else
        {
            return getCompressedSize();

        }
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

    /**
     * Delete errors are ignored, and clearing the reference makes the name, path and stream
     * getters return null afterwards.
     */
    public void DeleteTheFileIfExists()
    {
        try
        {
            if (handledFileOutputStream_ != null)
            {
                handledFileOutputStream_.delete();
            }
        }
        catch (java.io.IOException ioe)
        {
        }

        handledFileOutputStream_ = null;
    }

    public void write(char buf[], int off, int len)
        throws java.io.IOException
    {
        writerOut_.write(buf, off, len);
    }

    public void write(String s)
        throws java.io.IOException
    {
        char xfer[] = new char[1024 * 8];

        // Copies the string in 8192-char slices through one buffer: a 20000-char string goes out
        // as 8192, 8192 and 3616 chars, and an empty string writes nothing.
        int N = s.length();
        for (int i = 0; i != N;)
        {
            int chunk = i + xfer.length;
            if (chunk > N)
                chunk = N;
            s.getChars(i, chunk, xfer, 0);
            writerOut_.write(xfer, 0, chunk - i);
            i = chunk;
        }
    }

    /**
     * Must be called before the file is read, because closing the writer finishes any gzip
     * trailer. Flush or close errors are thrown as an unchecked exception.
     */
    public void finishWriting()
    {
        try
        {
            writerOut_.flush();

            writerOut_.close();
        }
        catch (java.io.IOException ioe)
        {
            throw new RuntimeException("Finishing the attachment file failed", ioe);
        }

    }

    private java.io.OutputStream fileOut_ = null;
    private java.io.Writer writerOut_ = null;

    private com.norbevia.cm.util.CMTempOutputStream handledFileOutputStream_;

}
