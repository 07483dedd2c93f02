/*
 * Counts outstanding metadata-service method runs: registering a processor adds one and links the
 * processor back here, its completion subtracts one, and reset forces zero. Every method
 * synchronizes on the instance.
 */
package com.norbevia.cm.connectors.MDSRVConnector;

public class MDSRVResponseManager {
	private int outstandingRequests = 0;

	public synchronized void methodProcessorCompleted() {
		outstandingRequests--;
	}

	public synchronized void registerProcessor(
			MDSRVAsyncBusMethodProcessor processor) {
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
