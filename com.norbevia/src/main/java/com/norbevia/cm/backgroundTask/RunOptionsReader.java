/*
 * Reads integer settings from named child elements of a task's run options, returning the given
 * default when the options, the child or its trimmed text is absent or empty.
 */
package com.norbevia.cm.backgroundTask;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class RunOptionsReader
{
	private final Element runOptions;

	public RunOptionsReader(Element taskRunOptions)
	{
		runOptions = taskRunOptions;
	}

	public int getIntValue(String elementName, int defaultValue)
	{
		Element element = runOptions!=null ? runOptions.element(elementName) : null;
	    if (element != null) {
			String value = element.getTextTrim();
			if (StringUtils.isNotEmpty(value)) {
				// Non-numeric text throws NumberFormatException instead of falling back; text such
				// as " 30 " is trimmed and yields 30.
				return Integer.parseInt(value);
			}
	    }
		return defaultValue;
	}	
}
