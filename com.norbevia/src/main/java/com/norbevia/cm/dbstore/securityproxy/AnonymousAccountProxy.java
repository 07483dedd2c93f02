package com.norbevia.cm.dbstore.securityproxy;

import com.norbevia.cm.constants.CMError;

/**
 * Represents the Anonymous Account. It is created in the database store as a
 * proxy object like any other account.
 */
public class AnonymousAccountProxy extends AccountProxy {
    public AnonymousAccountProxy(int parentID) {
        // Empty tenant name, so template lookup goes straight to the template without a tenant
        // after the first empty-tenant query.
        super("::Anonymous", parentID, ""); //$NON-NLS-1$
    }

    @Override
    protected void addAccountSpecificPropertyValues() {
        // Replaces the parent's tenant, first-logon name and "_userid" values; the user name is
        // the localized anonymous name.
        addPropertyNameValuePair(AccountProxy.getAccountUsernameProperty(),
                getName());
    }

    /**
     * @return true if this account is anonymous, false for other accounts
     */
    @Override
    protected boolean isAnonymousCamID() {
        // Passed to the policy conversion so template policies are built for the anonymous
        // account.
        return true;
    }

    /**
     * Returns the text to be used as default name of the object. We use the
     * localized Anonymous string
     * 
     * @return the text to be used as default name of the object. We use the
     *         localized Anonymous string
     * 
     */
    @Override
    protected String getName() {
        return CMError.getMessage("cmInitAnonymous", null, null); //$NON-NLS-1$
    }
}
