/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.xml): an XML namespace, its URI
 * and the prefix it is written with, and the namespaces of SOAP 1.1 section encoding.
 */
package com.norbevia.cmutils.xml;

public interface Namespace
{
	Namespace SOAPENV = new FixedNamespace("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV");
	Namespace SOAPENC = new FixedNamespace("http://schemas.xmlsoap.org/soap/encoding/", "SOAP-ENC");
	Namespace XSI = new FixedNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi");

	String getUri();

	String getPrefix();
}

class FixedNamespace implements Namespace
{
	private final String uri;
	private final String prefix;

	FixedNamespace(String uri, String prefix)
	{
		this.uri = uri;
		this.prefix = prefix;
	}

	public String getUri()
	{
		return uri;
	}

	public String getPrefix()
	{
		return prefix;
	}
}
