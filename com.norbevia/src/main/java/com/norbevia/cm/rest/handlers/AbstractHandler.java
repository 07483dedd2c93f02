package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.Access;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.Handler;
import com.norbevia.cm.rest.HttpMethods;
import com.norbevia.cm.rest.PropertyHandlerFactory;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AbstractHandler handles all non-property queries.
 */
@HttpMethods({ "GET" })
@Access("AUTHENTICATED")
public abstract class AbstractHandler implements Handler {
	/**
	 * The execution context for this request
	 */
	protected CMExecutionContext ctx;

	// Subclasses write the whole response themselves; HTTPException carries the status to report.
	@Override
	public abstract void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException, CMException,
			HTTPException;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.rest.Handler#setContext(com.norbevia.cm.server.CMExecutionContext)
	 */
	@Override
	public void setContext(CMExecutionContext ctx) {
		// Called before handleRequest so subclasses can use ctx.
		this.ctx = ctx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.rest.Handler#setPropertyHandlerFactory(com.norbevia.cm.rest.PropertyHandlerFactory)
	 */
	@Override
	public void setPropertyHandlerFactory(PropertyHandlerFactory factory) {
		// NOOP by default: Only over-ride if you use property handers
	}
}
