/*
 * Adapts the inherited activate request handling to version 1 of the content manager service by
 * supplying its search-path lookup, prefix and schema namespace.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class activate extends com.norbevia.cm.request.activate
{
    public activate(CMStore store)
    {
        super(store);
    }
    
    protected String getSearchPath(XMLElement requestElement) throws CMException
    {
        // activateURI overrides this method to read a uri child instead of searchPath.
        return requestElement.getChildNonNullValueWithName("searchPath");
    }

    protected String getCMPrefixString()
    {
        return "cm1";
    }
    
    protected String getCMS_V1Namespace()
    {
        return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }
}
