/*
 * Lets content tasks report errors and history details at a named level and ask whether the run is
 * complete; every method may throw CMException.
 */
package com.norbevia.cm.contentTasks;

import com.norbevia.cm.server.CMException;

public interface IRunnableErrorsReporter
{
	void reportError(CMException e, String level) throws CMException;
	void reportError(String messageCode, String level, CMException.Parm[] parms) throws CMException;
	void addHistoryDetail(String message, String level) throws CMException;
	void reportErrorThrowable(String messageCode, String level, CMException.Parm[] parms, Throwable aThrowable) throws CMException;
	boolean isComplete() throws CMException;
}
