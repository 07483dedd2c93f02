package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.connectors.AsyncBusMethodProcessor;
import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.connectors.BusMethod;

/**
 * Runs a bus method and tells the response manager only when the run throws; a normal return does
 * not decrement the count here.
 */
public class MSAsyncBusMethodProcessor extends AsyncBusMethodProcessor {
	private MSResponseManager responseManager;

	public MSAsyncBusMethodProcessor(BusConnectionPool connectionPool,
			BusMethod method, AsyncResponseProcessor responseProcessor) {
		super(connectionPool, method, responseProcessor);
	}

	@Override
	public void run() {
		try {
			super.run();
		} catch (Throwable t) {
			// Null unless the processor was registered through a response manager.
			if (responseManager != null) {
				responseManager.methodProcessorCompleted();
			}
		}
	}

	public void setResponseManager(MSResponseManager responseManager) {
		this.responseManager = responseManager;
	}

}
