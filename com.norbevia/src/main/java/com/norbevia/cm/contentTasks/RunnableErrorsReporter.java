/*
 * Sends each reported error to the task history through the subclass's addHistoryDetail, and also
 * to the indications log at the "error" and "fatal" levels. For those two levels it remembers the
 * last throwable it logged. A failure while writing history is logged and not thrown.
 */
package com.norbevia.cm.contentTasks;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;

abstract public class RunnableErrorsReporter implements IRunnableErrorsReporter  {
	
	/**
	 * Last throwable logged at the "error" or "fatal" level. It stays null until one is logged,
	 * and each later one replaces it.
	 */
	protected Throwable throwable;

	public RunnableErrorsReporter() {
		super();
	}
	
	@Override
	abstract public void addHistoryDetail(String sDetail, String sType) throws CMException;

	@Override
	abstract public boolean isComplete() throws CMException;

	@Override
	public void reportError(CMException ex, String errorLevel) throws CMException {
		logException(ex, errorLevel);
		addHistoryDetailForException(ex, errorLevel);
	}
	
	private void addHistoryDetailForException(CMException ex, String severityLevel){
		removeStackTraceFromException(ex);
		// Any failure while building the message or writing history is caught and logged here
		// instead of thrown, so the caller's reporting goes on.
		try {
			String sMessage = ex.getFullMessage();
			addHistoryDetail(sMessage, severityLevel);
		} catch (Throwable e) {
			CMIndications.logException(new CMException(e, "cmFailedAddHistoryDetail"));
		}
	}
	
	/**
	 * Removes the stack trace from an exception before its output is added to history,
	 * by moving any cause exception into ex_ and dropping the cause.
	 */
	private void removeStackTraceFromException(CMException ex) {
		if(ex.cause_ != null){
			ex.ex_ = (Exception)ex.cause_;
			ex.cause_ = null;
		}
	}
	
	private void logException(Throwable ex, String errorLevel){
		// The match is exact and case-sensitive. Any other level, such as "info", goes to history
		// only and leaves throwable unchanged.
		if(errorLevel.equals("error") || errorLevel.equals("fatal")){
			CMIndications.logException(ex);
			throwable = ex;
		}
	}

	public Throwable getThrowableLogged(){
		return throwable;
	}

	@Override
	public void reportError(String sError, String sSignature, CMException.Parm[] parms) throws CMException {
		CMException ex = new CMException(sError, parms);
		reportError(ex, sSignature);
	}

	@Override
	public void reportErrorThrowable(String sError, String sSignature, CMException.Parm[] parms, Throwable t) {
		
		// The throwable t is what gets logged and recorded. History only gets the message built
		// from sError and parms, because ex is created without t.
		logException(t, sSignature);
		CMException ex = new CMException(sError, parms);
		// propagate to the history
		addHistoryDetailForException(ex,sSignature);
	}
}
