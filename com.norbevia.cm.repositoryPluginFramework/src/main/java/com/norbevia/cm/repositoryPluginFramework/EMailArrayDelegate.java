/*
 * Collects the trimmed text of each item element as the reader is advanced. An item start tag
 * turns collection on, and the next end tag stores the text.
 */
package com.norbevia.cm.repositoryPluginFramework;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class EMailArrayDelegate extends ArrayDelegate
{
	private static final String ITEM = "item";

	public EMailArrayDelegate(XMLStreamReader reader)
	{
		super(reader);
	}

	@Override
	public int next() throws XMLStreamException
	{
		int event = super.next();

		switch (event)
		{
		case XMLStreamConstants.START_ELEMENT:
			String localName = getLocalName();

			if (localName.equals(ITEM))
			{
				setActive(true);
			}
			break;

		case XMLStreamConstants.END_ELEMENT:
			// The first end tag seen while active ends the value, whether it closes the item
			// itself or an element nested inside it.
			if (isActive())
			{
				deactivate();
			}
			break;

		case XMLStreamConstants.CHARACTERS:
			if (isActive())
			{
				getStringBuilder().append(getText());
			}
			break;
		}

		return event;
	}
}
