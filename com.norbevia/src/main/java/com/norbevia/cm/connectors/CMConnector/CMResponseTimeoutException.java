/*
 * A CMException subtype for response timeouts, so callers can catch timeouts apart from other
 * failures; each constructor hands its code and any parameters straight to the parent.
 */
package com.norbevia.cm.connectors.CMConnector;

import com.norbevia.cm.server.CMException;

public class CMResponseTimeoutException extends CMException
{
    private static final long serialVersionUID = -1281951497696468581L;

    public CMResponseTimeoutException(String sCode, Parm[] parms)
    {
        super(sCode, parms);
    }
    
    public CMResponseTimeoutException(String sCode, Parm parm)
    {
        super(sCode, parm);
    }
    
    public CMResponseTimeoutException(String sCode)
    {
        super(sCode);
    }
}
