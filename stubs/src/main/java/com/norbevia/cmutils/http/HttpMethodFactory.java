/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.http): makes and runs HTTP
 * requests (commons-httpclient 3) against one server.
 */
package com.norbevia.cmutils.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

public interface HttpMethodFactory
{
	/**
	 * A GET request for the URI; a relative URI is resolved against the factory's base URL.
	 */
	HttpMethod get(String uri);

	/**
	 * Sends the request and returns the HTTP status code; the response stays readable from the
	 * method until its connection is released.
	 */
	int execute(HttpMethod method) throws IOException;
}
