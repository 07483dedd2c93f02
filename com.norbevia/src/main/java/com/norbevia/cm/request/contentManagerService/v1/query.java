/*
 * Binds the base query request to version 1 of the service: results are named result, the search
 * path comes from an optional searchPath child, and cm1 with its namespace is supplied.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class query extends com.norbevia.cm.request.query
{
    public query(CMStore cmstore)
    {
        super(cmstore);
    }

    protected String getQueryResultString() { return "result"; }

    protected XMLElement getSearchPath(XMLElement xmlCMSEl)
    {
        return xmlCMSEl.getOptionalChildWithName("searchPath");
    }

    protected String getCMPrefixString() { return "cm1"; }

    protected String getCMS_V1Namespace() { return "http://developer.norbevia.com/schemas/contentManagerService/1"; }
}
