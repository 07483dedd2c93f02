/*
 * Builds the quoted SOAP action string for a service name from the first version that
 * BridgeHandler lists as supported, or from "999" when that list is empty.
 */
package com.norbevia.cm.server;

import com.ibm.cognos.internal.ombridge.BibusSoapAction;
import com.ibm.cognos.internal.ombridge.BridgeHandler;

import java.util.List;

public class SoapActionHelper
{
	/**
	 * Computed once when the class initializes, then reused by every getFor call.
	 */
	public static final String currentVersion = getCurrentVersion();

	public static String getFor(String serviceName)
	{
	    BibusSoapAction bibusSoapAction = new BibusSoapAction(BibusSoapAction.Format.IBM, serviceName, currentVersion);
	    StringBuilder buf = new StringBuilder();
		buf.append('"').append(bibusSoapAction.toString()).append('"');
		return buf.toString();
	}

	private static String getCurrentVersion()
	{
		List<String> versions = BridgeHandler.getSupportedVersions();
		return versions.isEmpty() ? "999" : versions.get(0);
	}
}
