/*
 * Stand-in for the dispatcher's (Pogo) service configuration handed to configure/reconfigure:
 * the service's settings, its ICCL configuration and the CM part of the configuration response.
 */
package com.norbevia.pogo.pdk;

import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.util.Map;

import org.dom4j.Element;

public class Configuration
{
	private final ICCLConfiguration cclConfiguration;
	private final Map<String, String> values;
	private final Element cmResponse;

	public Configuration(ICCLConfiguration cclConfiguration, Map<String, String> values, Element cmResponse)
	{
		this.cclConfiguration = cclConfiguration;
		this.values = values;
		this.cmResponse = cmResponse;
	}

	public String getValue(String name)
	{
		return values.get(name);
	}

	public ICCLConfiguration getICCLConfiguration()
	{
		return cclConfiguration;
	}

	public Element getCmResponse()
	{
		return cmResponse;
	}
}
