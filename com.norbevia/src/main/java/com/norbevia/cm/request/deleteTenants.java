/*
 * Reuses the v1 delete-tenants request unchanged, except that its method namespace is NS_CM.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.store.CMStore;

public class deleteTenants extends com.norbevia.cm.request.contentManagerService.v1.deleteTenants
{
	public deleteTenants (CMStore rStoreRef_){
		super(rStoreRef_);
    }
    
    protected CMSOAPConstants.XMLNamespace getMethodNamespace()
    {
        return CMSOAPConstants.NS_CM;
    }

}
// End of class deleteTenants
