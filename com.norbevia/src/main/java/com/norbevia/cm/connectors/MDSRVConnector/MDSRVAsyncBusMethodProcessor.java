package com.norbevia.cm.connectors.MDSRVConnector;

import com.norbevia.cm.connectors.AsyncBusMethodProcessor;
import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.connectors.BusMethod;

/**
 * Runs a bus method and reports to its response manager when the run ends, whether it returns or
 * throws.
 */
public class MDSRVAsyncBusMethodProcessor extends AsyncBusMethodProcessor {
	private MDSRVResponseManager responseManager;

	public MDSRVAsyncBusMethodProcessor(BusConnectionPool connectionPool,
			BusMethod method, AsyncResponseProcessor responseProcessor) {
		super(connectionPool, method, responseProcessor);
	}

	@Override
	public void run() {
		try {
			super.run();
		} catch (Throwable t) {
		} finally {
			// The manager is null when the processor was never registered, so there is nothing to
			// decrement.
			if (responseManager != null) {
				responseManager.methodProcessorCompleted();
			}
		}
	}

	public void setResponseManager(MDSRVResponseManager responseManager) {
		this.responseManager = responseManager;
	}

}
