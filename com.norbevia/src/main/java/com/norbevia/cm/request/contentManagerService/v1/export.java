/*
 * Exposes the generic export request under the v1 content-manager service, changing only the XML
 * prefix and namespace the inherited code uses in its response.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

public class export extends com.norbevia.cm.request.export {

    /**
     * Constructor with required <code>CMStore</code> parameter.
     * 
     * @param store
     *        <code>CMStore</code>
     */
    public export(CMStore store) {
        super(store);
    }

    /**
     * 
     * @see com.norbevia.cm.request.export#getCMPrefixString()
     */
    protected String getCMPrefixString() {
        // Prefix used on the inherited response elements.
        return "cm1";
    }

    /**
     * 
     * @see com.norbevia.cm.request.export#getCMS_V1Namespace()
     */
    protected String getCMS_V1Namespace() {
        return "http://developer.norbevia.com/schemas/contentManagerService/1";
    }

}
