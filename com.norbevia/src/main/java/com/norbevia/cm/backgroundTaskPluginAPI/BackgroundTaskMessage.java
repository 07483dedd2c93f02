/*
 * Simple holder for a task message's text, its parameters and a severity code, as defined by
 * IBackgroundTaskMessage.
 */
package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.server.CMException;

public class BackgroundTaskMessage implements IBackgroundTaskMessage
{
	private String msg_;
	private int severity_;
	private CMException.Parm[] parms_;

	public BackgroundTaskMessage(String msg, CMException.Parm[] parms, int severity)
	{
		msg_ = msg;
		parms_ = parms;

		// Only the six declared severity constants are kept as given; any other value, such as 0
		// or 7, is stored as SEVERITY_ERROR, so getSeverity always returns a value from 1 to 6.
		if (severity == SEVERITY_FATAL || severity == SEVERITY_ERROR || severity == SEVERITY_WARNING
				|| severity == SEVERITY_INFO || severity == SEVERITY_DEBUG || severity == SEVERITY_SUCCESS)
		{
			severity_ = severity;
		}
		else
		{
			severity_ = SEVERITY_ERROR;
		}
	}

	@Override
	public String getMessage()
	{
		return msg_;
	}

	@Override
	public int getSeverity()
	{
		return severity_;
	}

	@Override
	public CMException.Parm[] getParms()
	{
		return parms_;
	}

}
