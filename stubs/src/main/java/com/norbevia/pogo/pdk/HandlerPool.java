/*
 * Stand-in for the dispatcher's (Pogo) handler pool: the engine's handlers by name.
 */
package com.norbevia.pogo.pdk;

import java.util.Map;

public class HandlerPool
{
	private final Map<String, Handler> handlers;

	public HandlerPool(Map<String, Handler> handlers)
	{
		this.handlers = handlers;
	}

	public Handler find(String name)
	{
		return handlers.get(name);
	}
}
