/*
 * Background task handler that ignores its initialization input and reports no run options. Each
 * execute blocks the worker thread in one long sleep until it is interrupted.
 */
package com.norbevia.cm.backgroundTaskMockPlugin;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskHandler;

import org.dom4j.Element;

public class MockBackgroundTaskHandler implements IBackgroundTaskHandler
{

	@Override
	public void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement)
	{

	}

	private long sleepTimeInMilliseconds = 1000000L;

	@Override
	public void execute(IBackgroundTaskExectutionContext context)
	{
		try
		{
			// An interrupt, which signals worker shutdown, ends the sleep early, and the caught
			// exception lets execute return normally.
			Thread.sleep(sleepTimeInMilliseconds);
		}
		catch (InterruptedException ie)
		{
			// Signalled to quit
		}
	}

	@Override
	public Element getRunOptions()
	{
		return null;
	}

}
