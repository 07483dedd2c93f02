package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.store.CMStore;

/**
 * Extend v1 request handler for listTenants with a v2 version. All behaviour
 * is the same, only difference is the methodNamespace used to serialize the
 * response.
 */
public class listTenants extends com.norbevia.cm.request.contentManagerService.v1.listTenants
{
    /**
     * Public constructor for creating request handlers for requests.
     *
     * @param store A CMStore handle that the request should use when serving the request.
     */
    public listTenants(CMStore store)
    {
        // Behaviour comes entirely from the v1 handler; only the namespace differs.
        super(store);
    }

    /** {@inheritDoc}
     * @return {@link com.norbevia.cm.constants.CMSOAPConstants#NS_CM} */
    @Override
    protected CMSOAPConstants.XMLNamespace getMethodNamespace()
    {
        // This namespace is used when serializing the response, in place of the v1 one.
        return CMSOAPConstants.NS_CM;
    }

}
