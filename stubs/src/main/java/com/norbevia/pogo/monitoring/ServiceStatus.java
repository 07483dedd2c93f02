/*
 * Stand-in for the dispatcher's (Pogo) service status names.
 */
package com.norbevia.pogo.monitoring;

public final class ServiceStatus
{
	public static final String UNKNOWN = "unknown";

	private ServiceStatus()
	{
	}
}
