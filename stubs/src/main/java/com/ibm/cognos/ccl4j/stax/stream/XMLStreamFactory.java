/*
 * Stand-in for the maker's common-library StAX factory: reads an XML document held in a string,
 * handing on to the dispatcher's StAX factory (javax.xml.stream, namespace aware, no external
 * entities).
 */
package com.ibm.cognos.ccl4j.stax.stream;

import java.io.StringReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class XMLStreamFactory
{
	private XMLStreamFactory()
	{
	}

	public static XMLStreamReader createXMLStreamReader(String xml) throws XMLStreamException
	{
		return com.norbevia.pogo.stax.stream.XMLStreamFactory.createXMLStreamReader(new StringReader(xml));
	}
}
