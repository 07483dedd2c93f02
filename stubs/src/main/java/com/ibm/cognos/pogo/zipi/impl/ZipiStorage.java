/*
 * Stand-in for the dispatcher's per-thread record of the service a request thread is serving.
 */
package com.ibm.cognos.pogo.zipi.impl;

public final class ZipiStorage
{
	private static final ThreadLocal<String> currentService = new ThreadLocal<String>();

	private ZipiStorage()
	{
	}

	public static void setCurrentService(String service)
	{
		currentService.set(service);
	}

	public static void clearCurrentService()
	{
		currentService.remove();
	}
}
