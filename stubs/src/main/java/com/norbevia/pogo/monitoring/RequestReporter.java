/*
 * Stand-in for the dispatcher's (Pogo) request reporter: counts a service's requests, their
 * outcome and time, and holds the status the service last reported.
 */
package com.norbevia.pogo.monitoring;

import java.util.concurrent.atomic.AtomicLong;

public class RequestReporter
{
	private final AtomicLong initialRequests = new AtomicLong();
	private final AtomicLong successes = new AtomicLong();
	private final AtomicLong failures = new AtomicLong();
	private final AtomicLong totalTime = new AtomicLong();
	private volatile String serviceStatus = ServiceStatus.UNKNOWN;

	public void incrementInitialRequests(String serviceName)
	{
		initialRequests.incrementAndGet();
	}

	public void reportSuccess(long elapsedTime)
	{
		successes.incrementAndGet();
		totalTime.addAndGet(elapsedTime);
	}

	public void reportFailure(long elapsedTime)
	{
		failures.incrementAndGet();
		totalTime.addAndGet(elapsedTime);
	}

	public void setServiceStatus(String status)
	{
		serviceStatus = status;
	}
}
