/*
 * Stand-in for the maker's SOAP action value of a service at an object-model version.
 */
package com.ibm.cognos.internal.ombridge;

public class BibusSoapAction
{
	public enum Format
	{
		/** http://www.ibm.com/xmlns/prod/norbevia/&lt;service&gt;/&lt;version&gt;/ */
		IBM
	}

	private final Format format;
	private final String service;
	private final String version;

	public BibusSoapAction(Format format, String service, String version)
	{
		this.format = format;
		this.service = service;
		this.version = version;
	}

	public String toString()
	{
		return "http://www.ibm.com/xmlns/prod/norbevia/" + service + "/" + version + "/";
	}
}
