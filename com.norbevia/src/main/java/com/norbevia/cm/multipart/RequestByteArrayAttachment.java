/*
 * Buffers a whole multipart part in memory. The constructor reads the part body up to the boundary
 * and keeps the bytes; getBytes returns them, and each getTempInputStream call re-reads them
 * through a new stream.
 */
package com.norbevia.cm.multipart;

public class RequestByteArrayAttachment
    extends RequestAttachment
{

    RequestByteArrayAttachment(
        String name,
        java.io.InputStream in,
        String boundary,
        String contenttype)
        throws java.io.IOException
    {
        super(name);
        contentType = contenttype;

        java.io.FilterInputStream partInput;
        // The part reader is chosen only by whether the source supports mark, and either one ends
        // the body at the boundary.
        if (in.markSupported())
        {
            partInput = new BufferedPartInputStream(in, boundary);
        } else
        {
            partInput = new PartInputStream(in, boundary);
        }

        size = Load(partInput);
    }

    public java.io.InputStream getTempInputStream()
        throws java.io.FileNotFoundException
    {
        if (m_buf != null)
        {
            return new java.io.ByteArrayInputStream(m_buf);
        } else
        {
            return null;
        }
    }

    public void DeleteTheFileIfExists()
    {
        // Once the buffer is dropped, getTempInputStream returns null and getBytes returns null.
        m_buf = null;
        size = 0;
    }

    private long Load(java.io.InputStream partInput)
        throws java.io.IOException
    {
        java.io.ByteArrayOutputStream outBytes = new java.io.ByteArrayOutputStream();
        java.io.OutputStream out = outBytes;

        // contentType comes straight from the constructor argument, so a null type fails here with
        // NullPointerException, and macbinary is refused before any byte is read.
        if (contentType.equals("application/x-macbinary"))
        {
            throw new IllegalStateException("The content type application/x-macbinary is not supported by ContentManager");
        }

        byte[] buf = new byte[8192];
        int read;
        while ((read = partInput.read(buf)) != -1)
        {
            out.write(buf, 0, read);
            // size starts at 0 from the base constructor, so the total equals the length of m_buf.
            size += read;
        }

        m_buf = outBytes.toByteArray();
        return size;
    }

    public boolean isFile()
    {
        return false;
    }

    public byte[] getBytes()
    {
        return m_buf;
    }

    private byte[] m_buf;
}
