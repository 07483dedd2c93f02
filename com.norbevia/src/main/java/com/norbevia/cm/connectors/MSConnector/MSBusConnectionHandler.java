/*
 * Builds the processors that run this connector's bus methods and counts how many are still
 * running, with one count per calling thread in a static ThreadLocal. isProcessing and clear
 * therefore see only the calling thread's manager, while each processor decrements the manager it
 * was registered with when its run ends.
 */
package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.connectors.AsyncBusConnectionHandler;
import com.norbevia.cm.connectors.AsyncBusMethodProcessor;
import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.server.CMException;

public class MSBusConnectionHandler extends AsyncBusConnectionHandler {

	private static ThreadLocal<MSResponseManager> responseManager = new ThreadLocal<MSResponseManager>() {
		@Override
		protected synchronized MSResponseManager initialValue() {
			return new MSResponseManager();
		}
	};

	public MSBusConnectionHandler() throws CMException {
		super(null);
	}

	private MSResponseManager getResponseManager() {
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
		MSAsyncBusMethodProcessor processor = new MSAsyncBusMethodProcessor(
				busPool, bm, responseProcessor);
		// The processor keeps this thread's manager, so its completion is counted here even when
		// it runs on another thread.
		getResponseManager().registerProcessor(processor);
		return processor;
	}
	
	public void clear() {
		getResponseManager().reset();
	}
}
