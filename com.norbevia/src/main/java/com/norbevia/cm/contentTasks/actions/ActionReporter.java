/*
 * Counts successes and failures for one action and forwards each report to the shared task
 * reporter. It then turns the counts into a summary message for a search path. The constructor
 * registers the new instance with the task reporter. Every report method raises its counter before
 * forwarding, so a forward that throws still leaves the count raised.
 */
package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.contentTasks.cleanupTask.ITaskErrorReporter;
import com.norbevia.cm.server.CMException;

public class ActionReporter implements IActionReporter{
	
	private ITaskErrorReporter taskReporter;
	private long successCounter;
	private long failureCounter;
	protected String totalSuccessAndFailuresMessage;
	
	public ActionReporter(ITaskErrorReporter taskReporter, String totalSuccessAndFailuresMessage){
		this.taskReporter = taskReporter;
		this.totalSuccessAndFailuresMessage = totalSuccessAndFailuresMessage;
		resetSuccessCounter();
		resetFailureCounter();
		taskReporter.addActionReporter(this);
	}

	public void reportSuccess(String message, CMException.Parm[] parms) throws CMException {
		successCounter++;
		taskReporter.reportSuccess(message, parms);		
	}

	public void reportSuccess(String message, String objectSearchPath) throws CMException {
		successCounter++;
		taskReporter.reportSuccess(message, objectSearchPath);	
	}

	public void reportFailure(String message, Throwable t, String objectSearchPath) throws CMException {
		failureCounter++;
		// Note the order of arguments: the task reporter takes the search path first and the
		// message last.
		taskReporter.reportFailure(objectSearchPath, t, message);
	}
	
	public void reportFailure(String message, CMException.Parm[] parms) throws CMException{
		failureCounter++;
		// Failures given only as parameters go through the task error path with the fixed level
		// "error".
		taskReporter.reportTaskError(message, "error", parms);
	}

	public void reportFailureThrowable(String message, Throwable t, String objectSearchPath) throws CMException {
		failureCounter++;
		taskReporter.reportFailureThrowable(objectSearchPath, t, message);
	}    
	
    public void reportFailureThrowable(String message, Throwable t, CMException.Parm[] parms) throws CMException {
    	failureCounter++;
    	taskReporter.reportTaskErrorThrowable(message, "error", parms, t);
    }

	public long getSuccessCounter() {
		return successCounter;
	}

	public long getFailureCounter() {
		return failureCounter;
	}
	
	@Override
	public String getTotalSuccessAndFailuresMessage(String searchPath){
		// For example, with 2 failures and 5 successes the message code is filled with SEARCHPATH
		// set to the path, NUMBERERROR=2 and NUMBERSUCCESS=5.
		CMException.Parm [] parms = new CMException.Parm[]{
				new CMException.Parm("SEARCHPATH", searchPath),
                new CMException.Parm("NUMBERERROR", String.valueOf(getFailureCounter())),
                new CMException.Parm("NUMBERSUCCESS", String.valueOf(getSuccessCounter()))};
		return CMError.getMessage(totalSuccessAndFailuresMessage, parms, null);
	}

	public void resetFailureCounter(){
		failureCounter = 0;
	}
	
	public void resetSuccessCounter(){
		successCounter = 0;
	}
}
