/*
 * Stand-in for the dispatcher's get-data route: as the dispatcher does, it composes the client's
 * GetDataHandler (service cmGetData) into its handler pool, configures it with the content
 * manager's URL and the installation's configuration, and invokes it for the /gd and /gdi path
 * infos with the request's message context.
 */
package com.norbevia.p2pd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cm.client.GetDataHandler;
import com.norbevia.pogo.handlers.logic.ChainHandler;
import com.norbevia.pogo.handlers.logic.PathinfoMappingHandler;
import com.norbevia.pogo.handlers.performance.PerformanceIndicationHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.HandlerPool;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.url2soap.InputStruct;
import com.norbevia.pogo.transport.url2soap.ParameterList;

public class GetDataServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private final String contentManager;
	private final GetDataHandler handler = new GetDataHandler();

	/**
	 * @param contentManager the URL of the content manager's servlet
	 */
	public GetDataServlet(String contentManager)
	{
		this.contentManager = contentManager;
	}

	@Override
	public void init() throws ServletException
	{
		// the dispatcher's root handler, whose chain routes requests by their path info
		PathinfoMappingHandler routing = new PathinfoMappingHandler();
		routing.setName("PathinfoMappingHandler");
		Map<String, Handler> pool = new HashMap<String, Handler>();
		pool.put("root_handler.the_dispatcher", new PerformanceIndicationHandler(new ChainHandler(Collections.<Handler>singletonList(routing))));
		handler.setName("cmGetData");
		pool.put(handler.getName(), handler);
		try
		{
			handler.compose(new PogoEngine(new HandlerPool(pool)));
		}
		catch (PogoException e)
		{
			throw new ServletException(e);
		}
		handler.configure(new Configuration(CCLConfigurationFactory.getInstance(),
				Collections.singletonMap(GetDataHandler.CONFIG_PARAM_CM_URL, contentManager), null));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		ParameterList parameters = new ParameterList();
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
		{
			for (String value : parameter.getValue())
				parameters.add(new InputStruct(parameter.getKey(), value));
		}
		Map<String, Object> context = new HashMap<String, Object>();
		context.put(GetDataHandler.HTTP_SERVLET_REQUEST, request);
		context.put(GetDataHandler.MSG_CONTEXT_SERVLET_RESPONSE, response);
		// the path info below the dispatcher's servlet: /gd or /gdi and what follows
		context.put(GetDataHandler.MSG_CONTEXT_PATH_INFO, request.getServletPath().substring("/servlet".length())
				+ ((request.getPathInfo() == null) ? "" : request.getPathInfo()));
		context.put(GetDataHandler.MSG_CONTEXT_URL_TO_SOAP_PARAM, parameters);
		try
		{
			handler.invoke(new MessageContext(context));
		}
		catch (PogoException e)
		{
			throw new ServletException(e);
		}
	}
}
