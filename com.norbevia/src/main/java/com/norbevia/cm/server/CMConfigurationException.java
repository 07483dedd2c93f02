/*
 * A configuration-specific CMException, so callers can catch configuration failures apart from
 * other CMExceptions. Each constructor passes its cause, message code and parameters straight to
 * the matching superclass constructor.
 */
package com.norbevia.cm.server;

public class CMConfigurationException extends CMException
{
    private static final long serialVersionUID = -3458062811588158579L;

    public CMConfigurationException(Throwable t)
    {
        super(t);
    }

    public CMConfigurationException(Throwable t, String sCode)
    {
        super(t, sCode);
    }

    public CMConfigurationException(String sCode)
    {
        super(sCode);
    }

    public CMConfigurationException(String sCode, Parm parm)
    {
        super(sCode, parm);
    }

    public CMConfigurationException(Throwable t, String sCode, Parm parm)
    {
        super(t, sCode, parm);
    }

    public CMConfigurationException(Throwable t, String sCode, Parm[] parm)
    {
        super(t, sCode, parm);
    }

    public CMConfigurationException(String sCode, Parm[] parm)
    {
        super(sCode, parm);
    }
}
