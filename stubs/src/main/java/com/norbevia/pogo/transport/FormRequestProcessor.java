/*
 * Stand-in for the dispatcher's (Pogo) form request processor: the SOAP action each URL form
 * method is sent with. Only the content manager's query method is known here.
 */
package com.norbevia.pogo.transport;

import com.ibm.cognos.internal.ombridge.BibusSoapAction;
import com.ibm.cognos.internal.ombridge.BridgeHandler;

import java.util.Collections;
import java.util.Map;

public class FormRequestProcessor
{
	/** form method to SOAP action; replaced as a whole by whoever reroutes a method */
	private static Map<String, String> methodToSoapActionMap = Collections.singletonMap("query",
			new BibusSoapAction(BibusSoapAction.Format.IBM, "contentManagerService",
					BridgeHandler.getSupportedVersions().get(0)).toString());
}
