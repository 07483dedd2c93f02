/*
 * Binds the base listArchives request to version 1 of the service: array elements are named
 * result, and the cm1 prefix and its namespace are supplied.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

public class listArchives extends com.norbevia.cm.request.listArchives 
{

    public listArchives(CMStore cmstore)
    {
        super(cmstore);
    }
    protected String getArrayElementName() { return "result"; }

    protected String getCMPrefixString()
    {
	return "cm1";
    }

    protected String getCMS_V1Namespace()
    {
	return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }
    
}
