package com.norbevia.cm.connectors.MSConnector;

/**
 * Simple manager that keeps track of outstanding requests
 * of the registered processors.
 */
public class MSResponseManager
{
	private volatile int outstandingRequests = 0;
	
	/**
	 * No floor check, so an extra completion notice drives the count below zero.
	 */
	public synchronized void methodProcessorCompleted()
	{
		outstandingRequests--;
	}
	
	public synchronized void registerProcessor(MSAsyncBusMethodProcessor processor)
	{
		// Links the processor back to this manager before counting it, so its completion can
		// decrement this count.
		processor.setResponseManager(this);
		outstandingRequests++;
	}
	
	public synchronized int getOustandingRequests()
	{
		return outstandingRequests;
	}
	
	public synchronized void reset()
	{
		outstandingRequests = 0;
	}
}
