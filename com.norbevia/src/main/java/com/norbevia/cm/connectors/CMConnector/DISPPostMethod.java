/*
 * SOAP POST method for the dispatcher service, built with the SOAP action that SoapActionHelper
 * returns for dispatcherService.
 */
package com.norbevia.cm.connectors.CMConnector;

import com.norbevia.cm.connectors.BusSOAPPostMethod;
import com.norbevia.cm.server.SoapActionHelper;

public class DISPPostMethod extends BusSOAPPostMethod
{

    /**
     * Constructs a DISPPostMethod with no arguments.
     */
    public DISPPostMethod()
    {
       super(SoapActionHelper.getFor("dispatcherService"));
    }
}
