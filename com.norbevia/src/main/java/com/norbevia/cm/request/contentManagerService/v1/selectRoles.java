/*
 * Adapts the generic selectRoles request to the contentManagerService v1 protocol by overriding
 * three hooks: where the roles element is found in the request, and which prefix ("cm1") and
 * namespace identify v1.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

//===================================================
/**
 * The contentManagerService v1 form of the selectRoles request.
 */
public class selectRoles extends com.norbevia.cm.request.selectRoles
{
    public
    selectRoles(CMStore store)
    {
        super(store);
    }


    /**
     * Looks up "roles" as an optional child of the request element, rather than a required one.
     */
    protected XMLElement
    getRoles(XMLElement requestElement)
    {
        return requestElement.getOptionalChildWithName("roles");
    }

    protected String
    getCMPrefixString()
    {
        return "cm1";
    }

    protected String
    getCMS_V1Namespace()
    {
        return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }

}

//========================== EOF =========================================
