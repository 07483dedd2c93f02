/*
 * Binds the base queryCount request to version 1 of the service in the same way as query: the
 * result element name, an optional searchPath child, and the cm1 prefix with its namespace.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class queryCount extends com.norbevia.cm.request.queryCount
{
    public queryCount(CMStore cmstore)
    {
        super(cmstore);
    }

    protected String getQueryCountResultString() { return "result"; }

    protected XMLElement getSearchPath(XMLElement xmlCMSEl)
    {
        return xmlCMSEl.getOptionalChildWithName("searchPath");
    }

    protected String getCMPrefixString() { return "cm1"; }

    protected String getCMS_V1Namespace() { return "http://developer.norbevia.com/schemas/contentManagerService/1"; }
}
