/*
 * Handles the reply to an asynchronous REST search call in two steps. processStatusCodes checks
 * the HTTP status, and processResponse parses the body into a JSONObject only when that status was
 * 200. Both steps update the inherited response state, and callers then read hasSuccessfulResponse
 * and getJsonResponse. Calling processResponse without a prior 200 leaves the body unread and the
 * JSON null.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.connectors.rest.AsyncRESTResponseProcessor;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;

public class SearchResponseProcessor extends AsyncRESTResponseProcessor {

	private static final TraceLogger logger = new TraceLogger("Trace.CM.CRAWLER");

	/**
	 * Set only by a 200 status and cleared again if the body fails to parse, so it is true only
	 * when getJsonResponse holds parsed JSON.
	 */
	private boolean isSuccess = false;

	private JSONObject jsonResponse;

	public SearchResponseProcessor() {
		response = new AsyncRequestState(4);
	}

	@Override
	public void processStatusCodes(BusMethod method) {
		int statusCode = method.getStatusCode();
		if (statusCode == 200) {
			isSuccess = true;
		} else {
			logger.logInfo("CM.SearchResponseProcessor: Request failed. Status code: " + statusCode);
			// Any code other than 200, including other 2xx codes, takes this path and leaves
			// isSuccess false.
			response.setRequestState(3);
		}
	}

	@Override
	public AsyncRequestState processResponse(InputStream responseStream) throws CMException {
		if (isSuccess) {
			try {
				jsonResponse = JSONObject.parse(responseStream);
				response.setRequestState(1);
			} catch (IOException e) {
				// Clearing the flag keeps hasSuccessfulResponse from reporting success when
				// jsonResponse was never set.
				isSuccess = false;
				logger.logInfo("CM.SearchResponseProcessor: Invalid response: " + e.toString());
				response.setRequestState(3);
			}
		}

		return response;
	}

	public boolean hasSuccessfulResponse() {
		return isSuccess;
	}

	public JSONObject getJsonResponse() {
		return jsonResponse;
	}

}
