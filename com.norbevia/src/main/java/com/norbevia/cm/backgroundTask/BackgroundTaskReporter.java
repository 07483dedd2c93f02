/*
 * Forwards background task messages to a reporter handler while counting outcomes in a metrics
 * handler. Every constructor funnels into initialize, which substitutes a
 * DefaultBackgroundTaskReporterHandler for a missing handler and a new TaskCurrentStatus for
 * missing metrics, so both are set after construction. Action successes, action exceptions and
 * task errors update the counters after the handler call; trace, information and status calls go
 * to the handler only.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskMessage;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskMetricsHandler;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskReporterHandler;
import com.norbevia.cmutils.config.ConfigurationException;

public class BackgroundTaskReporter implements IBackgroundTaskReporter {

	private IBackgroundTaskReporterHandler handler;
	private IBackgroundTaskMetricsHandler currentStatus;
	
	public BackgroundTaskReporter (IBackgroundTaskReporterHandler handler, String taskName){
		initialize(handler, null, taskName, null);
	}
	
	public BackgroundTaskReporter (String taskName){
		initialize(null, null, taskName, null);
	}
	
	/**
	 * 
	 * @param metricsHandler
	 * @param taskName
	 */
	public BackgroundTaskReporter (IBackgroundTaskMetricsHandler metricsHandler, String taskName){
		initialize(null, metricsHandler, taskName, null);
	}
	
	public BackgroundTaskReporter (IBackgroundTaskReporterHandler handler, IBackgroundTaskMetricsHandler metricsHandler, String taskName){
		initialize(handler, metricsHandler, taskName, null);
	}

	public BackgroundTaskReporter (String taskName, TaskLoggingSystemWrapper logSys){
		initialize(null, null, taskName, logSys);
	}
	
	private void initialize(IBackgroundTaskReporterHandler reporterHandler, IBackgroundTaskMetricsHandler  metricsHandler, String taskName, TaskLoggingSystemWrapper logSys){
		if (reporterHandler != null){
			handler = reporterHandler;
		} else {
			// If the default handler cannot be configured, construction fails with an
			// IllegalStateException carrying the configuration error.
			try {
				handler = createDefaultHandler(taskName, logSys);
			} catch (ConfigurationException e) {
				throw new IllegalStateException("Default reporter handler could not be configured for task " + taskName, e);
			}
		}
		if (metricsHandler != null){
			currentStatus = metricsHandler;
		} else {
			currentStatus = new TaskCurrentStatus();
		}
	}
	
	private IBackgroundTaskReporterHandler createDefaultHandler(String taskName, TaskLoggingSystemWrapper logSys) throws ConfigurationException{
		// The default handler receives the task name, a null second argument and the optional
		// logging wrapper; its ConfigurationException is what initialize converts into an
		// IllegalStateException.
		return new DefaultBackgroundTaskReporterHandler(taskName, null, logSys);
	}

	public int getNumberErrors(){
		// Counts come from whichever metrics handler is current, so after setTaskCurrentStatus the
		// value reflects the new handler, not earlier reports.
		return currentStatus.getErrorActionCount();
	}
		
	/**
	 * 
	 * @param backgroundTaskMessage
	 */
	public boolean reportActionSuccess(IBackgroundTaskMessage backgroundTaskMessage){
		// The handler's result is returned unchanged, and the success is counted whether the
		// handler returned true or false.
		boolean state = handler.reportActionSuccess(backgroundTaskMessage);
		currentStatus.reportActionSuccess();
		return state;
	}
	
	/**
	 * 
	 * @param throwable
	 * @param backgroundTaskmessage
	 * @param objectName
	 * @param objectPath
	 */
	public boolean reportActionException(Throwable throwable, IBackgroundTaskMessage backgroundTaskmessage, String objectName, String objectPath ){
		boolean state = handler.reportActionException(throwable, backgroundTaskmessage, objectName, objectPath);
		currentStatus.reportActionError();
		return state;
	}

	
	/**
	 * 
	 * @param backgroundTaskMessage
	 */
	public boolean traceTaskMessage(IBackgroundTaskMessage backgroundTaskMessage){
		return handler.traceTaskMessage(backgroundTaskMessage);
	}
	
	/**
	 * 
	 * @param currentStatus
	 */
	public void setTaskCurrentStatus(IBackgroundTaskMetricsHandler currentStatus){
		// Must not be null, because every later counting or status call dereferences it; it also
		// changes what getNumberErrors and getTaskStatus return.
		this.currentStatus = currentStatus;
	}
	
	public String getTaskStatus(){
		return currentStatus.getStateOfLastTransaction();
	}
	
	/**
	 * 
	 * @param t
	 * @param backgroundTaskMessage
	 */
	public boolean reportTaskError(Throwable t, IBackgroundTaskMessage backgroundTaskMessage){
		boolean state = handler.reportTaskError(t, backgroundTaskMessage); 
		// Counted through reportTaskError on the metrics handler, separately from
		// reportActionError, which is used for per-action failures.
		currentStatus.reportTaskError();
		return state;
	}
	
	public boolean reportStatus(){
		return handler.reportStatus();
	}
	
	public boolean reportInformation(IBackgroundTaskMessage message){
		return handler.reportInformation(message);
	}
}
