package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

/**
 * Handles the update operation.
 */
public class update extends com.norbevia.cm.request.update
{

    /**
     * Creates a new update instance.
     * 
     * @param store The CMStore associated with this request.
     */

    public update(CMStore store)
    {
        // Only the tag name, prefix and namespace differ for v1; the update logic itself is
        // inherited.
        super(store);
    }

    /**
     * Returns the response tag
     * 
     * @return Returns the response tag for this handler
     */
    protected String getUpdateResultString()
    {
        return "result";
    }

    /**
     * Retrieve the namespace prefix for the CM namespace
     * 
     * @return The namespace prefix for the CM namespace
     */
    protected String getCMPrefixString()
    {
        return "cm1";
    }

    /**
     * Retrieve the URL of the CMS V1 schema
     * 
     * @return The URL of the CMS V1 schema
     */
    protected String getCMS_V1Namespace()
    {
        return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }

}
