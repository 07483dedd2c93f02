/*
 * Forwards every SAX event to a target handler while one element and its descendants are parsed,
 * then gives the reader back to the handler it had before. The first startElement arrives at depth
 * zero. It records the reader's current handler and installs this object in its place. A depth
 * counter rises on each start and falls on each end. When the counter returns to zero, the
 * previous handler is restored and also receives that closing endElement, so it sees the element
 * end even though it never saw the inner events.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic.sax.helper;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Class: ElementHandler
 * <br>
 * Descr:
 * This class is a filter between the XMLReader of SAX and a Handler. The handler is notified when the parsing of a particular
 * element has finished.
 */
public class ElementHandler implements ContentHandler {

	private ContentHandler parent;

	private ContentHandler target;

	private XMLReader reader;

	/**
	 * Nesting depth of the forwarded subtree; zero means this handler is not yet, or no longer,
	 * installed on the reader.
	 */
	private int level = 0;

	public ElementHandler(XMLReader reader, ContentHandler target) {
		super();
		this.reader = reader;
		this.target = target;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException {
		if (level == 0) {
			parent = reader.getContentHandler();
			reader.setContentHandler(this);
		}
		level++;
		target.startElement(uri, localName, qName, atts);

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The target sees the closing tag before the reader is switched back to the previous
		// handler.
		target.endElement(uri, localName, qName);
		level--;
		if (level == 0) {
			reader.setContentHandler(parent);
			parent.endElement(uri, localName, qName);

		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		target.characters(ch, start, length);

	}

	public void endDocument() throws SAXException {
		target.endDocument();

	}

	public void endPrefixMapping(String prefix) throws SAXException {
		target.endPrefixMapping(prefix);

	}

	public boolean equals(Object obj) {
		return target.equals(obj);
	}

	public int hashCode() {
		return target.hashCode();
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		target.ignorableWhitespace(ch, start, length);

	}

	public void processingInstruction(String target, String data) throws SAXException {
		this.target.processingInstruction(target, data);

	}

	public void setDocumentLocator(Locator locator) {
		target.setDocumentLocator(locator);

	}

	public void skippedEntity(String name) throws SAXException {
		target.skippedEntity(name);

	}

	public void startDocument() throws SAXException {
		target.startDocument();
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		target.startPrefixMapping(prefix, uri);
	}

	public String toString() {
		return target.toString();
	}

}
