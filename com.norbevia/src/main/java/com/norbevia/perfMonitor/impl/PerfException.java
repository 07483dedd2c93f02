package com.norbevia.perfMonitor.impl;

/**
 * Reports a perf monitor output that cannot be started, such as an unknown format or a location
 * that cannot be written.
 */
public class PerfException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept, and no cause is attached.
	 */
	public PerfException(String sMessage)	{	super(sMessage);	}
}
