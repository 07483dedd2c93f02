/*
 * Adapts the base getActiveContentManager request to version 1 of the service by overriding two
 * hooks with the cm1 prefix and its namespace.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

public class getActiveContentManager extends com.norbevia.cm.request.getActiveContentManager
{
    public getActiveContentManager(CMStore cmstore)
    {
        super(cmstore);
    }

    protected String getCMPrefixString() { return "cm1"; }
    protected String getCMS_V1Namespace() { return "http://developer.norbevia.com/schemas/contentManagerService/1"; }
}
