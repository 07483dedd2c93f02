/*
 * Decides, for one background task, whether a failure or success is written to the audit and trace
 * logs, so that a repeated failure is written once rather than on every run. Each override first
 * reads the current level for its channel. A level of Integer.MAX_VALUE suppresses output, and
 * 10000 or 20000 lets everything through. Any other level filters failures through a per-channel
 * set of messages already seen. These sets start null and are created on the first failure, and a
 * null set is what marks a success as the first, so reset and the clear methods change later
 * success logging differently.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskMessage;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cmutils.config.ConfigurationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class LogOnceReporterHandler extends DefaultBackgroundTaskReporterHandler {

    protected static final String REPOSITORY_PARM = "REPOSITORY";
    /**
     * Messages of audit failures already written; stays null until the first audit failure, and
     * logSuccessToAudit treats that null as a first success.
     */
    private Set<String> auditFailures;
    private Set<String> traceFailures;
    /**
     * CMException codes, compared ignoring case, whose cause's message rather than their own is
     * used as the key for repeated failures.
     */
    private List<String> knownWrapperExceptionCodes;
    protected String auditCategory;

    public LogOnceReporterHandler(String theTaskLabel, Element taskRunOptionElement, 
    		List<String> knownWrapperExceptionCodes, String theAuditCategory) throws ConfigurationException {
        this(theTaskLabel, taskRunOptionElement, null, knownWrapperExceptionCodes, theAuditCategory);
    }

    public LogOnceReporterHandler(String theTaskLabel, Element taskRunOptionElement, 
    		TaskLoggingSystemWrapper logSys,
    		List<String> knownWrapperExceptionCodes, String theAuditCategory) throws ConfigurationException {
        super(theTaskLabel, taskRunOptionElement, logSys);
        this.knownWrapperExceptionCodes = knownWrapperExceptionCodes;
        this.auditCategory = theAuditCategory;
    }

    @Override
    protected boolean logThrowableToAudit( Throwable throwable )
    {
    	return logThrowable(getAuditLevel(), throwable, getAuditFailures());
    }

    private String getFailuresCauseMessage(Throwable throwable)
    {
    	String failureMessage = throwable.getMessage();
		if(throwable instanceof CMException) {
			CMException cmex = (CMException) throwable;
			if (isKnownWrapperException(cmex)) {
				// Prefers the standard cause and falls back to getException; if both are null the
				// wrapper's own message is kept as the key.
				Throwable cause = getCause(cmex);
				if(cause != null) {
					failureMessage = cause.getMessage();
				}
			}
		}
		return failureMessage;
    }

	private boolean isKnownWrapperException(CMException cmex) {
		String code = cmex.getCode();
		for (String knownWrapperExceptionCode : this.knownWrapperExceptionCodes) {
			if (code.equalsIgnoreCase(knownWrapperExceptionCode)) {
				return true;
			}
		}
		return false;
	}

	private Throwable getCause(CMException cmex) {
		Throwable cause = cmex.getCause();
		if (cause == null) {
			cause = cmex.getException();
		}
		return cause;
	}

	// Logs every failure at the most verbose levels, otherwise each distinct failure message only once
	private boolean logThrowable(int logLevel, Throwable throwable, Set<String> failures)
	{
		if (logLevel == Integer.MAX_VALUE) {
			return false;
		}
			
		if (logLevel == 20000 || logLevel == 10000) {
			return true;
		}
		
		String failureMessage = getFailuresCauseMessage(throwable);
		// Example: runs failing with messages A, A, B log A, skip the second A, then log B; a null
		// message is stored as one key like any other.
		if(!failures.contains(failureMessage)) {
			failures.add(failureMessage);
			return true;
		}
		return false;
	}

    @Override
    protected void printThrowableToAudit( Throwable throwable )
    {
		// Sets the execution context's category before logging, then writes at the fixed level
		// 50000 with status Warning.
		CMExecutionContext.get().setIPFCategory(auditCategory);
		logSys_.log(throwable, this.auditCategory, 50000, null, null, null, "Warning", false);
    }

    @Override
    protected boolean logSuccessToAudit() {
    	// Reads the field rather than getAuditFailures, so before any audit failure the null set
    	// makes this success count as the first one and it is logged.
    	return logSuccess(getAuditLevel(), auditFailures);
    }

	private boolean logSuccess(int logLevel, Set<String> failures) 
	{
		if (logLevel == Integer.MAX_VALUE) {
			return false;
		}

		if (logLevel == 20000 || logLevel == 10000 || isFirstSuccess(failures)) {
			return true;
		}

		// An existing but empty set, such as after clearAuditFailures, suppresses the success; a
		// non-empty set keeps every success logged until it is cleared.
		if (failures.size() == 0) {
			return false;
		}

		return true;
	}

    private Set<String> getAuditFailures() {
    	if (auditFailures == null) {
    		auditFailures = new HashSet<String>();
    	}
		return auditFailures;
	}

	private Set<String> getTraceFailures() {
		if (traceFailures == null) {
			traceFailures = new HashSet<String>();
		}
		return traceFailures;
	}
	
	protected int getAuditLevel() {
		return logSys_.getLogLevel(auditCategory);
	}
	
	protected boolean isFirstSuccess(Set<String> failures)
	{
		return (failures == null);
	}

    @Override
    protected void printSuccessToAudit( IBackgroundTaskMessage backgroundTaskMessage )
    {
    	CMExecutionContext.get().setIPFCategory(auditCategory);
		logSys_.audit(true, auditCategory, getAuditMessageLevel(backgroundTaskMessage), null, null, null, null, "Success", new String[] { backgroundTaskMessage.getMessage() });
    }

	@Override
	protected boolean logThrowableToTrace( Throwable throwable )
	{
		return logThrowable( getTraceLevel(), throwable, getTraceFailures() );
	}

	@Override
	protected boolean logSuccessToTrace( IBackgroundTaskMessage backgroundTaskMessage )
	{
		// The message argument is not used; the decision rests on the wrapper's cached trace
		// level, which changes only on reconfigure or initialize.
		return logSuccess( getTraceLevel(), traceFailures );
	}

	private int getTraceLevel() {
		return logSys_.getTaskTraceLogLevels();
	}

	/**
	 * Unlike the clear methods, nulling the sets makes the next success count as a first success,
	 * so it is logged.
	 */
	public void reset() {
		auditFailures = null;
		traceFailures = null;
	}

	protected void clearAuditFailures() {
		getAuditFailures().clear();
	}
	
	protected void clearTraceFailures() {
		getTraceFailures().clear();
	}
}
