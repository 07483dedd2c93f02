/*
 * Stand-in for the dispatcher's (Pogo) StAX factory: hands on to javax.xml.stream, namespace
 * aware, without loading external entities.
 */
package com.norbevia.pogo.stax.stream;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class XMLStreamFactory
{
	private static final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	private static final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

	static
	{
		inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	private XMLStreamFactory()
	{
	}

	public static XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException
	{
		return inputFactory.createXMLStreamReader(reader);
	}

	public static XMLStreamWriter createXMLStreamWriter(Writer writer) throws XMLStreamException
	{
		return outputFactory.createXMLStreamWriter(writer);
	}
}
