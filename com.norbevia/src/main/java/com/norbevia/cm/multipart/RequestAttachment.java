/*
 * Holds the metadata that every request attachment shares: the name, the declared content type and
 * its parsed ContentTypes.Type, the content and transfer encodings, the size and a compressed
 * flag. Subclasses fill in size and compressed. They override isFile, getTempInputStream and
 * DeleteTheFileIfExists to expose their stored data, while the base versions report no file and no
 * stream and only reset size.
 */
package com.norbevia.cm.multipart;

public abstract class RequestAttachment
{
    RequestAttachment(String name)
    {
        m_name = name;
        size = 0;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isFile()
    {
        return false;
    }

    public boolean isDeploymentFile()
    {
        return false;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getContentEncoding()
    {
        return contentEncoding;
    }

    public long getSize()
    {
        return size;
    }

    public boolean isCompressed()
    {
        return compressed;
    }

    public String getContentTransferEncoding()
    {
        return contentTransferEncoding;
    }

    public java.io.InputStream getTempInputStream()
        throws com.norbevia.accman.jcam.crypto.CAMCryptoException, java.io.IOException, com.norbevia.cm.server.CMException
    {
        return null;
    }

    public void DeleteTheFileIfExists()
    {
        size = 0;
    }

    public void setContentType(String enc)
        throws com.norbevia.cm.server.CMException
    {
        // getType runs first, so if it throws CMException neither type nor contentType changes.
        // Subclasses that read type, such as the file attachment, rely on this running before they
        // load data.
        type = ContentTypes.getType(enc);
        contentType = enc;
    }

    public void setContentEncoding(String enc)
    {
        contentEncoding = enc;
    }

    public void setContentTransferEncoding(String enc)
    {
        contentTransferEncoding = enc;
    }

    private String m_name;
    protected String contentType;
    protected String contentEncoding;
    protected ContentTypes.Type type;
    protected String contentTransferEncoding;
    protected long size;
    protected boolean compressed;

}
