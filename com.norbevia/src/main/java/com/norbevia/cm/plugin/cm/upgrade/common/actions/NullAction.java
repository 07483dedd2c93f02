/*
 * Implements Action with empty configure and execute, so running it reads no XML and changes
 * nothing.
 */
package com.norbevia.cm.plugin.cm.upgrade.common.actions;

import org.dom4j.Element;

/**
 * An Action which does nothing.
 */
public class NullAction implements Action
{
	public void configure(Element element) throws Exception
	{
	}

	public void execute() throws Exception
	{
	}   
}
