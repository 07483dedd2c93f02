package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.connectors.AsyncBusMethodProcessor;
import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.connectors.BusMethod;

/**
 * Runs a bus method and tells the response manager when the run ends, whether it returns or
 * throws.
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
		} finally {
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
