/*
 * Builds the processors that run metadata-service bus methods and counts how many are still
 * running. The counts live in a static ThreadLocal, so isProcessing and clear see only the calling
 * thread's manager.
 */
package com.norbevia.cm.connectors.MDSRVConnector;

import com.norbevia.cm.connectors.AsyncBusConnectionHandler;
import com.norbevia.cm.connectors.AsyncBusMethodProcessor;
import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.server.CMException;

public class MDSRVBusConnectionHandler extends AsyncBusConnectionHandler {

	private static ThreadLocal<MDSRVResponseManager> responseManager = new ThreadLocal<MDSRVResponseManager>() {
		@Override
		protected synchronized MDSRVResponseManager initialValue() {
			return new MDSRVResponseManager();
		}
	};

	public MDSRVBusConnectionHandler() throws CMException {
		super(null);
	}

	private MDSRVResponseManager getResponseManager() {
		return responseManager.get();
	}

	public boolean isProcessing() {
		if (getResponseManager().getOustandingRequests() != 0)
			return true;

		return false;
	}

	@Override
	protected AsyncBusMethodProcessor getBusMethodProcessor(
			BusMethod bm,
			AsyncResponseProcessor responseProcessor) {		
		MDSRVAsyncBusMethodProcessor processor = new MDSRVAsyncBusMethodProcessor(
				busPool, bm, responseProcessor);
		// Registering hands the calling thread's manager to the processor, which decrements that
		// same manager when its run ends, even when another thread runs it.
		getResponseManager().registerProcessor(processor);
		return processor;
	}
	
	public void clear() {
		getResponseManager().reset();
	}
}
