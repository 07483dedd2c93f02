/*
 * Stand-in for the dispatcher's (Pogo) base handler: keeps the handler's name and configuration
 * element, hands invoke/compose to the subclass and leaves the other life cycle hooks empty.
 * Loggers are taken as Object: this module relocates LogKit (org.apache.log) into the maker's
 * shaded package, while the handlers pass plain LogKit loggers.
 */
package com.norbevia.pogo.pdk;

import org.dom4j.Element;

public abstract class BasicHandler implements Handler
{
	private String name;
	private Element config;

	public BasicHandler(Object logger)
	{
	}

	public abstract void invokeImpl(MessageContext mc) throws PogoException;

	public abstract void compose_impl(PogoEngine engine) throws PogoException;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void contextualize(Element config) throws PogoException
	{
		this.config = config;
	}

	public void compose(PogoEngine engine) throws PogoException
	{
		compose_impl(engine);
	}

	public void invoke(MessageContext context) throws PogoException
	{
		invokeImpl(context);
	}

	/**
	 * Reads an attribute of the handler's configuration element; a missing one is an error.
	 */
	protected String getRequiredAttribute(Object logger, String attribute) throws PogoException
	{
		String value = (config == null) ? null : config.attributeValue(attribute);
		if (value == null)
			throw new PogoException("Handler " + name + " is missing the required attribute \"" + attribute + "\"");
		return value;
	}

	public void configure(Configuration config)
	{
	}

	public void reconfigure(Configuration config)
	{
	}

	public void initialize()
	{
	}

	public void start()
	{
	}

	public void allServicesStarted()
	{
	}

	public void suspend()
	{
	}

	public void suspend(boolean immediately)
	{
	}

	public void resume()
	{
	}

	public void stop()
	{
	}

	public void dispose()
	{
	}
}
