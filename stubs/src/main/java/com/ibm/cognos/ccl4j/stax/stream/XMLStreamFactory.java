/*
 * Stand-in for the maker's common-library StAX factory: reads an XML document held in a string,
 * handing on to javax.xml.stream (namespace aware, no external entities).
 */
package com.ibm.cognos.ccl4j.stax.stream;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class XMLStreamFactory
{
	private static final XMLInputFactory inputFactory = XMLInputFactory.newInstance();

	static
	{
		inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	private XMLStreamFactory()
	{
	}

	public static XMLStreamReader createXMLStreamReader(String xml) throws XMLStreamException
	{
		return inputFactory.createXMLStreamReader(new StringReader(xml));
	}
}
