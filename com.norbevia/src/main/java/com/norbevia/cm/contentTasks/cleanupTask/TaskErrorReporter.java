/*
 * Wraps another IRunnableErrorsReporter and forwards reports to it, filtered by a string audit
 * level that defaults to "minimal". Errors pass only at "trace", "full" or "basic", and success
 * messages only at "trace" or "full". History details always pass unfiltered. A list of action
 * reporters is also kept, whose counters this class resets, turns into summary history entries and
 * checks for failures.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.contentTasks.IRunnableErrorsReporter;
import com.norbevia.cm.contentTasks.actions.IActionReporter;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;

/**
 * TaskErrorReporter adds a 'layer' between calling objects and errorsReporter
 * for the purpose of being able to filter errors (i.e suppress certain errors
 * based on 'audit level')
 */

public class TaskErrorReporter implements IRunnableErrorsReporter,
		ITaskErrorReporter {

	// Reference to errorsReporter being wrapped
	private IRunnableErrorsReporter errorsReporter;

	/**
	 * Levels are compared by exact, case-sensitive equality. The default "minimal", or any
	 * unrecognised value, suppresses all errors and successes, while addHistoryDetail still
	 * forwards.
	 */
	private String auditLevel = "minimal";
	/**
	 * Filled only by addActionReporter and walked in insertion order, so summary entries appear in
	 * the order the reporters were added.
	 */
	private ArrayList<IActionReporter> actionReporters;

	/**
	 * Constructor. Creates the error reporter.
	 * 
	 * @param errorsReporter
	 *            the error reporter service
	 */
	public TaskErrorReporter(IRunnableErrorsReporter errorsReporter) {
		this.errorsReporter = errorsReporter;
		actionReporters = new ArrayList<IActionReporter>();
	}

	public void resetErrorsCounter() {
		for (IActionReporter actionReporter : actionReporters) {
			actionReporter.resetFailureCounter();
		}
	}

	public void resetSuccessCounter() {
		for (IActionReporter actionReporter : actionReporters) {
			actionReporter.resetSuccessCounter();
		}
	}

	/**
	 * Writes one "info" history entry per action reporter, bypassing the audit filter; with no
	 * reporters nothing is written.
	 */
	public void reportTotalSuccessAndError(String searchPath)
			throws CMException {
		String totalSuccessAndErrors;
		for (IActionReporter actionReporter : actionReporters) {
			totalSuccessAndErrors = actionReporter
					.getTotalSuccessAndFailuresMessage(searchPath);
			addHistoryDetail(totalSuccessAndErrors, "info");
		}
	}

	// TaskErrorReporter should basically be a wrapper. It should forward all
	// calls to errorsReporter object and
	// the only extra functionality it should provide is filtering errors based
	// on audit level.

	public void addHistoryDetail(String detail, String severity)
			throws CMException {
		// calling function to add history detail
		errorsReporter.addHistoryDetail(detail, severity);
	}

	public void reportError(CMException ex, String severity)
			throws CMException {
		// compareTo(...) == 0 acts as string equality. For example, at level "basic" this error is
		// forwarded, while reportSuccess drops successes.
		if (auditLevel.compareTo("trace") == 0
				|| auditLevel.compareTo("full") == 0
				|| auditLevel.compareTo("basic") == 0) {
			// add to report
			errorsReporter.reportError(ex, severity);
		}
	}

	public void reportError(String errCode, String severity,
			CMException.Parm[] parms) throws CMException {
		if (auditLevel.compareTo("trace") == 0
				|| auditLevel.compareTo("full") == 0
				|| auditLevel.compareTo("basic") == 0) {
			// add to report
			errorsReporter.reportError(errCode, severity, parms);
		}
	}

	public void reportErrorThrowable(String errCode, String severity,
			CMException.Parm[] parms, Throwable t) throws CMException {
		if (auditLevel.compareTo("trace") == 0
				|| auditLevel.compareTo("full") == 0
				|| auditLevel.compareTo("basic") == 0) {
			// add to report
			errorsReporter.reportErrorThrowable(errCode, severity, parms, t);
		}
	}

	public void reportTaskError(CMException ex, String severity)
			throws CMException {
		this.reportError(ex, severity);
	}

	public void reportTaskError(String errCode, String severity,
			CMException.Parm[] parms) throws CMException {
		this.reportError(errCode, severity, parms);
	}

	public void reportTaskErrorThrowable(String errCode, String severity,
			CMException.Parm[] parms, Throwable t) throws CMException {
		this.reportErrorThrowable(errCode, severity, parms, t);
	}

	/**
	 * A null argument is ignored, so the previous level is kept.
	 */
	public void setAuditLevel(String auditLevel) {
		if (auditLevel != null) {
			this.auditLevel = auditLevel;
		}
	}

	public void reportSuccess(String successMessage, CMException.Parm[] parms)
			throws CMException {
		// This filter is narrower than the error filter: "basic" logs errors but not successes.
		if (auditLevel.compareTo("trace") == 0
				|| auditLevel.compareTo("full") == 0) {
			String concatenatedMessage = concatenateMessageAndParams(
					successMessage, parms);
			errorsReporter.addHistoryDetail(concatenatedMessage,
					"info");
		}
	}

	public void reportSuccess(String message, String objectSearchPath)
	throws CMException{
		CMException.Parm[] parms = createObjectParameters(objectSearchPath);
		reportSuccess(message, parms);
	}
	private String concatenateMessageAndParams(String message,
			CMException.Parm[] parms) {
		// Builds the text by passing the message key and parameters to CMError.getMessage.
		return CMError.getMessage(message, parms, null);
	}

	public String getAuditLevel() {
		return auditLevel;
	}

	public CMException.Parm[] createObjectParameters(String objectSearchPath) {
		CMException.Parm[] parms = new CMException.Parm[1];
		parms[0] = new CMException.Parm("OBJECT", objectSearchPath);
		return parms;
	}
	
	/**
	 * Returns two parameters: OBJECT holding the path and EXCEPTION holding the throwable.
	 */
	public CMException.Parm[] createObjectExceptionParameters(String objectSearchPath, Throwable t) {
		CMException.Parm[] parms = new CMException.Parm[2];
		parms[0] = new CMException.Parm("OBJECT", objectSearchPath);
		parms[1] = new CMException.Parm("EXCEPTION", t);
		return parms;
	}	
	
	/**
	 * Goes through the filtered reportError with severity "error", using the message as the error
	 * code, so at level "minimal" the failure is not reported.
	 */
	public void reportFailure(String searchPath, Throwable t, String message) throws CMException {
		CMException.Parm[] parms = createObjectExceptionParameters(searchPath,t);
		reportError(message, "error", parms);		
	}

	public void reportFailureThrowable(String searchPath, Throwable t, String message) throws CMException {
		CMException.Parm[] parms = createObjectExceptionParameters(searchPath,t);
		reportErrorThrowable(message, "error", parms, t);
	}

	/**
	 * This reporter always answers false.
	 */
	public boolean isComplete() throws CMException {
		return false;
	}

	public void addActionReporter(IActionReporter actionReporter) {
		actionReporters.add(actionReporter);		
	}

	/**
	 * Returns true as soon as any action reporter has counted at least one failure, and false when
	 * there are none.
	 */
	public boolean isError() {
		for (IActionReporter actionReporter : actionReporters) {
			if (actionReporter.getFailureCounter() > 0) {
				return true;
			}
		}
		return false;
	}

}
