package com.norbevia.cm.backgroundTaskPluginAPI;

/**
 * Each report method returns false when the report could not be recorded.
 */
public interface IBackgroundTaskReporterHandler
{

	/**
	 * Called to signal an severe error during processing of an action.
	 * 
	 * @param ex
	 *            - the exception causing this error report
	 * @param msg
	 *            - the message describing this problem
	 * @param errorCodeID
	 *            - the message id
	 * @param errorCode
	 *            - the message code
	 * @return true - if the error reporting was successful, false otherwise.
	 */
	public boolean reportActionException(Throwable ex, IBackgroundTaskMessage msg, String errorCodeID, String errorCode);

	public boolean reportActionSuccess(IBackgroundTaskMessage msg);

	public boolean reportTaskError(Throwable ex, IBackgroundTaskMessage msg);

	public boolean reportInformation(IBackgroundTaskMessage msg);

	public boolean traceTaskMessage(IBackgroundTaskMessage msg);

	/**
	 * Takes no message and reports the current status.
	 */
	public boolean reportStatus();
}
