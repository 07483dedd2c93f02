/*
 * Common base for the SDS post methods, bound to the SOAP action registered for
 * eventManagementService.
 */
package com.norbevia.cm.connectors.SDSConnector;

import com.norbevia.cm.connectors.BusSOAPPostMethod;
import com.norbevia.cm.server.SoapActionHelper;

public class SDSPostMethod extends BusSOAPPostMethod {

	public SDSPostMethod() {
        super(SoapActionHelper.getFor("eventManagementService"));
    }

}
