/*
 * Wraps a StAX reader so that, as a caller advances it, the text inside selected elements is
 * gathered into a list of strings. Subclasses override next to switch collection on at a start
 * tag, append text while it is on, and call deactivate at the matching end tag.
 */
package com.norbevia.cm.repositoryPluginFramework;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

public class ArrayDelegate extends StreamReaderDelegate
{
	protected static final String VALUE = "value";

	private List<String> values = new ArrayList<String>();
	private StringBuilder strBuilder;
	private boolean active = false;

	public ArrayDelegate(XMLStreamReader reader)
	{
		super(reader);
	}

	public void addValue(String value)
	{
		values.add(value);
	}

	public List<String> getValues()
	{
		return values;
	}

	protected StringBuilder getStringBuilder()
	{
		if (strBuilder == null)
		{
			strBuilder = new StringBuilder();
		}

		return strBuilder;
	}

	protected void setStringBuilder(StringBuilder builder)
	{
		strBuilder = builder;
	}

	protected boolean isActive()
	{
		return active;
	}

	protected void setActive(boolean active)
	{
		this.active = active;
	}

	protected boolean isValue(String localName)
	{
		return localName.equals(VALUE);
	}

	protected void deactivate()
	{
		// Trims the collected text, so an element holding only whitespace adds an empty string. It
		// then drops the builder so the next element starts from empty.
		String value = getStringBuilder().toString().trim();
		addValue(value);
		setStringBuilder(null);
		setActive(false);
	}

}
