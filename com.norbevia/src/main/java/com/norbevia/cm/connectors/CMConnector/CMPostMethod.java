/*
 * Base POST method for the content manager service, built with the SOAP action that
 * SoapActionHelper returns for contentManagerService.
 */
package com.norbevia.cm.connectors.CMConnector;

import com.norbevia.cm.connectors.BusSOAPPostMethod;
import com.norbevia.cm.server.SoapActionHelper;

public class CMPostMethod extends BusSOAPPostMethod
{

    /**
     * Constructs a CMPostMethod with no arguments.
     */
    public CMPostMethod()
    {
        super(SoapActionHelper.getFor("contentManagerService"));
    }
}
