/*
 * Binds the base move request to version 1 of the service: the target path comes from an optional
 * targetPath child, results are named result, and cm1 with its namespace is supplied.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class move extends com.norbevia.cm.request.move
{
    public move(CMStore cmstore)
    {
        super(cmstore);
    }

    /**
     * targetPath may be absent from the request, so the optional lookup is used here.
     */
    protected XMLElement getTargetSearchPath(XMLElement xmlCMSEl)
    {
        return xmlCMSEl.getOptionalChildWithName("targetPath");
    }

    protected String getMoveResultString()
    {
        return "result";
    }

    protected String getCMS_V1Namespace()
    {
	return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }

    protected String getCMPrefixString()
    {
	return "cm1";
    }

}
