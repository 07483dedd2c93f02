/*
 * Base class for JSON REST calls on the bus. setBody serializes a JSON body into an in-memory
 * buffer. prepareRequest turns the buffer's length and a JSON content type into headers,
 * makeRequestTrusted adds a trust token header, and writeRequestBody copies the buffer to the
 * connection. Because the buffer is filled by setBody, setBody must run before prepareRequest or
 * Content-Length will not match.
 */
package com.norbevia.cm.connectors.rest;

import com.norbevia.accman.jcam.crypto.BATrustedRequestSession;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;

public abstract class BusRESTMethod extends BusMethod {
	/**
	 * Holds every byte passed through setBody and is never reset, so a second setBody call appends
	 * a second JSON document.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	protected static final String INDICES_ENDPOINT = "/indices";
	protected static final String SEARCH_ENDPOINT = "/search";
	protected static final String CM_INDEX_ENDPOINT = "/cm";
	protected static final String OBJECTS_ENDPOINT = "/objects";
	protected static final String BATCH_ENDPOINT = "/batch";

	public void prepareRequest() throws CMException {
		setRequestHeader("Content-Length", String.valueOf(out.size())); 
		setRequestHeader("Content-Type", "application/json; charset=utf-8");
	}

	public void makeRequestTrusted(CAMFactory camFactory) throws CMException {
		BATrustedRequestSession batrs;
		try {
			batrs = camFactory.createBATrustedSession();
			setRequestHeader("X-CA-Authorization", batrs.generateToken("CM"));
		} catch (CAMCryptoException ex) {
			// The error parameter names the request type Search for every subclass.
			throw new com.norbevia.cm.server.CMException(ex, "cmFailCreateTrustToken",
					new CMException.Parm[] { new CMException.Parm("ReqType", "Search") });
		}
	}

	protected boolean writeRequestBody(HttpState state, HttpConnection conn) throws IOException, HttpException {
		out.writeTo(conn.getRequestOutputStream());

		return true;
	}
	@Override
	public void setBody(Object body) {
		// A body that is not a JSONObject fails with ClassCastException; a write failure is only
		// logged and may leave the buffer partly filled.
		try {
			((JSONObject) body).serialize(out);
		} catch (IOException e) {
			CMIndications.logException(e);
		}
	}
}
