/*
 * Reads the answer to a schema lookup. processStatusCodes runs first and sets the success flag
 * only for status 200, and processResponse parses the JSON body only when that flag is set. From
 * the cm entry it records the index instance id and schema version, or notes that the index is
 * absent. Callers then read these results and shouldDeleteIndex.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.connectors.rest.AsyncRESTResponseProcessor;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;

public class GetIndexSchemaResponseProcessor extends AsyncRESTResponseProcessor {
	private static final TraceLogger logger = new TraceLogger();
	private String responseIndexUID = null;
	private String responseSchemaVersion = null;
	private boolean indexExists = true;
	private boolean success = false;
	private boolean invalid = false;

	public GetIndexSchemaResponseProcessor() {
		response = new AsyncRequestState(4);
	}

	@Override
	public void processStatusCodes(BusMethod method) {
		if (method.getStatusCode() != 200) {
			// Any non-200 status is audited with the path, code and text, then the calling thread
			// sleeps 30000 ms, shown in the message as 30 sec. An interrupt ends the wait early
			// with a printed stack trace, and success stays false.
			int waitTime = 30000;
			String msg = new StringBuffer().append("The request to ").append(method.getPath()).append(" failed: ")
					.append(method.getStatusCode()).append(" - ").append(method.getStatusText())
					.append(". Will retry again in ").append(waitTime / 1000).append(" sec.").toString();

			CMIndications.Audit_Message(msg);
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			success = true;
		}
	}

	@Override
	public AsyncRequestState processResponse(InputStream responseStream) throws CMException {
		// Without a 200 the body is never read and the state becomes code 3.
		if (!success) {
			response.setRequestState(3);
			return response;
		}
		// Expected response shape:
		// {
		// "cm": {
		// "schema": {
		// "id": "cm",
		// "uniqueid": "id",
		// "instance": "<index id>",
		// "version": "<schema version>",
		// "fields": [ ... ]
		// }
		// }
		// }
		try {
			JSONObject json = JSONObject.parse(responseStream);
			JSONObject index = (JSONObject) json.get("cm");
			if (index != null) {
				JSONObject schema = (JSONObject) index.get("schema");
				if (schema == null) {
					return setInvalidResponse(json.toString());
				}
				responseIndexUID = (String) schema.get("instance");
				responseSchemaVersion = (String) schema.get("version");
				log("CM.GetIndexSchemaResponseProcessor: schema= " + index.toString());
			} else {
				// This is OK, just means the index doesn't exist yet.
				indexExists = false;
				log("CM.GetIndexSchemaResponseProcessor: Index doesn't exist: " + json.toString());
			}
			// Both the found and the missing-index paths set code 1; when cm is absent, instance
			// and version stay null.
			response.setRequestState(1);
		} catch (IOException e) {
			// A parse failure marks the response invalid and clears success.
			setInvalidResponse(e.toString());
		}
		return response;
	}

	private AsyncRequestState setInvalidResponse(String message) {
		success = false;
		invalid = true;
		log("CM.GetIndexSchemaResponseProcessor: Invalid response: " + message);
		response.setRequestState(3);
		return response;
	}

	/**
	 * Returns false only when a 200 came back showing no cm index; a failed status, an invalid
	 * body or an existing index all give true.
	 */
	public boolean shouldDeleteIndex() {
		if (indexExists == false && success == true)
			return false;
		else
			return true;
	}

	public boolean success() {
		return success;
	}

	/**
	 * True once the service has answered 200 with a body that holds no readable schema.
	 */
	public boolean invalid() {
		return invalid;
	}

	private void log(String text) {
		logger.logInfo(text);
	}

	public String getSchemaVersion() {
		return responseSchemaVersion;
	}

	public String getIndexUID() {
		return responseIndexUID;
	}
}
