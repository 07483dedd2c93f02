/*
 * Produces a FunctionHandler bound to the given execution context.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.server.CMExecutionContext;

public interface FunctionHandlerFactory<T extends FunctionHandler> {

	public T getFunctionHandler(CMExecutionContext ctx);
}
