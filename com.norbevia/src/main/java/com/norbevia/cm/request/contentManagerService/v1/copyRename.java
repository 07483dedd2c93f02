package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

/**
 * Copy that takes the new names from the newNames element
 **/
public class copyRename extends copy
{

    
    public copyRename( CMStore store_ )
    {
        super( store_ );
    }


    /**
     * Extract the new names list
     **/
    protected XMLElement getNewNames(XMLElement requestElement)
    {
        return requestElement.getOptionalChildWithName( "newNames" );
    }



}
