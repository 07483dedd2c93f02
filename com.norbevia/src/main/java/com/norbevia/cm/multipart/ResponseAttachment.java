/*
 * Base for the multipart parts of a response. It holds the content type, transfer encoding, gzip
 * flag, Content-ID and byte-range fields, and writes each part's MIME header block, while
 * subclasses supply the body through write and may override getSize and release. writeHeader emits
 * Content-Type, an optional Content-Encoding, then Content-Transfer-Encoding, Content-ID and
 * Content-Length. Range-related lines follow for PDFs or partial writes, and a blank line ends the
 * headers.
 */
package com.norbevia.cm.multipart;

public abstract class ResponseAttachment
{
    public String getCID()
    {
        // The CID is generated on first use and then reused, so repeated calls return the same
        // value.
        if (cid == null || cid.length() <= 0)
        {
            cid = GenerateCID();
        }

        return cid;
    }

    public String getContentType()
    {
        return contenttype;
    }

    public void setContentType(String type)
    {
        contenttype = type;
    }

    public String getContentEncoding()
    {
        // The encoding is derived only from the gzip flag, so gzip is the only content encoding
        // this can report.
        if (isGZipped())
        {
            return "gzip";
        }
        else
        {
            return null;
        }
    }

    public String getContentTransferEncoding()
    {
        return contentTransferEncoding;
    }

    public void setContentTransferEncoding(String encoding)
    {
        contentTransferEncoding = encoding;
    }

    public boolean isGZipped()
    {
        return m_isGZipped;
    }

    public void setIsGZipped(boolean isIt)
    {
        m_isGZipped = isIt;
    }

    /**
     * Base parts report 0, which writeHeader puts into Content-Length unless a subclass overrides
     * this.
     */
    public long getSize()
    {
        return 0;
    }

    public abstract void write(java.io.OutputStream out)
        throws java.io.FileNotFoundException, java.io.IOException, com.norbevia.accman.jcam.crypto.CAMCryptoException,
        com.norbevia.cm.server.CMException;

    /**
     * No-op hook that subclasses can override to free what their write uses.
     */
    public void release()
    {
    }

    public static String GenerateCID()
    {
        StringBuffer s = new StringBuffer();
        s.append(s.hashCode()).append('.').append(System.currentTimeMillis()).append('@').append(guid_);

        return s.toString();
    }

    /**
     * Every line ends with CRLF, and an empty CRLF line closes the block. Lines are emitted in a
     * fixed order, with the optional ones skipped.
     */
    public void writeHeader(java.io.PrintStream out)
    {
        StringBuffer buf = new StringBuffer("Content-Type: ");
        buf.append(contenttype);
        out.print(buf);
        out.print("\r\n");

        if (isGZipped())
        {
            buf.replace(0, buf.length(), "Content-Encoding: gzip");
            out.print(buf);
            out.print("\r\n");
        }

        buf.replace(0, buf.length(), "Content-Transfer-Encoding: ");
        buf.append(contentTransferEncoding);
        out.print(buf);
        out.print("\r\n");

        buf.replace(0, buf.length(), "Content-ID: <");
        buf.append(getCID());
        buf.append(">");
        out.print(buf);
        out.print("\r\n");

        buf.replace(0, buf.length(), "Content-Length: ");
        buf.append(getSize());
        out.print(buf);
        out.print("\r\n");

        // mWriteEntire starts false, so this block runs unless a caller sets it. The extra line
        // comes from the CMPDFAttachmentMIMELine internal property and is skipped when that
        // property is empty.
        if (isPDF() || !mWriteEntire)
        {
            String s = com.norbevia.cm.server.ConfigurationFactory.getConfig().getInternalProp("CMPDFAttachmentMIMELine");
            if (s != null && s.length() > 0)
            {
                out.print(s);
                out.print("\r\n");
            }
            if (!mWriteEntire)
            {
                // Content-Range appears only when sizeBytes_ is positive. For example, startByte_
                // 0, endByte_ 499 and fullContentLength 1000 give Content-Range: bytes 0-499/1000.
                if (sizeBytes_ > 0)
                {
                    out.print("Content-Range: bytes ");
                    out.print(startByte_);
                    out.print("-");
                    out.print(endByte_);
                    out.print("/");
                    out.print(fullContentLength);
                    out.print("\r\n");
                }
            }
            out.print("Accept-Ranges: bytes \r\n");
        }

        out.print("\r\n");
    }

    /**
     * Writes the same header block as the PrintStream version, but also flushes the writer at the
     * end.
     */
    public void writeHeader(java.io.PrintWriter out)
    {
        StringBuffer buf = new StringBuffer("Content-Type: ");
        buf.append(contenttype);
        out.print(buf);
        out.print("\r\n");

        if (isGZipped())
        {
            buf.replace(0, buf.length(), "Content-Encoding: gzip");
            out.print(buf);
            out.print("\r\n");
        }

        buf.replace(0, buf.length(), "Content-Transfer-Encoding: ");
        buf.append(contentTransferEncoding);
        out.print(buf);
        out.print("\r\n");

        buf.replace(0, buf.length(), "Content-ID: <");
        buf.append(getCID());
        buf.append(">");
        out.print(buf);
        out.print("\r\n");

        buf.replace(0, buf.length(), "Content-Length: ");
        buf.append(getSize());
        out.print(buf);
        out.print("\r\n");

        if (isPDF() || !mWriteEntire)
        {
            String s = com.norbevia.cm.server.ConfigurationFactory.getConfig().getInternalProp("CMPDFAttachmentMIMELine");
            if (s != null && s.length() > 0)
            {
                out.print(s);
                out.print("\r\n");
            }
            if (!mWriteEntire)
            {
                if (sizeBytes_ > 0)
                {
                    out.print("Content-Range: bytes ");
                    out.print(startByte_);
                    out.print("-");
                    out.print(endByte_);
                    out.print("/");
                    out.print(fullContentLength);
                    out.print("\r\n");
                }
            }
            out.print("Accept-Ranges: bytes \r\n");
        }
        out.print("\r\n");
        out.flush();
    }

    /**
     * contenttype must be set before this or writeHeader is called, since a null value throws
     * NullPointerException here.
     */
    public boolean isPDF()
    {
        return contenttype.equalsIgnoreCase("application/pdf");
    }

    public long startByte_ = -1;  // -1 when undefined
    public long endByte_   = -1;  // -1 when undefined
    public long sizeBytes_ = -1;  // -1 when undefined

    public boolean mWriteEntire; // If not set, range headers are written
    protected long fullContentLength; // Full size of content

    private String cid;
    private String contenttype;
    private String contentTransferEncoding;
    private boolean m_isGZipped = false;

    /**
     * Fixed text after the @ in every generated CID.
     */
    private static String guid_ = "Norbevia.ContentManager";
}
