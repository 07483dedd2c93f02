/*
 * Burst helper whose parse collects the text of every item element, by handing the base class an
 * EMailArrayDelegate.
 */
package com.norbevia.cm.repositoryPluginFramework;

import javax.xml.stream.XMLStreamReader;

public class BurstEMailHelper extends BurstHelper
{
	public BurstEMailHelper(String stringValue)
	{
		super(stringValue);
	}

	@Override
	protected ArrayDelegate getDelegate(XMLStreamReader reader)
	{
		return new EMailArrayDelegate(reader);
	}
}
