/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.config): reads list values of
 * the configuration, such as the URLs of the content managers.
 */
package com.norbevia.cmutils.config;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NorbeviaConfigParser
{
	/**
	 * The value is either the XML of a list (each leaf element holds one URL) or plain text with
	 * the URLs separated by white space, commas or semicolons. Null gives an empty list.
	 */
	public ArrayList<String> parseContentManagers(String value) throws ConfigurationException
	{
		ArrayList<String> urls = new ArrayList<String>();
		if (value == null)
			return urls;
		String text = value.trim();
		if (text.startsWith("<"))
		{
			try
			{
				Document doc = DocumentHelper.parseText(text);
				addLeafTexts(doc.getRootElement(), urls);
			}
			catch (DocumentException e)
			{
				throw new ConfigurationException("Cannot parse the list of content managers", e);
			}
		}
		else
		{
			for (String url : text.split("[\\s,;]+"))
			{
				if (url.length() > 0)
					urls.add(url);
			}
		}
		return urls;
	}

	private static void addLeafTexts(Element element, ArrayList<String> urls)
	{
		if (element.elements().isEmpty())
		{
			String url = element.getTextTrim();
			if (url.length() > 0)
				urls.add(url);
			return;
		}
		for (Iterator<Element> it = element.elementIterator(); it.hasNext();)
			addLeafTexts(it.next(), urls);
	}
}
