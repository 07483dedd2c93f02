/*
 * Stand-in for the dispatcher's (Pogo) capacity notice: how many requests a service can take
 * at once.
 */
package com.norbevia.pogo.capacity;

public class ServiceCapacityConfiguration
{
	private final String serviceName;
	private final String instanceName;
	private final int capacity;

	public ServiceCapacityConfiguration(String serviceName, String instanceName, int capacity)
	{
		this.serviceName = serviceName;
		this.instanceName = instanceName;
		this.capacity = capacity;
	}

	public String getServiceName()
	{
		return serviceName;
	}
}
