package com.norbevia.cm.connectors;

import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;

import java.io.InputStream;

/**
 * This interface describes a general interface for
 * processing asynchronous SOAP calls to Bibus.
 *
 */
public interface AsyncResponseProcessor {
	/**
	 * Handles the status codes for an HTTP Response.
	 * @param method method used to get response status code from
	 */
    public void processStatusCodes(BusMethod method);

    /**
     * Processes the response from an asynchronous request.
     *
     * @param responseReader stream used for retrieving the response
     * @return AsyncRequestState
     * @throws CMException if an error occurred during processing
     */
    public AsyncRequestState processResponse(InputStream responseReader) throws CMException;

}
