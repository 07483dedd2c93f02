/*
 * Stand-in for the dispatcher's (Pogo) chain handler: hands a request to each handler of its
 * chain in turn.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.util.List;

public class ChainHandler extends BasicHandler
{
	private final List<Handler> chain;

	public ChainHandler(List<Handler> chain)
	{
		super(null);
		this.chain = chain;
	}

	public List<Handler> getChain()
	{
		return chain;
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
		for (Handler handler : chain)
			handler.invoke(mc);
	}

	public void compose_impl(PogoEngine engine) throws PogoException
	{
		for (Handler handler : chain)
			handler.compose(engine);
	}
}
