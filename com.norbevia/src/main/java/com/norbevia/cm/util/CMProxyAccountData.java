package com.norbevia.cm.util;

import com.norbevia.cm.properties.CMAncestors;

/**
 * CMProxyAccountData.java - a structure to keep the proxy account information in one place
 *
 */
public class CMProxyAccountData {
    /**
     * -1 and 0 are field defaults, but the only constructor overwrites every field.
     */
    private int objectID = -1;
    private int tenantID = 0;
    private boolean accountExisted = false;  // tells the caller whether the account
									     // existed at the time this data was bundled
    private CMAncestors ancestors = null;
    private String searchPath = null;

    public CMProxyAccountData(int objectID, int tenantID, boolean accountExisted,
                              CMAncestors ancestors, String searchPath) {
        this.objectID = objectID;
        this.tenantID = tenantID;
        this.accountExisted = accountExisted;
        this.ancestors = ancestors;
        this.searchPath = searchPath;
    }
    public int getObjectID() {
        return this.objectID;
    }
    public int getTenantID() {
        return this.tenantID;
    }
    public CMAncestors getAncestors() {
        return this.ancestors;
    }
    public String getSearchPath() {
        return this.searchPath;
    }
    /**
     * This reports the state captured when the data was bundled, not the current state of the
     * account.
     */
    public boolean accountExisted() {
        return this.accountExisted;
    }

}
