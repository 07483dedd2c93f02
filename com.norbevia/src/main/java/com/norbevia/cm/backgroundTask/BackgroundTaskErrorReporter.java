/*
 * Adapts the ITaskErrorReporter calls made by content tasks to a background task reporter handler.
 * Successes are sent as level-6 messages, and task errors as messages whose level is mapped from a
 * severity name. Message codes and their parameters are resolved into text through CMError before
 * being sent, and the parameters also travel with the message.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.BackgroundTaskMessage;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskReporterHandler;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.contentTasks.actions.IActionReporter;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskErrorReporter;
import com.norbevia.cm.server.CMException;

public class BackgroundTaskErrorReporter implements ITaskErrorReporter {

	private IBackgroundTaskReporterHandler reporterHandler;
	
	public BackgroundTaskErrorReporter(IBackgroundTaskReporterHandler reporterHandler){
		this.reporterHandler = reporterHandler;
	}
	
	@Override
	public void reportFailure(String searchPath, Throwable throwable,
			String message) throws CMException {
		reportFailureThrowable( searchPath, throwable, message);
	}

	@Override
	public void reportFailureThrowable(String searchPath, Throwable t,
			String message) throws CMException {
	}

	@Override
	public void reportSuccess(String successMessage, CMException.Parm[] parms)
			throws CMException {
		String concatenatedMessage = concatenateMessageAndParams(successMessage, parms);

		//print both success message and file being worked on
		reporterHandler.reportActionSuccess(
				new BackgroundTaskMessage(concatenatedMessage, parms,
				6));
	}

	@Override
	public void reportSuccess(String message, String objectSearchPath)
			throws CMException {
		// Wraps the search path as a single OBJECT parameter, then reports through the
		// parameter-array overload, so the resolved message can substitute it.
		reportSuccess(message, createObjectParameters(objectSearchPath));
	}

	@Override
	public void reportTaskError(CMException ex, String severity)
			throws CMException {
		// Any severity name not recognized, including null, falls back to level 2, the same level
		// as "error".
		int backgroundTaskSeverity = mapSeverities(severity, 2);
        reporterHandler.reportTaskError(ex, new BackgroundTaskMessage(
				ex.getMessage(), ex.getListExceptionParms_(), backgroundTaskSeverity));		
	}

	@Override
	public void reportTaskError(String errCode, String severity,
			CMException.Parm[] parms) throws CMException {
		// Builds an exception from the code and parameters so the handler always receives a
		// throwable, even when the caller has none.
		CMException ex = new CMException(errCode, parms);
		reportTaskErrorThrowable( errCode, severity, parms, ex);
	}

	@Override
	public void reportTaskErrorThrowable(String errCode, String severity,
			CMException.Parm[] parms, Throwable t) throws CMException {
		int backgroundTaskSeverity = mapSeverities(severity, 2);
		String concatenatedMessage = concatenateMessageAndParams(errCode, parms);
        reporterHandler.reportTaskError(t, new BackgroundTaskMessage(
				concatenatedMessage, parms, backgroundTaskSeverity));		
	}
	
	// maps a reporter severity name to the background task message level
	private int mapSeverities(String severity, int defaultBackgroundTaskSeverity){
		// Matching is exact and case-sensitive: "warn" gives 3, but "WARN" or "warning" keep the
		// default. The resulting order is fatal 1, error 2, warn 3, info 4, debug 5.
		int backgroundTaskSeverity = defaultBackgroundTaskSeverity;
		if ("error".equals(severity)) {
			backgroundTaskSeverity = 2;
		} else if ("fatal".equals(severity)) {
			backgroundTaskSeverity = 1;
		} else if ("info".equals(severity)) {
			backgroundTaskSeverity = 4;
		} else if ("warn".equals(severity)) {
			backgroundTaskSeverity = 3;
		} else if ("debug".equals(severity)) {
			backgroundTaskSeverity = 5;
		}
		return backgroundTaskSeverity;
	}
	
	private String concatenateMessageAndParams(String message, CMException.Parm[] parms){
		// The message argument is treated as a message code; the resolved text, not the raw code,
		// becomes the outgoing message.
		String concatenatedMessage = CMError.getMessage(
				message, parms, null);
		return concatenatedMessage;
	}
	
	public CMException.Parm[] createObjectParameters(String objectSearchPath) {
		CMException.Parm[] parms = { new CMException.Parm("OBJECT", objectSearchPath) };
		return parms;
	}

	@Override
	public void addActionReporter(IActionReporter actionReporter) {
	}

}
