/*
 * Answers a GET or POST with a JSON object that maps each requested store id to its version
 * number. GET reads a comma-separated storeIDs query parameter. POST requires a JSON content type
 * and reads a storeIDs list from the body. Every string is parsed into an InternalStoreId, and a
 * single unparsable one rejects the whole request with 400 before the cache is touched. The cache
 * is asked once for all ids, and an empty list skips the cache and returns {}.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.Access;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.HttpMethods;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMStringUtils;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.Charsets;

@HttpMethods({ "GET", "POST" })
@Access("TRUSTED")
public class BulkVersionCheck extends AbstractHandler {

	static final String CONTENT_TYPE = "Content-Type";

	// STOREIDS and QP_IDS hold the same text: STOREIDS is the key in the POST body and QP_IDS is
	// the URL parameter.
	static final String STOREIDS = "storeIDs";
	static final String MIME_TYPE_JSON = "application/json";
	static final String QP_IDS = "storeIDs";

	public BulkVersionCheck() {

	}


	@Override
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException, CMException,
			HTTPException {

		InternalStoreId[] objectsToCheck = getObjectsToCheck(request);
		final JSONObject result;
		if (objectsToCheck.length != 0) {
			// Get the version numbers for all the cmids
			CMCache cache = CMExecutionContext.get().getStore().getCache();
			// versions[i] is taken as the version of objectsToCheck[i], and buildResult relies on
			// this pairing by position.
			int[] versions = cache.getVersionNumbers(objectsToCheck);

			// Convert results to JSON
			result = buildResult(objectsToCheck, versions);

		} else {
			result = new JSONObject();
		}
		writeRespose(response, result);
	}

	private void writeRespose(HttpServletResponse response, JSONObject result)
			throws IOException {
		ServletOutputStream os = response.getOutputStream();
		response.setContentType(MIME_TYPE_JSON);
		response.setStatus(HttpServletResponse.SC_OK);
		result.serialize(os);
	}

	private InternalStoreId[] getObjectsToCheck(HttpServletRequest request)
			throws HTTPException, IOException {
		// Only an exact "GET" reads the query string; every other method, including POST, reads
		// the request body.
		return convertStoreIds(request.getMethod().equals("GET") ? getObjectListFromQueryParameters(request)
				: getObjectListFromRequestBody(request));
	}

	/**
	 * Returns a list of storeids with property "storeIDs"
	 * @param request
	 * @return a list of storeids
	 * @throws HTTPException
	 * @throws IOException
	 */
	private List<String> getObjectListFromRequestBody(HttpServletRequest request)
			throws HTTPException, IOException {
		assertJsonContentType(request);
		JSONObject obj = parseRequestBody(request);
		Object value = obj.get(STOREIDS);
		// A body without storeIDs is not an error: it gives an empty list and so an empty {}
		// response.
		if ( value == null) return Collections.<String>emptyList();

		// Only the container type is checked here; the elements are taken to be strings as they
		// stand.
		if ( !(value instanceof List) ) {
			throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "Invalid payload");
		}
		// The list is expected to hold store id strings.
		return (List<String>) value;
	}

	/**
	 * Parses request body into JSONObject.
	 * 
	 * @param request
	 * @return the parsed request body
	 * @throws IOException
	 * @throws HTTPException
	 */
	private JSONObject parseRequestBody(HttpServletRequest request)
			throws IOException, HTTPException {
		InputStream is = request.getInputStream();
		try {
			// A parse failure reported as IOException becomes a 400 carrying the parser's message.
			return JSONObject.parse(new InputStreamReader(is, Charsets.UTF_8));
		}  catch (IOException e ) {
			throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "Invalid payload: " + e.getMessage());
		}
	}


	/**
	 * Validates that the request contains a JSON content type.
	 * @param request
	 * @throws HTTPException
	 */
	private void assertJsonContentType(HttpServletRequest request)
			throws HTTPException {
		// The raw header is preferred, with the servlet's content type as the fallback.
		String s = request.getHeader(CONTENT_TYPE);
		if (s == null)
			s = request.getContentType();

		if (s == null)
			throw new HTTPException(
					HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
		// Only the part before the first ';' is compared, and it must match exactly. For example,
		// "application/json; charset=utf-8" passes, while "text/plain" or "Application/JSON" gives
		// 415.
		ArrayList<String> parts = CMStringUtils.split(s, ';', true);
		if (!MIME_TYPE_JSON.equals(parts.get(0)))
			throw new HTTPException(
					HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
	}

	private List<String> getObjectListFromQueryParameters(HttpServletRequest request) {
		String s = request.getParameter(QP_IDS);
		// For example, storeIDs=a,b gives ["a","b"], and a missing parameter gives an empty list.
		return (s == null) ? Collections.<String> emptyList() : CMStringUtils
				.split(s, ',');
	}

	private InternalStoreId[] convertStoreIds(List<String> ids) throws HTTPException {
		InternalStoreId[] result = new InternalStoreId[ids.size()];
		int i = 0;
		for (String s : ids) {
			// A null result means the string is not a valid store id.
			InternalStoreId id = InternalStoreId.fromString(s);
			if (id == null)
				throw new HTTPException(
						HttpServletResponse.SC_BAD_REQUEST,
						"invalid id:" + s);
			result[i++] = id;
		}
		return result;
	}

	private JSONObject buildResult(InternalStoreId[] objectsToCheck,
			int[] version) {
		JSONObject result = new JSONObject();
		for (int i = 0; i < objectsToCheck.length; i++) {
			// Ids with the same string form share one key, with the later version replacing the
			// earlier one.
			result.put(objectsToCheck[i].toString(), version[i]);
		}
		return result;
	}

}
