/*
 * Stand-in for the dispatcher's (Pogo) engine as handlers see it: the pool of its handlers.
 */
package com.norbevia.pogo.pdk;

public class PogoEngine
{
	private final HandlerPool handlerPool;

	public PogoEngine(HandlerPool handlerPool)
	{
		this.handlerPool = handlerPool;
	}

	public HandlerPool getHandlerPool()
	{
		return handlerPool;
	}
}
