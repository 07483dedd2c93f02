/*
 * Stand-in for the dispatcher's (Pogo) performance handler wrapped around another handler; the
 * stand-in only runs the handler it profiles.
 */
package com.norbevia.pogo.handlers.performance;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

public class PerformanceIndicationHandler extends BasicHandler
{
	private final Handler profiledHandler;

	public PerformanceIndicationHandler(Handler profiledHandler)
	{
		super(null);
		this.profiledHandler = profiledHandler;
	}

	public Handler getProfiledHandler()
	{
		return profiledHandler;
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
		profiledHandler.invoke(mc);
	}

	public void compose_impl(PogoEngine engine) throws PogoException
	{
		profiledHandler.compose(engine);
	}
}
