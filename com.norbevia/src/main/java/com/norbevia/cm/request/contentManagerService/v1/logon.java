/*
 * Binds the base logon request to version 1 of the service, telling it which children of the
 * request element hold credentials and roles, and supplying cm1 with its namespace.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class logon extends com.norbevia.cm.request.logon
{
    public logon(CMStore cmstore)
    {
        super(cmstore);
    }

    /**
     * Unlike roles, credentials use the non-optional lookup, which is declared to throw
     * CMException.
     */
    protected XMLElement getCredentials(XMLElement xmlCMSEl) throws CMException
    {
    	return xmlCMSEl.getChildWithName("credentials");
    }

    protected XMLElement getRoles(XMLElement xmlCMSEl)
    {
        return xmlCMSEl.getOptionalChildWithName("roles");
    }

    protected String getCMPrefixString() { return "cm1"; }
    protected String getCMS_V1Namespace() { return "http://developer.norbevia.com/schemas/contentManagerService/1"; }
}
