package com.norbevia.cm.accman;

import java.util.HashMap;

public class CMCAMNamespaces {

    public CMCAMNamespace find(String namespaceID) {
        return (CMCAMNamespace) namespaces_.get(namespaceID);
    }

    public void add(CMCAMNamespace namespace) {
        // A later namespace with the same ID replaces the earlier one.
        namespaces_.put(namespace.getID(), namespace);
        // Registering ":" also publishes it as the static NORBEVIA namespace, overwriting any
        // previous value.
        if(namespace.getID().equals(":")) CMCAMNamespace.NORBEVIA = namespace;
    }
    
    /**
     * Returns the live map, so callers' changes alter this registry.
     */
    public HashMap getAllCMCAMNamespaces()
    {
    	return namespaces_;
    }

    private HashMap namespaces_ /* of <CAM ID, CMCAMNamespace> */ = new HashMap();
   
}
