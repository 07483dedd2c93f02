package com.norbevia.cm.dbstore.securityproxy;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

/**
 * Proxy for a security object of the given object class, created in the
 * database store without a tenant.
 */
public class BasicProxy extends SecurityProxy {
    /**
     * Constructor
     * 
     * @param camID
     * @param objectClass
     * @param parentID
     */
    public BasicProxy(String camID, CMObjectClass objectClass, int parentID) {
        // Tenant ID is always added as empty, never taken from the caller.
        super(camID, objectClass, parentID);
    }

    /**
     * Extends the lists of property names and values (setup in the
     * superclass) with an empty tenant ID.
     */
    @Override
    protected void initializePropertyNameAndValueLists() throws CMException {
        super.initializePropertyNameAndValueLists();
        // Empty string marks an object without a tenant.
        addPropertyNameValuePair(CMProperty.TENANTID, ""); //$NON-NLS-1$
    }
}
