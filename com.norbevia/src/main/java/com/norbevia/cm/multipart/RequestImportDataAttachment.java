/*
 * Exposes one entry of a deployment archive as an attachment without copying it: each
 * getTempInputStream call opens data/<name> in the archive and wraps it with the size given at
 * construction.
 */
package com.norbevia.cm.multipart;

import com.norbevia.cm.util.CMDeploymentArchive;
import com.norbevia.cm.util.CMInputStreamWithSize;

public class RequestImportDataAttachment
    extends RequestAttachment
{
    public RequestImportDataAttachment(CMDeploymentArchive archive, String name, long size)
    {
        super(name);

        m_archive = archive;
        this.size = size;
    }

    public java.io.InputStream getTempInputStream()
    throws com.norbevia.cm.server.CMException
    {
        java.io.InputStream is = m_archive.getInputStream("data/" + getName());

        return new CMInputStreamWithSize(is, size);
    }

    private CMDeploymentArchive m_archive;
}
