/*
 * Binds the base havePassportsExpired request to version 1 of the service by overriding the prefix
 * and namespace hooks with cm1 and its namespace.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

public class havePassportsExpired extends com.norbevia.cm.request.havePassportsExpired
{
    public havePassportsExpired(CMStore cmstore)
    {
        super(cmstore);
    }

    protected String getCMPrefixString() { return "cm1"; }
    protected String getCMS_V1Namespace() { return "http://developer.norbevia.com/schemas/contentManagerService/1"; }
}
