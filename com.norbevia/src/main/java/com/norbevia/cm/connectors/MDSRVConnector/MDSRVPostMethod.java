/*
 * Carries a SOAP request to the metadata service. The constructor picks the metadataService SOAP
 * action, and authorizeRequest encodes the request text as UTF-8, traces it, and returns the bytes
 * in a new stream.
 */
package com.norbevia.cm.connectors.MDSRVConnector;

import com.norbevia.cm.connectors.BusSOAPPostMethod;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.SoapActionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MDSRVPostMethod extends  BusSOAPPostMethod {

	public MDSRVPostMethod() {
		super(SoapActionHelper.getFor("metadataService"));
	}

	@Override
	public ByteArrayOutputStream authorizeRequest(String request) throws CMException {
		ByteArrayOutputStream requestStream = new ByteArrayOutputStream();
		try {
			byte response[] = request.getBytes("UTF-8");
			CMIndications.CMTrace("cmRequestSoap",
					new CMException.Parm("request", new String(response, "UTF-8")));
			requestStream.write(response);
			return requestStream;
		}
		catch (IOException e) {
			CMException cmex = new CMException(e, "cmConnectorIOError",
					new CMException.Parm[] { new CMException.Parm("connector", "MDSRV") });
			CMIndications.logException(cmex);
			throw cmex;
		}
	}
		
}
