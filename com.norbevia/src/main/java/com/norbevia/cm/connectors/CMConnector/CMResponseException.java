package com.norbevia.cm.connectors.CMConnector;

import com.norbevia.cm.server.CMException;

/**
 * Carries a fault code and whether the fault was on the server side; bServer_ is true when it was.
 */
public class CMResponseException extends CMException
{
    private static final long serialVersionUID = -6848935106422960212L;

    // Fault error code
    public String faultErrorCode_;

    //true if the fault was 'server', else, 'client'
    public boolean bServer_;

    /**
     * 
     * @param sCode
     * @param parms
     * @param bServer -- true if the fault is server, false if client
     * @param faultErrorCode
     */
    public CMResponseException(String sCode, Parm[] parms, boolean bServer, String faultErrorCode)
    {
        super(sCode, parms);
        faultErrorCode_ = faultErrorCode;
        bServer_ = bServer;
    }

    /**
     * Used when no parameters are needed, such as a reply that has no result.
     */
    public CMResponseException(String sCode, boolean bServer, String faultErrorCode)
    {
        super(sCode);
        faultErrorCode_ = faultErrorCode;
        bServer_ = bServer;
    }

    /**
     * Wraps the cause with a single parameter.
     */
    public CMResponseException(Exception e, String sCode, Parm parm, boolean bServer, String faultErrorCode)
    {
        super(e, sCode, new Parm[] { parm });
        faultErrorCode_ = faultErrorCode;
        bServer_ = bServer;
    }

    public CMResponseException(String sCode, Parm parm, boolean bServer, String faultErrorCode)
    {
        super(sCode, parm);
        faultErrorCode_ = faultErrorCode;
        bServer_ = bServer;
    }

}
