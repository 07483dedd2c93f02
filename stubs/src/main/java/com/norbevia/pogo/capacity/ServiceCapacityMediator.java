/*
 * Stand-in for the dispatcher's (Pogo) capacity mediator: keeps the capacity each service last
 * announced.
 */
package com.norbevia.pogo.capacity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceCapacityMediator
{
	private static final ServiceCapacityMediator instance = new ServiceCapacityMediator();

	private final Map<String, ServiceCapacityConfiguration> capacities = new ConcurrentHashMap<String, ServiceCapacityConfiguration>();

	public static ServiceCapacityMediator getInstance()
	{
		return instance;
	}

	public void notify(ServiceCapacityConfiguration configuration)
	{
		capacities.put(configuration.getServiceName(), configuration);
	}
}
