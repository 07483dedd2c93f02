/*
 * Connects the content manager to a request reporter owned by another handler in the engine.
 * compose_impl stores the engine and the required "reporterName" attribute. initialize later uses
 * both to look that handler up in the engine's handler pool. It then hands the handler's
 * RequestReporter to ContentManager and keeps it for getReporter. invokeImpl does no per-message
 * work.
 */
package com.norbevia.cm.server;

import com.norbevia.pogo.monitoring.RequestReporter;
import com.norbevia.pogo.monitoring.SimpleRequestReportingHandler;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class ContentManagerReporterHandler extends BasicHandler
{
	static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ContentManagerReporterHandler.class.getName());

    // Required Attribute
	private String reporterHandlerName;  // name of service reporter component

	private PogoEngine pogoEngine;
	private RequestReporter reporter;


	//Constructor
	public ContentManagerReporterHandler()
	{
		super(cat);
	}

	public RequestReporter getReporter()
	{
		return reporter;
	}

	public void compose_impl(PogoEngine engine) throws PogoException
	{
		pogoEngine = engine;
		reporterHandlerName = getRequiredAttribute(cat, "reporterName");
	}

	public void invokeImpl(MessageContext mc) throws PogoException
	{
	}

	public void initialize()
	{
		try
		{
			Handler h = pogoEngine.getHandlerPool().find(reporterHandlerName);

			// If the name is missing or names a handler of another type, reporter stays null and
			// only an error is logged.
			if (h != null && h instanceof SimpleRequestReportingHandler)
			{
				SimpleRequestReportingHandler srrh = (SimpleRequestReportingHandler)h;

				reporter = srrh.getRequestReporter();
				ContentManager.setReporter(reporter);
			}
			else
			{
				cat.error("Unable to find SimpleRequestReportingHandler named: \"" + reporterHandlerName + "\"");
			}
		}
		catch (Exception x)
		{
			cat.error("Retrieving " + reporterHandlerName + " failed", x);
		}
	}
}
