package com.norbevia.cm.cmbrowser.common;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class Utility
{
	// Builds an XPath concat() expression so that double quotes in the text are quoted safely
	public static String safeXPathString(String text)
	{
		// Output starts with an empty string literal so concat() always has at least two
		// arguments, even for one-segment text.
		StringBuffer buf = new StringBuffer(256);
		buf.append("concat(\"\"");
		
		if (text.length() == 0) 
		{
			// Empty text gives concat("","").
			buf.append(",\"\"");
		}
		else 
		{	
			int start = 0;
			int end;
			int len = text.length();
			int index = -1;
			while (start < len)
			{
				// Example: ab"c gives concat("", "ab", '"', "c").
				index = text.indexOf('"', start);
				if (index == -1) 
				{
					// Not found so just add up to this point
					end = len;
					buf.append(", \"");
					buf.append(text.substring(start, end));
					buf.append("\"");
					start = end;    
				}
				else 
				{
					// found so process and then move past " char
					end = index;
					// Only true when the quote is the very first character; a quote straight after
					// another quote still appends an empty "" segment here because end is not 0.
					if (end != 0) 
					{	
						buf.append(", \"");
						buf.append(text.substring(start, end));
						buf.append("\"");
						start = end;
					}
					buf.append(", '\"'");
					// Skips past the quote just emitted as '"'.
					start = start +1;
				}
			}
		}
		buf.append(")");
		return buf.toString();
	}		
	
	/**
	 * Escapes XML special characters in the path by letting dom4j serialise it as element text,
	 * then stripping the tags.
	 */
	public static String encodeSearchPath(String path)
	{
		Element element = DocumentFactory.getInstance().createElement("stubpath");
		element.setText(path);
		String xml = element.asXML();
		// Removes "<stubpath>", which is the name length plus 2.
		xml = xml.substring("stubpath".length() +2); // lose leading '<stubpath>'
		// Removes "</stubpath>", which is the name length plus 3.
		xml = xml.substring(0, 
				xml.length() 
				-"stubpath".length() 
				-3); // lose trailing '</stubpath>'
		return xml;
	}
}
