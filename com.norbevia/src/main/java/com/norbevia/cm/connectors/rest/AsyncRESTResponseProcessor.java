/*
 * Default response processor for REST calls: it reads neither the body nor the status codes and
 * only changes a request-state code.
 */
package com.norbevia.cm.connectors.rest;

import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;

import java.io.InputStream;

public class AsyncRESTResponseProcessor implements AsyncResponseProcessor {

    protected AsyncRequestState response = null;

    public AsyncRESTResponseProcessor() {
	response = new AsyncRequestState(4);
    }

    @Override
    public AsyncRequestState processResponse(InputStream responseStream) throws CMException {

	// The stream is never read; any processed response sets code 1 on the state object that the
	// constructor created with code 4.
	response.setRequestState(1);

	return response;
    }

    @Override
    public void processStatusCodes(BusMethod method) {
    }

}
