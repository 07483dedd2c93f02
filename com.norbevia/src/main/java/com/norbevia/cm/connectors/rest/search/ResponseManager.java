/*
 * Counts REST requests still in flight. Registering a processor links it to this manager and adds
 * one, each completion subtracts one, and reset sets the count to zero.
 */
package com.norbevia.cm.connectors.rest.search;

/**
 * Keep track of all outstanding REST requests.
 */
public class ResponseManager {

	private int outstandingRequests = 0;
	
	public ResponseManager() {
	}
	
	public synchronized void methodProcessorCompleted() {
		outstandingRequests--;
	}
	
	public synchronized void registerProcessor(BusMethodProcessor processor) {
		processor.setResponseManager(this);
		outstandingRequests++;
	}
	
	public synchronized int getOustandingRequests() {
		return outstandingRequests;
	}
	
	public synchronized void reset() {
		outstandingRequests = 0;
	}
}
