/*
 * Routes requests of the form /<segment>/<searchPath>/<property> to the PropertyHandler that the
 * injected factory registers for that property. The handler is passed the search path and the
 * caller's passport ID. setPropertyHandlerFactory must be called before handleRequest, since
 * runRequest dereferences the factory.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.PropertyHandler;
import com.norbevia.cm.rest.PropertyHandlerFactory;
import com.norbevia.cm.server.CMException;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ObjectsHandler extends AbstractHandler {

	private PropertyHandlerFactory factory;
	
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, CMException, HTTPException {
		StringTokenizer st = new StringTokenizer(request.getPathInfo(), "/");

		// Each nextToken call throws NoSuchElementException when the path has fewer than three
		// segments.
		st.nextToken(); // skip the first path segment
		String searchPath = st.nextToken();
		String property = st.nextToken();
		runRequest(request, response, searchPath, property);
	}
	
	private void runRequest(HttpServletRequest request, HttpServletResponse response, String searchPath, String property) throws CMException, IOException, HTTPException {

		// Unknown property names are rejected with 400 before any handler lookup.
		if (factory.isSupportedProperty(property)) {
			PropertyHandler handler = factory.getHandler(property);
			String passport = ctx.getAccManPassportID();
			handler.handle(request, response, searchPath, passport);
		} else {
			throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "Unsupported property");
		}
	}

	@Override
	public void setPropertyHandlerFactory (PropertyHandlerFactory factory) {
		this.factory = factory;
	}
}
