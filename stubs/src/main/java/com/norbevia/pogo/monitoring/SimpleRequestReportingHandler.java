/*
 * Stand-in for the dispatcher's (Pogo) reporting handler, which owns the request reporter of a
 * service.
 */
package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

public class SimpleRequestReportingHandler extends BasicHandler
{
	private final RequestReporter reporter = new RequestReporter();

	public SimpleRequestReportingHandler()
	{
		super(null);
	}

	public RequestReporter getRequestReporter()
	{
		return reporter;
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
	}

	public void compose_impl(PogoEngine engine) throws PogoException
	{
	}
}
