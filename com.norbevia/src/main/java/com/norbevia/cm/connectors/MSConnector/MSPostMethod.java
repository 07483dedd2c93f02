/*
 * Turns a monitor-service SOAP request string into UTF-8 bytes, traces the text and returns the
 * bytes in a new stream exactly as given. The constructor passes the monitor service's SOAP action
 * to the base post method.
 */
package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.connectors.BusSOAPPostMethod;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.SoapActionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MSPostMethod extends BusSOAPPostMethod
{
  public ByteArrayOutputStream authorizeRequest(String request) throws CMException
  {
	ByteArrayOutputStream requestStream = new ByteArrayOutputStream() ;
    byte[] unsignedRequest;
    try {
		unsignedRequest = request.getBytes("UTF-8");
      	CMIndications.CMTrace("cmRequestSoap", new CMException.Parm("request", new String(unsignedRequest, "UTF-8")));
		requestStream.write(unsignedRequest);
	} 
	catch (IOException e) 
	{
    	// Any I/O failure, from encoding or writing, is logged and rethrown as a connector error
    	// tagged with the "MS" connector name.
    	CMException cmex = new CMException(e, "cmConnectorIOError", new CMException.Parm[] { new CMException.Parm("connector", "MS") } );
    	CMIndications.logException(cmex);
		throw cmex;
	}
 
	return requestStream;
  }

  public MSPostMethod()
  {
    super(SoapActionHelper.getFor("monitorService"));
  }
}
