/*
 * Contract for a message a background task reports: text, optional parameters and a severity code.
 */
package com.norbevia.cm.backgroundTaskPluginAPI;

import com.norbevia.cm.server.CMException;

public interface IBackgroundTaskMessage
{
	/**
	 * Severity codes run from 1 to 6; BackgroundTaskMessage replaces any other value with
	 * SEVERITY_ERROR.
	 */
	public static final int SEVERITY_FATAL = 1;
	public static final int SEVERITY_ERROR = 2;
	public static final int SEVERITY_WARNING = 3;
	public static final int SEVERITY_INFO = 4;
	public static final int SEVERITY_DEBUG = 5;
	public static final int SEVERITY_SUCCESS = 6;

	String getMessage();

	int getSeverity();

	CMException.Parm[] getParms();
}
