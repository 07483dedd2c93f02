/*
 * Runs one named function with the raw request parameters and writes the whole result, status
 * included, to the response.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface FunctionHandler {

	public void execute(HttpServletResponse response, String functionName, Map<String, String[]> params) throws CMException, IOException, HTTPException;
}
