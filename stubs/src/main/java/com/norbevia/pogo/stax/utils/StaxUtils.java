/*
 * Stand-in for the dispatcher's (Pogo) StAX helpers.
 */
package com.norbevia.pogo.stax.utils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class StaxUtils
{
	private StaxUtils()
	{
	}

	/**
	 * Copies the element the reader is on (at the start of a document: its root element), with
	 * everything inside it, to the writer and flushes the writer. The reader is left on the
	 * element's end tag.
	 */
	public static void copyCurrentElement(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException
	{
		while (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
			reader.next();
		int depth = 0;
		do
		{
			switch (reader.getEventType())
			{
				case XMLStreamConstants.START_ELEMENT:
					depth++;
					writeStartElement(reader, writer);
					break;
				case XMLStreamConstants.END_ELEMENT:
					depth--;
					writer.writeEndElement();
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.SPACE:
					writer.writeCharacters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
					break;
				case XMLStreamConstants.CDATA:
					writer.writeCData(reader.getText());
					break;
				case XMLStreamConstants.COMMENT:
					writer.writeComment(reader.getText());
					break;
				case XMLStreamConstants.PROCESSING_INSTRUCTION:
					writer.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
					break;
				case XMLStreamConstants.ENTITY_REFERENCE:
					writer.writeEntityRef(reader.getLocalName());
					break;
				default:
					break;
			}
			if (depth > 0)
				reader.next();
		}
		while (depth > 0);
		writer.flush();
	}

	private static void writeStartElement(XMLStreamReader reader, XMLStreamWriter writer) throws XMLStreamException
	{
		String prefix = reader.getPrefix();
		String uri = reader.getNamespaceURI();
		writer.writeStartElement(prefix == null ? "" : prefix, reader.getLocalName(), uri == null ? "" : uri);
		for (int i = 0; i < reader.getNamespaceCount(); i++)
		{
			String nsPrefix = reader.getNamespacePrefix(i);
			if (nsPrefix == null || nsPrefix.length() == 0)
				writer.writeDefaultNamespace(reader.getNamespaceURI(i));
			else
				writer.writeNamespace(nsPrefix, reader.getNamespaceURI(i));
		}
		for (int i = 0; i < reader.getAttributeCount(); i++)
		{
			String attPrefix = reader.getAttributePrefix(i);
			String attUri = reader.getAttributeNamespace(i);
			if (attUri == null || attUri.length() == 0)
				writer.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
			else
				writer.writeAttribute(attPrefix == null ? "" : attPrefix, attUri, reader.getAttributeLocalName(i),
						reader.getAttributeValue(i));
		}
	}
}
