/*
 * Stand-in for the maker's object-model bridge, which converts SOAP messages between versions of
 * the object model. The stand-in knows one version and passes every message through unchanged.
 */
package com.ibm.cognos.internal.ombridge;

import java.util.Collections;
import java.util.List;

public final class BridgeHandler
{
	/** the object-model version of the SOAP actions the tools send by default */
	private static final List<String> versions = Collections.singletonList("202004");

	private BridgeHandler()
	{
	}

	public static byte[] bridgeMessage(byte[] message, String soapAction, String passport)
	{
		return message;
	}

	/**
	 * @return the supported versions, newest first
	 */
	public static List<String> getSupportedVersions()
	{
		return versions;
	}
}
