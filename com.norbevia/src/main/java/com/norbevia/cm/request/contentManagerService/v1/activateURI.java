/*
 * Handles the URI form of the version-1 activate request, inheriting the cm1 prefix and other
 * behaviour but taking the search path from the request's uri child element.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class activateURI extends activate
{
    public activateURI(CMStore store)
    {
        super(store);
    }
    
    protected String getSearchPath(XMLElement requestElement) throws CMException
    {
        return requestElement.getChildNonNullValueWithName("uri");
    }

    protected String getCMS_V1Namespace()
    {
        return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }


}
