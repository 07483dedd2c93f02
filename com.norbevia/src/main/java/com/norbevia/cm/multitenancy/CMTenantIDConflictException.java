/*
 * Carries a search path and an ancestors value alongside the CMException code and parameters, so
 * code that catches the conflict can read both back through the two getters.
 */
package com.norbevia.cm.multitenancy;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.server.CMException;

/**
 * TenantIDConflictException
 * 
 * <p>
 * Extends the parent, to add two extra return values.
 * </p>
 */
public class CMTenantIDConflictException
    extends CMException
{
    private String searchPath;

    private CMAncestors ancestors;

    public CMTenantIDConflictException(String sCode, CMException.Parm[] parms, String searchPath, CMAncestors ancestors)
    {
        super(sCode, parms);
        this.searchPath = searchPath;
        this.ancestors = ancestors;
    }

    public String getSearchPath()
    {
        return searchPath;
    }

    public CMAncestors getAncestors()
    {
        return ancestors;
    }

}
