package com.norbevia.cm.dbstore.securityproxy;

import com.norbevia.cm.properties.CMObjectClass;

/**
 * Represents a Namespace. NamespaceProxys are created in the database store as
 * proxy objects for the actual Namespaces.
 */
public class NamespaceProxy extends SecurityProxy {
    /**
     * Constructor.
     * 
     * @param camID
     * @param parentID
     */
    public NamespaceProxy(String camID, int parentID) {
        // No properties beyond the base ID and OWNER pairs are added.
        super(camID, CMObjectClass.NAMESPACE, parentID);
    }
}
